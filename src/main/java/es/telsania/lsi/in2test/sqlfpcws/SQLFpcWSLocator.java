/*
 * Builds client stubs for the SQLFpcWS service's two ports on top of the Axis client Service. Each
 * port keeps its own mutable endpoint address and WSDD port name in fields. The no-argument
 * getters turn the address into a URL and pass it to the URL-taking getters, which construct the
 * stub with this locator as its service and stamp the port name on it. getPort and
 * setEndpointAddress dispatch by interface or port name onto these same fields, so a changed
 * address or port name only affects stubs created after the change.
 */
package es.telsania.lsi.in2test.sqlfpcws;

public class SQLFpcWSLocator extends org.apache.axis.client.Service implements es.telsania.lsi.in2test.sqlfpcws.SQLFpcWS {

    public SQLFpcWSLocator() {
    }


    /**
     * Passes the Axis engine configuration up; the port addresses and port names keep their field
     * defaults.
     */
    public SQLFpcWSLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Lets the Axis base service load the WSDL at wsdlLoc for service sName, while the stub
     * getters below still read the address fields of this class.
     */
    public SQLFpcWSLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for SQLFpcWSSoap12
    private java.lang.String SQLFpcWSSoap12_address = "http://sqltools.example/sqlfpcws/sqlfpcws.asmx";

    @Override
    public java.lang.String getSQLFpcWSSoap12Address() {
        return SQLFpcWSSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String SQLFpcWSSoap12WSDDServiceName = "SQLFpcWSSoap12";

    public java.lang.String getSQLFpcWSSoap12WSDDServiceName() {
        return SQLFpcWSSoap12WSDDServiceName;
    }

    /**
     * Changes the port name that stubs for this port receive from then on; stubs already returned
     * keep the name they were given.
     */
    public void setSQLFpcWSSoap12WSDDServiceName(java.lang.String name) {
        SQLFpcWSSoap12WSDDServiceName = name;
    }

    @Override
    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap12() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed address shows up here, not when the setter was called, e.g. a value with
            // no scheme; the MalformedURLException is wrapped in a ServiceException.
            endpoint = new java.net.URL(SQLFpcWSSoap12_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getSQLFpcWSSoap12(endpoint);
    }

    @Override
    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // Passing this locator ties the new stub to this service instance.
            es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap12Stub _stub = new es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap12Stub(portAddress, this);
            _stub.setPortName(getSQLFpcWSSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // A failed stub construction is reported as a null return, not an exception, so
            // callers of either getter must check for null, as SQLFpcWSSoapProxy does.
            return null;
        }
    }

    public void setSQLFpcWSSoap12EndpointAddress(java.lang.String address) {
        // Only stores the string; it is not parsed until a stub for this port is next requested,
        // and a URL already built from the old value is unaffected.
        SQLFpcWSSoap12_address = address;
    }


    // Use to get a proxy class for SQLFpcWSSoap
    private java.lang.String SQLFpcWSSoap_address = "http://sqltools.example/sqlfpcws/sqlfpcws.asmx";

    @Override
    public java.lang.String getSQLFpcWSSoapAddress() {
        return SQLFpcWSSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String SQLFpcWSSoapWSDDServiceName = "SQLFpcWSSoap";

    public java.lang.String getSQLFpcWSSoapWSDDServiceName() {
        return SQLFpcWSSoapWSDDServiceName;
    }

    public void setSQLFpcWSSoapWSDDServiceName(java.lang.String name) {
        SQLFpcWSSoapWSDDServiceName = name;
    }

    @Override
    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // Same conversion as the SOAP 1.2 getter, but reading this port's own address field,
            // so the two ports can point at different hosts.
            endpoint = new java.net.URL(SQLFpcWSSoap_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getSQLFpcWSSoap(endpoint);
    }

    @Override
    public es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap getSQLFpcWSSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoapStub _stub = new es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoapStub(portAddress, this);
            _stub.setPortName(getSQLFpcWSSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // Null on AxisFault, as with the other port; SQLFpcWSSoapProxy obtains its stub
            // through this port.
            return null;
        }
    }

    public void setSQLFpcWSSoapEndpointAddress(java.lang.String address) {
        SQLFpcWSSoap_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    @Override
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Any interface assignable to SQLFpcWSSoap, including SQLFpcWSSoap itself, matches
            // this first test and gets a stub for the SOAP 1.2 port, built from that port's
            // current address field.
            if (es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap12Stub _stub = new es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap12Stub(new java.net.URL(SQLFpcWSSoap12_address), this);
                _stub.setPortName(getSQLFpcWSSoap12WSDDServiceName());
                return _stub;
            }
            if (es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoapStub _stub = new es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoapStub(new java.net.URL(SQLFpcWSSoap_address), this);
                _stub.setPortName(getSQLFpcWSSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Wraps anything thrown above: an AxisFault, a MalformedURLException from a bad
            // address, or the NullPointerException that isAssignableFrom throws for a null
            // interface.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the interface is neither SQLFpcWSSoap nor a subtype of it; for example,
        // java.rmi.Remote itself fails the test.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    @Override
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to choosing the stub by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part is compared; the namespace is ignored, so a QName in any namespace
        // with local part SQLFpcWSSoap selects that port.
        java.lang.String inputPortName = portName.getLocalPart();
        if ("SQLFpcWSSoap12".equals(inputPortName)) {
            return getSQLFpcWSSoap12();
        }
        else if ("SQLFpcWSSoap".equals(inputPortName)) {
            return getSQLFpcWSSoap();
        }
        else  {
            // For an unknown local part the stub is chosen by interface and then relabelled with
            // the full caller-supplied QName; an interface that does not match throws before the
            // cast is reached.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    @Override
    public javax.xml.namespace.QName getServiceName() {
        // Builds a new QName on every call; its namespace is the same one used for the port names
        // in getPorts.
        return new javax.xml.namespace.QName("http://in2test.lsi.telsania.es/sqlfpcws/", "SQLFpcWS");
    }

    private java.util.HashSet ports = null;

    @Override
    public java.util.Iterator getPorts() {
        // The set is filled on the first call and kept, so every later call iterates the same two
        // port QNames.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://in2test.lsi.telsania.es/sqlfpcws/", "SQLFpcWSSoap12"));
            ports.add(new javax.xml.namespace.QName("http://in2test.lsi.telsania.es/sqlfpcws/", "SQLFpcWSSoap"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Matching is exact and case-sensitive on the plain port name, and the address is stored without
// validation.
if ("SQLFpcWSSoap12".equals(portName)) {
            setSQLFpcWSSoap12EndpointAddress(address);
        }
        else 
if ("SQLFpcWSSoap".equals(portName)) {
            setSQLFpcWSSoapEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            // Any other name, including null, is rejected.
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Drops the namespace and delegates, so only the local part decides the port; a null QName
        // fails at getLocalPart.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
