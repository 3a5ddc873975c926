/*
 * Declares the client-side contract for a service with two ports, SQLMutationWSSoap and
 * SQLMutationWSSoap12. Each port has a getter for its configured address string, one that builds a
 * SQLMutationWSSoap stub from that address, and one that builds a stub for a caller-supplied URL.
 */
package es.telsania.lsi.in2test.sqlmutationws;

public interface SQLMutationWS extends javax.xml.rpc.Service {
    public java.lang.String getSQLMutationWSSoapAddress();

    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap() throws javax.xml.rpc.ServiceException;

    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public java.lang.String getSQLMutationWSSoap12Address();

    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap12() throws javax.xml.rpc.ServiceException;

    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
