/*
 * Sends the two SQLFpcWS operations, getRules and getTableNames, to a SOAP endpoint through Axis.
 * Each public method passes the operation name, its parameter names and its values to invoke.
 * invoke builds a new operation description and Call for every request, sends it and converts the
 * reply to a String. The constructor sets the endpoint and the Service once, and every call reads
 * them. getSOAPVersion is the hook a subclass overrides to change the envelope version.
 */
package es.telsania.lsi.in2test.sqlfpcws;

/**
 * Axis client stub of the SQLFpcWS service, SOAP 1.1 port: document/literal wrapped calls whose
 * SOAPAction is the namespace followed by the operation name.
 */
public class SQLFpcWSSoapStub extends org.apache.axis.client.Stub implements es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoap {
    /**
     * Namespace of the parameter, result and operation names, and the SOAPAction prefix; the
     * trailing slash is what separates it from the operation name.
     */
    private static final java.lang.String NS = "http://in2test.lsi.telsania.es/sqlfpcws/";

    public SQLFpcWSSoapStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.cachedEndpoint = endpointURL;
        // A null service is replaced by a new Axis Service, so invoke can still create Calls.
        super.service = service == null ? new org.apache.axis.client.Service() : service;
    }

    /** The SOAP version of this port */
    protected org.apache.axis.soap.SOAPConstants getSOAPVersion() {
        return org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS;
    }

    @Override
    public java.lang.String getRules(java.lang.String sentence, java.lang.String schemaXML, java.lang.String options) throws java.rmi.RemoteException {
        // Names and values are matched by index: the i-th value is sent under the i-th name.
        return (java.lang.String) invoke("getRules", new java.lang.String[] {"sentence", "schemaXML", "options"}, new java.lang.Object[] {sentence, schemaXML, options});
    }

    @Override
    public java.lang.String getTableNames(java.lang.String sentence) throws java.rmi.RemoteException {
        return (java.lang.String) invoke("getTableNames", new java.lang.String[] {"sentence"}, new java.lang.Object[] {sentence});
    }

    /**
     * Calls an operation whose parameters and result are strings; an AxisFault (a RemoteException)
     * reaches the caller as is.
     */
    private java.lang.Object invoke(java.lang.String operation, java.lang.String[] names, java.lang.Object[] values) throws java.rmi.RemoteException {
        // With no endpoint the call fails before anything is built; NoEndPointException is an
        // AxisFault, so it is a RemoteException.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.description.OperationDesc oper = new org.apache.axis.description.OperationDesc();
        oper.setName(operation);
        for (int i = 0; i < names.length; i++) {
            // Each name becomes an IN xsd:string parameter in the service namespace; the last two
            // flags say it travels in neither the request nor the response header.
            oper.addParameter(new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName(NS, names[i]), org.apache.axis.description.ParameterDesc.IN, org.apache.axis.Constants.XSD_STRING, java.lang.String.class, false, false));
        }
        oper.setReturnType(org.apache.axis.Constants.XSD_STRING);
        oper.setReturnClass(java.lang.String.class);
        // The reply element is the operation name followed by Result, e.g. getTableNamesResult.
        oper.setReturnQName(new javax.xml.namespace.QName(NS, operation + "Result"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);

        org.apache.axis.client.Call _call;
        try {
            _call = super._createCall();
        } catch (javax.xml.rpc.ServiceException e) {
            // Wrapping the ServiceException in an AxisFault keeps RemoteException the only checked
            // exception.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", e);
        }
        _call.setTargetEndpointAddress(super.cachedEndpoint);
        if (super.cachedPortName != null) {
            _call.setPortName(super.cachedPortName);
        }
        _call.setOperation(oper);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI(NS + operation);
        // Document/literal sends no encoding style, no xsi:type attributes and no multi-ref
        // elements.
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, java.lang.Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, java.lang.Boolean.FALSE);
        // This goes through the hook, so the SOAP 1.2 subclass reuses all of this code.
        _call.setSOAPVersion(getSOAPVersion());
        _call.setOperationName(new javax.xml.namespace.QName(NS, operation));
        // Copies the headers and attachments set on the stub into this Call before it is sent.
        setRequestHeaders(_call);
        setAttachments(_call);
        java.lang.Object _resp = _call.invoke(values);
        // Axis can return a fault as the result object instead of throwing it, so it is rethrown
        // here.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException) _resp;
        }
        extractAttachments(_call);
        return org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
    }

}
