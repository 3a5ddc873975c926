/*
 * Builds client stubs for the SQLMutationWS service's two ports on top of the Axis client Service.
 * Each port keeps its own mutable endpoint address and WSDD port name in fields. The no-argument
 * getters parse the address into a URL and hand it to the URL-taking getters, which construct the
 * stub with this locator and set its port name. getPort and setEndpointAddress route by interface
 * or port name onto the same fields, so a change reaches only stubs created afterwards.
 */
package es.telsania.lsi.in2test.sqlmutationws;

public class SQLMutationWSLocator extends org.apache.axis.client.Service implements es.telsania.lsi.in2test.sqlmutationws.SQLMutationWS {

    public SQLMutationWSLocator() {
    }


    /**
     * Passes the Axis engine configuration up; the port addresses and port names keep their field
     * defaults.
     */
    public SQLMutationWSLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Lets the Axis base service load the WSDL at wsdlLoc for service sName, while the stub
     * getters below still read the address fields of this class.
     */
    public SQLMutationWSLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for SQLMutationWSSoap
    private java.lang.String SQLMutationWSSoap_address = "http://sqltools.example/sqlmutationws/sqlmutationws.asmx";

    @Override
    public java.lang.String getSQLMutationWSSoapAddress() {
        return SQLMutationWSSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String SQLMutationWSSoapWSDDServiceName = "SQLMutationWSSoap";

    public java.lang.String getSQLMutationWSSoapWSDDServiceName() {
        return SQLMutationWSSoapWSDDServiceName;
    }

    /**
     * Affects only stubs created after the call; stubs already handed out keep the port name they
     * were given.
     */
    public void setSQLMutationWSSoapWSDDServiceName(java.lang.String name) {
        SQLMutationWSSoapWSDDServiceName = name;
    }

    @Override
    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // An address that cannot be parsed, e.g. one set without a scheme, fails here as a
            // ServiceException wrapping the MalformedURLException, not when it was stored.
            endpoint = new java.net.URL(SQLMutationWSSoap_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getSQLMutationWSSoap(endpoint);
    }

    @Override
    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoapStub _stub = new es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoapStub(portAddress, this);
            _stub.setPortName(getSQLMutationWSSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // AxisFault during stub construction becomes a null return, so callers must test for
            // null, as SQLMutationWSSoapProxy does.
            return null;
        }
    }

    public void setSQLMutationWSSoapEndpointAddress(java.lang.String address) {
        // Stored as given; it is parsed only when a stub for this port is next requested.
        SQLMutationWSSoap_address = address;
    }


    // Use to get a proxy class for SQLMutationWSSoap12
    private java.lang.String SQLMutationWSSoap12_address = "http://sqltools.example/sqlmutationws/sqlmutationws.asmx";

    @Override
    public java.lang.String getSQLMutationWSSoap12Address() {
        return SQLMutationWSSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String SQLMutationWSSoap12WSDDServiceName = "SQLMutationWSSoap12";

    public java.lang.String getSQLMutationWSSoap12WSDDServiceName() {
        return SQLMutationWSSoap12WSDDServiceName;
    }

    public void setSQLMutationWSSoap12WSDDServiceName(java.lang.String name) {
        SQLMutationWSSoap12WSDDServiceName = name;
    }

    @Override
    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap12() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // Reads this port's own address field, independent of the SQLMutationWSSoap port's
            // address.
            endpoint = new java.net.URL(SQLMutationWSSoap12_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getSQLMutationWSSoap12(endpoint);
    }

    @Override
    public es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap getSQLMutationWSSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap12Stub _stub = new es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap12Stub(portAddress, this);
            _stub.setPortName(getSQLMutationWSSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // Null on AxisFault, as with the other port.
            return null;
        }
    }

    public void setSQLMutationWSSoap12EndpointAddress(java.lang.String address) {
        // Stored without parsing; a stub already built keeps the URL it was given.
        SQLMutationWSSoap12_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    @Override
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Any interface assignable to SQLMutationWSSoap matches this first test and gets a
            // SQLMutationWSSoap port stub (not the SOAP 1.2 one), built from its current address
            // field.
            if (es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoapStub _stub = new es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoapStub(new java.net.URL(SQLMutationWSSoap_address), this);
                _stub.setPortName(getSQLMutationWSSoapWSDDServiceName());
                return _stub;
            }
            if (es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap12Stub _stub = new es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoap12Stub(new java.net.URL(SQLMutationWSSoap12_address), this);
                _stub.setPortName(getSQLMutationWSSoap12WSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Wraps anything thrown above, such as an AxisFault, a MalformedURLException from a
            // bad address, or the NullPointerException isAssignableFrom throws for a null
            // interface.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the interface is neither SQLMutationWSSoap nor a subtype of it, e.g.
        // java.rmi.Remote.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    @Override
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Without a port name the choice is made by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part decides the port; the namespace of portName plays no part in the
        // match.
        java.lang.String inputPortName = portName.getLocalPart();
        if ("SQLMutationWSSoap".equals(inputPortName)) {
            return getSQLMutationWSSoap();
        }
        else if ("SQLMutationWSSoap12".equals(inputPortName)) {
            return getSQLMutationWSSoap12();
        }
        else  {
            // An unknown local part falls back to the interface lookup, and the resulting stub is
            // relabelled with the caller's full QName; a non-matching interface throws before the
            // cast.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    @Override
    public javax.xml.namespace.QName getServiceName() {
        // A new QName each call, in the same namespace as the port names listed by getPorts.
        return new javax.xml.namespace.QName("http://in2test.lsi.telsania.es/sqlmutationws/", "SQLMutationWS");
    }

    private java.util.HashSet ports = null;

    @Override
    public java.util.Iterator getPorts() {
        // Built once on the first call and reused, so later calls iterate the same two QNames.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://in2test.lsi.telsania.es/sqlmutationws/", "SQLMutationWSSoap"));
            ports.add(new javax.xml.namespace.QName("http://in2test.lsi.telsania.es/sqlmutationws/", "SQLMutationWSSoap12"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Exact, case-sensitive comparison on the plain port name; the address itself is not checked.
if ("SQLMutationWSSoap".equals(portName)) {
            setSQLMutationWSSoapEndpointAddress(address);
        }
        else 
if ("SQLMutationWSSoap12".equals(portName)) {
            setSQLMutationWSSoap12EndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            // Any other name, including null, ends here.
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is passed on, so the namespace is ignored; a null QName fails at
        // getLocalPart.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
