/*
 * Wraps a lazily created SQLFpcWSSoap stub, obtained from the SQLFpcWSSoap port of a new
 * SQLFpcWSLocator, and forwards both remote calls to it. The _endpoint field and the stub's
 * endpoint address property are kept in step. A configured endpoint is pushed into the stub;
 * otherwise the stub's own address is read back. Each call retries initialization while no stub
 * exists.
 */
package es.telsania.lsi.in2test.sqlfpcws;

public class SQLFpcWSSoapProxy implements SQLFpcWSSoap {
    private String _endpoint = null;
    private SQLFpcWSSoap sQLFpcWSSoap = null;

    public SQLFpcWSSoapProxy() {
        _initSQLFpcWSSoapProxy();
    }

    public SQLFpcWSSoapProxy(String endpoint) {
        _endpoint = endpoint;
        _initSQLFpcWSSoapProxy();
    }

    /**
     * If the locator throws ServiceException or returns null, the field stays null with no error
     * raised, and the next call that needs the stub tries again.
     */
    private void _initSQLFpcWSSoapProxy() {
        try {
            sQLFpcWSSoap = (new es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSLocator()).getSQLFpcWSSoap();
            if (sQLFpcWSSoap != null) {
                if (_endpoint != null)
                    ((javax.xml.rpc.Stub) sQLFpcWSSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
                else
                    _endpoint = (String) ((javax.xml.rpc.Stub) sQLFpcWSSoap)._getProperty("javax.xml.rpc.service.endpoint.address");
            }

        } catch (javax.xml.rpc.ServiceException serviceException) {
        }
    }

    public String getEndpoint() {
        return _endpoint;
    }

    /**
     * Before a stub exists the value is only stored; the next initialization pushes it into the
     * stub.
     */
    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
        if (sQLFpcWSSoap != null)
            ((javax.xml.rpc.Stub) sQLFpcWSSoap)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    }

    public SQLFpcWSSoap getSQLFpcWSSoap() {
        if (sQLFpcWSSoap == null)
            _initSQLFpcWSSoapProxy();
        return sQLFpcWSSoap;
    }

    @Override
    public java.lang.String getRules(java.lang.String sentence, java.lang.String schemaXML, java.lang.String options) throws java.rmi.RemoteException {
        if (sQLFpcWSSoap == null)
            _initSQLFpcWSSoapProxy();
        // If initialization again produces no stub, this call throws NullPointerException instead
        // of a RemoteException.
        return sQLFpcWSSoap.getRules(sentence, schemaXML, options);
    }

    @Override
    public java.lang.String getTableNames(java.lang.String sentence) throws java.rmi.RemoteException {
        if (sQLFpcWSSoap == null)
            _initSQLFpcWSSoapProxy();
        return sQLFpcWSSoap.getTableNames(sentence);
    }


}
