package in2test.application.services;

import in2test.application.common.In2testConfig;
import in2test.portable.RestClient;
import in2test.util.Chars;
import in2test.util.Log;
import in2test.util.xml.Options;

/**
 * Base utility class to access the rest webservices.
 * @see in2test.portable.RestClient
 */
public abstract class SqlServiceBase {

	/** URLs corresponding to the web services */
	protected String serviceUrl="";

	protected SqlServiceBase(String serviceUrl){
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Despite the name, this always sends a POST with content type text/plain.
	 */
	protected String callGetService(String verb, String body) {
		RestClient client = new RestClient("text/plain");
		Log.writeAlways("POST " + serviceUrl+verb);
		String response = client.doPost(serviceUrl+verb, body);
		return response;
	}

	/** Builds the xml request from the query, schema and options and posts it to the web service
	 * @param sqlText
	 * @param schemaText
	 * @param options
	 * @return Full xml as returned by the web service
	 */
	public String callGetService(String verb, String sqlText, String schemaText, String options){
		// Only the SQL text is encoded; schemaText is inserted as given, so it must already be
		// valid xml.
		String sqlXml = Chars.encodeHtml(sqlText);
		options = reprocess(options);
		// Example: sql "a<b" becomes "<data>\n<sql>a&lt;b</sql>\n" + schema + "\n" + options +
		// "\n</data>".
		String body = "<data>\n<sql>"+sqlXml+"</sql>\n"+schemaText+"\n"+options+"\n</data>";
		return callGetService(verb, body);
	}

	private String reprocess(String optionString) {
		Options opt = new Options(optionString);
		opt.setClientInfo(In2testConfig.getApplicationName(),In2testConfig.getVersion());
		return opt.toString();
	}
	


}
