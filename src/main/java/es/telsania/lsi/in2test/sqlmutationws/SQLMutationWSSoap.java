/*
 * Remote operations: both take an SQL sentence, schema XML and args; getMutants returns a string
 * and getMutantsCompressed returns a byte array.
 */
package es.telsania.lsi.in2test.sqlmutationws;

public interface SQLMutationWSSoap extends java.rmi.Remote {
    public java.lang.String getMutants(java.lang.String sentence, java.lang.String schemaXML, java.lang.String args) throws java.rmi.RemoteException;
    public byte[] getMutantsCompressed(java.lang.String sentence, java.lang.String schemaXML, java.lang.String args) throws java.rmi.RemoteException;
}
