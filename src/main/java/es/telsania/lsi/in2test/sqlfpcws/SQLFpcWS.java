/*
 * Declares the client-side contract for a service with two ports, SQLFpcWSSoap12 and SQLFpcWSSoap.
 * Each port has three getters: its configured address as a string, a SQLFpcWSSoap stub built from
 * that address, and a stub for a caller-supplied URL.
 */
package es.telsania.lsi.in2test.sqlfpcws;

public interface SQLFpcWS extends javax.xml.rpc.Service {
    public java.lang.String getSQLFpcWSSoap12Address();

    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap12() throws javax.xml.rpc.ServiceException;

    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public java.lang.String getSQLFpcWSSoapAddress();

    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap() throws javax.xml.rpc.ServiceException;

    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
