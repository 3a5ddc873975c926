package in2test.application.common;

/**
 * Configuration of the SQL tools built on the window template; the service and environment
 * settings are those of In2testConfig.
 */
public class SQLToolsConfig extends In2testConfig {

}
