/*
 * Wraps a lazily created SQLMutationWSSoap stub, taken from the SQLMutationWSSoap port of a new
 * SQLMutationWSLocator, and forwards getMutants and getMutantsCompressed to it. _endpoint and the
 * stub's endpoint address property stay in step. A caller-given endpoint is written into the stub
 * at initialization or by setEndpoint; otherwise the stub's address is read back into _endpoint.
 * Calls retry initialization as long as no stub is held.
 */
package es.telsania.lsi.in2test.sqlmutationws;

public class SQLMutationWSSoapProxy implements SQLMutationWSSoap {
    private String _endpoint = null;
    private SQLMutationWSSoap sQLMutationWSSoap = null;

    public SQLMutationWSSoapProxy() {
        _initSQLMutationWSSoapProxy();
    }

    public SQLMutationWSSoapProxy(String endpoint) {
        _endpoint = endpoint;
        _initSQLMutationWSSoapProxy();
    }

    /**
     * A ServiceException or a null stub leaves the field null silently, and the next call needing
     * the stub tries again with a new locator.
     */
    private void _initSQLMutationWSSoapProxy() {
        try {
            sQLMutationWSSoap = (new es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSLocator()).getSQLMutationWSSoap();
            if (sQLMutationWSSoap != null) {
                if (_endpoint != null)
                    ((javax.xml.rpc.Stub) sQLMutationWSSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
                else
                    _endpoint = (String) ((javax.xml.rpc.Stub) sQLMutationWSSoap)._getProperty("javax.xml.rpc.service.endpoint.address");
            }

        } catch (javax.xml.rpc.ServiceException serviceException) {
        }
    }

    public String getEndpoint() {
        return _endpoint;
    }

    /**
     * With no stub yet, the value is only kept; the next initialization applies it to the stub.
     */
    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
        if (sQLMutationWSSoap != null)
            ((javax.xml.rpc.Stub) sQLMutationWSSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    }

    public SQLMutationWSSoap getSQLMutationWSSoap() {
        if (sQLMutationWSSoap == null)
            _initSQLMutationWSSoapProxy();
        return sQLMutationWSSoap;
    }

    @Override
    public java.lang.String getMutants(java.lang.String sentence, java.lang.String schemaXML, java.lang.String args) throws java.rmi.RemoteException {
        if (sQLMutationWSSoap == null)
            _initSQLMutationWSSoapProxy();
        // If initialization again leaves the field null, this call throws NullPointerException
        // rather than a RemoteException.
        return sQLMutationWSSoap.getMutants(sentence, schemaXML, args);
    }

    @Override
    public byte[] getMutantsCompressed(java.lang.String sentence, java.lang.String schemaXML, java.lang.String args) throws java.rmi.RemoteException {
        if (sQLMutationWSSoap == null)
            _initSQLMutationWSSoapProxy();
        // Same lazy retry as getMutants; the returned bytes come straight from the stub without
        // further handling here.
        return sQLMutationWSSoap.getMutantsCompressed(sentence, schemaXML, args);
    }    
}
