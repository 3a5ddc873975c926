package es.telsania.lsi.in2test.sqlmutationws;

/**
 * Axis client stub of the SQLMutationWS service, SOAP 1.2 port: the same calls as the SOAP 1.1
 * stub.
 */
public class SQLMutationWSSoap12Stub extends es.telsania.lsi.in2test.sqlmutationws.SQLMutationWSSoapStub {

    public SQLMutationWSSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    @Override
    protected org.apache.axis.soap.SOAPConstants getSOAPVersion() {
        return org.apache.axis.soap.SOAPConstants.SOAP12_CONSTANTS;
    }

}
