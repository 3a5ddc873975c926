/*
 * Wraps a SOAP proxy for the web service registered under the name "SQLFpcWS". The constructor
 * first records that name in SQLWSBase's per-thread slot, then points the proxy at the URL looked
 * up for it. Public calls wrap every failure in an In2testException.
 */
package in2test.application.services;

import es.telsania.lsi.in2test.sqlfpcws.SQLFpcWSSoapProxy;

import in2test.util.In2testException;

import java.rmi.RemoteException;

public class SQLFpcWSFacade extends SQLWSBase {
	private SQLFpcWSSoapProxy wsProxy;
	
	public SQLFpcWSFacade(){
		super("SQLFpcWS");
		wsProxy=new SQLFpcWSSoapProxy();
		// getUrl reads the per-thread name that super just set, so this call must come after the
		// super constructor.
		wsProxy.setEndpoint(getUrl());
	}

    /**
     * An existing facade keeps the endpoint fixed in its constructor, so it does not pick up a URL
     * set here.
     */
    public static void setUrl(String url){
        SQLWSBase.setUrl("SQLFpcWS", url);
    }

    public String getRules(String sql, String schema, String options) {
		// The options string is parsed and rewritten with the application name and version before
		// it is sent.
		options=reprocess(options);
    	try{
    		return wsProxy.getRules(sql, schema, options);
    	}catch(Throwable e){
    		throw new In2testException("SQLFpcWSFacade.getRules", e);
    	}
	}
	
	@SuppressWarnings("unused")
	private String getRulesRedirectSupport(String sql, String schema, String options) throws Throwable{
		try {
			return wsProxy.getRules(sql,schema, options);
		} catch (RemoteException e) {
			String newUrl = super.getRedirededUrlOnRemoteException(e, wsProxy.getEndpoint());
			wsProxy.setEndpoint(newUrl);
			return wsProxy.getRules(sql,schema, options);
		}
	}
	
	public String getTableList(String sql) {
		try {
			return wsProxy.getTableNames(sql);
		} catch (Throwable e) {
			// The message names the endpoint in use, which helps when the configured URL is the
			// cause.
			throw new In2testException("Error connecting web service "+wsProxy.getEndpoint()+"\nSQLFpcWSFacade.getTableList", e);
		}
	}
	
	@SuppressWarnings("unused")
	private String getTableListRedirectSupport(String sql) throws Throwable{
		try{
			return wsProxy.getTableNames(sql);
		}catch(RemoteException e){
			String newUrl = super.getRedirededUrlOnRemoteException(e, wsProxy.getEndpoint());
			wsProxy.setEndpoint(newUrl);
			return wsProxy.getTableNames(sql);
		}
	}
	

}
