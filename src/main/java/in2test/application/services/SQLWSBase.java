package in2test.application.services;

import in2test.application.common.In2testConfig;
import in2test.util.Log;
import in2test.util.xml.Options;

import java.rmi.RemoteException;

/** Base class for configuring access to the different web services 
*/
public abstract class SQLWSBase {
	
	/**
	 * Static and kept per thread, so every facade built on a thread shares it; the most recently
	 * constructed facade on that thread decides which service getUrl() looks up.
	 */
	private static final ThreadLocal<String> name=ThreadLocal.withInitial(() -> "");

	protected SQLWSBase(String wsName){
    	// Configuration must be loaded before any service URL is resolved.
    	In2testConfig.assertConfigured();
    	name.set(wsName);
	}

    private SQLWSBase(){
    }
    
    public static String getUrl(){
    	// The production flag selects which configured URL is returned.
    	String serviceUrl =  In2testConfig.getServiceURL(name.get(),In2testConfig.isProductionEnvironment());
    	Log.write("SQLWSBase: Web service proxy url for "+name.get()+": "+serviceUrl);
    	return serviceUrl;
    }
	
    public static void setUrl(String wsName, String serviceUrl){
    	Log.writeAlways("SQLWSBase: Configuring alternate Web service proxy url for "+wsName+": "+serviceUrl);
    	In2testConfig.setServiceURL(wsName, serviceUrl);
    }
    
	protected String reprocess(String optionString) {
		Options opt = new Options(optionString);
		// Every request carries the application name and version inside its options.
		opt.setClientInfo(In2testConfig.getApplicationName(),In2testConfig.getVersion());
		return opt.toString();
	}

	protected String getRedirededUrlOnRemoteException(RemoteException e, String url) throws RemoteException {
		String err = e.getMessage();
		// Matches "301" anywhere in the message, and only when the URL uses plain http; only the
		// scheme is changed, the rest of the URL is kept.
		if (err.contains("301") && url.contains("http://")) {
			String newUrl = url.replace("http://", "https://");
			Log.writeAlways("301 Moved Permanently - Try " + newUrl);
			return newUrl;
		} else {
			throw e;
		}
	}
	
}
