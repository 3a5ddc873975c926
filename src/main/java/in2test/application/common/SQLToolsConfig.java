package in2test.application.common;

/**
 * Configuration of the SQL tools built on the window template; the service and environment
 * settings are those of In2testConfig.
 */
public class SQLToolsConfig extends In2testConfig {
	private static String credits="";

	/**
	 * Name and version of the running tool, sent to the services; set as the system properties
	 * that override in2test.properties.
	 */
	public static void setApplication(String name, String version) {
		System.setProperty("in2test.application.name", name);
		System.setProperty("in2test.application.version", version);
	}

	/** Credits shown by Help/About */
	public static void configureCredits(String institution, String year, String authors, String funding) {
		credits=institution+", "+year+"\n"+authors+"\n"+funding;
	}

	public static String getCredits() {
		return credits;
	}

}
