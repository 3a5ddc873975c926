package es.telsania.lsi.in2test.sqlfpcws;

/**
 * Axis client stub of the SQLFpcWS service, SOAP 1.2 port: the same calls as the SOAP 1.1 stub.
 */
public class SQLFpcWSSoap12Stub extends es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoapStub {

    public SQLFpcWSSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    @Override
    protected org.apache.axis.soap.SOAPConstants getSOAPVersion() {
        return org.apache.axis.soap.SOAPConstants.SOAP12_CONSTANTS;
    }

}
