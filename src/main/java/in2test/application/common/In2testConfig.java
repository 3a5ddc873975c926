package in2test.application.common;

import in2test.util.In2testException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration shared by the in2test tools: the production flag, the application name and
 * version sent to the services, and the service URLs. Values come from the classpath resource
 * in2test.properties; a system property with the same key overrides the file, and setServiceURL
 * overrides both for the rest of the run.
 */
public class In2testConfig {
	private static Properties config=null;
	private static Map<String,String> serviceUrls=new HashMap<String,String>();

	/** Loads the configuration if not loaded yet; fails when in2test.properties is not found */
	public static void assertConfigured() {
		load();
	}

	private static synchronized Properties load() {
		if (config==null) {
			Properties props=new Properties();
			try (InputStream in=In2testConfig.class.getResourceAsStream("/in2test.properties")) {
				if (in==null)
					throw new In2testException("In2testConfig", "not configured: in2test.properties is not in the classpath");
				props.load(in);
			} catch (IOException e) {
				throw new In2testException("In2testConfig", "not configured: in2test.properties can't be read", e);
			}
			config=props;
		}
		return config;
	}

	private static String getProperty(String key) {
		return System.getProperty(key, load().getProperty(key));
	}

	/**
	 * URL of the named service (sqlfpc, sqlmutation: base URL of the REST verbs; SQLFpcWS,
	 * SQLMutationWS: SOAP endpoint). Outside production, key in2test.service.NAME.development is
	 * used when present.
	 */
	public static String getServiceURL(String name, boolean production) {
		String url=serviceUrls.get(name);
		if (url==null && !production)
			url=getProperty("in2test.service."+name+".development");
		if (url==null)
			url=getProperty("in2test.service."+name);
		if (url==null || "".equals(url.trim()))
			throw new In2testException("In2testConfig.getServiceURL", "no URL configured for service '"+name+"' (key in2test.service."+name+")");
		return url;
	}

	public static void setServiceURL(String name, String url) {
		serviceUrls.put(name, url);
	}

	public static boolean isProductionEnvironment() {
		return !"false".equalsIgnoreCase(getProperty("in2test.production"));
	}

	public static String getApplicationName() {
		String name=getProperty("in2test.application.name");
		return name==null ? "in2test" : name;
	}

	public static String getVersion() {
		String version=getProperty("in2test.application.version");
		return version==null ? "unknown" : version;
	}

}
