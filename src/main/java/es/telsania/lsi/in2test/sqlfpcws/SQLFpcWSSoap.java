/*
 * Remote operations: getRules takes an SQL sentence, schema XML and options, and getTableNames
 * takes a sentence; both return strings.
 */
package es.telsania.lsi.in2test.sqlfpcws;

public interface SQLFpcWSSoap extends java.rmi.Remote {
    public java.lang.String getRules(java.lang.String sentence, java.lang.String schemaXML, java.lang.String options) throws java.rmi.RemoteException;

    public java.lang.String getTableNames(java.lang.String sentence) throws java.rmi.RemoteException;
}
