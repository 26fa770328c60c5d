/*
 * Exposes helper operations to automation scripts, bound to one script name, launch point and
 * optional current Mbo. The constructor reads the script's cached settings and sets up a
 * per-script logger that the logging and error-handling methods share. JSON helpers convert
 * between strings and JSON through OslcUtils bytes using UTF-8. UI helpers reach the current web
 * client session by reflection, and HTTP and endpoint helpers build a metadata map for a router
 * handler. Other methods raise application errors or yes/no/cancel prompts keyed by instanceId,
 * and call integration channels, workflows or other scripts with this.mbo or a context map.
 */
package com.ibm.tivoli.maximo.script;

import com.ibm.ism.script.autoscript.AutoScriptTestContext;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

import psdi.common.context.UIContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.HTTPHandler;
import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.workflow.WorkFlowService;

/**
 * Helper methods made available to automation scripts.
 */
public class ScriptService {

	protected String scriptName;
	protected String launchPointName;
	protected Mbo mbo = null;
	protected MXLogger logger;
	protected ScriptInfo scriptInfo;

	/**
	 * Built as scriptName + "." + launchPointName, so script FOO at launch point BAR gives
	 * "FOO.BAR"; yncerror and yncuserinput both use it, which pairs a prompt with its answer per
	 * script and launch point.
	 */
	protected String instanceId = null;
	/**
	 * Integer codes that scripts compare with yncuserinput's result; YNC_NULL is also what
	 * yncuserinput returns itself when the lookup throws RemoteException.
	 */
	public static final int YNC_NULL = -1;
	public static final int YNC_YES = 8;
	public static final int YNC_NO = 16;
	public static final int YNC_OK = 2;
	public static final int YNC_CANCEL = 4;

	public ScriptService(String scriptName, String launchPointName, Mbo mbo) {
		this.mbo = mbo;
		this.scriptName = scriptName;
		this.launchPointName = launchPointName;
		this.instanceId = scriptName + "." + launchPointName;
		// The cached script info supplies the log level applied on the next lines; each script
		// logs under its own "maximo.script.<name>" logger, and that level is set again on every
		// construction.
		this.scriptInfo = ScriptCache.getInstance().getScriptInfo(scriptName);
		this.logger = MXLoggerFactory.getLogger("maximo.script." + scriptName);
		this.logger.setLevel(Level.toLevel(scriptInfo.getLogLevel()));
	}

	public String getScriptName() {
		return this.scriptName;
	}

	public Mbo getMbo() {
		return this.mbo;
	}

	public String getMboName() {
		// Yields null when the service was built without an Mbo.
		return this.mbo == null ? null : this.mbo.getName();
	}

	public String jsonToString(JSONObject ojo) throws MXException, UnsupportedEncodingException {
		// Serializes through OslcUtils to bytes, then decodes them as UTF-8; the two parse methods
		// below do the reverse by encoding the string as UTF-8 first.
		return new String(OslcUtils.jsonToBytes(ojo), "utf-8");
	}

	public String jsonarrayToString(JSONArray ja) throws MXException, UnsupportedEncodingException {
		return new String(OslcUtils.jsonarrayToBytes(ja), "utf-8");
	}

	public JSONArray tojsonarray(String ja) throws MXException, UnsupportedEncodingException {
		return OslcUtils.bytesToJSONArray(ja.getBytes("utf-8"));
	}

	public JSONObject tojsonobject(String jo) throws MXException, UnsupportedEncodingException {
		return OslcUtils.bytesToJSONObject(jo.getBytes("utf-8"));
	}

	/**
	 * Returns the session as a plain Object, or null when no UIContext is current, such as outside
	 * a web client request.
	 */
	public Object webclientsession() {
		UIContext uiContext = UIContext.getCurrentContext();
		if (uiContext != null) {
			return uiContext.getWebClientSession();
		}

		return null;
	}

	/*
	 * Pops the current page of the current web client application, accessed via
	 * reflection.
	 */
	public void closeDialog() {
		// Walks session, current app, current page and then popPage by reflection, so no web
		// client type is needed at compile time; any failure, including no session, is logged and
		// not thrown.
		try {
			UIContext uiContext = UIContext.getCurrentContext();
			if (uiContext != null) {
				Object wcs = uiContext.getWebClientSession();
				Method m = wcs.getClass().getMethod("getCurrentApp", new Class[] {});
				Object app = m.invoke(wcs, new Object[] {});
				Method getCurrPage = app.getClass().getMethod("getCurrentPage", new Class[] {});
				Object currPage = getCurrPage.invoke(app, new Object[] {});
				// getMethod needs the exact declared parameter type, so the PageInstance class is
				// found by walking up from the page's runtime class rather than passing that
				// subclass.
				Method getCurrentApp = app.getClass().getMethod("popPage", new Class[] { getPageInstanceClass(currPage.getClass()) });
				getCurrentApp.invoke(app, new Object[] { currPage });
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Fetches a fresh set from the server for the given user; it has no link to this.mbo.
	 */
	public MboSetRemote getMboSet(String mboSetName, UserInfo userInfo ) throws RemoteException, MXException{
		return MXServer.getMXServer().getMboSet(mboSetName, userInfo);
	}
	
	public void launchDialog(String dialogId) {
		try {
			UIContext uiContext = UIContext.getCurrentContext();
			if (uiContext != null) {
				Object wcs = uiContext.getWebClientSession();
				Method m = wcs.getClass().getMethod("getCurrentAppId", new Class[] {});
				String appId = (String) m.invoke(wcs, new Object[] {});

				// Loads the dialog by id on the session through reflection; errors are logged, and
				// the caller gets no signal.
				Method ldMethod = wcs.getClass().getMethod("loadDialog", new Class[] { String.class });
				ldMethod.invoke(wcs, new Object[] { dialogId });
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Opens a URL from the current web client application.
	 * @param url
	 * @param newWindow
	 */
	public void openURL(String url, boolean newWindow) {
		try {
			UIContext uiContext = UIContext.getCurrentContext();
			if (uiContext != null) {
				Object wcs = uiContext.getWebClientSession();
				Method m = wcs.getClass().getMethod("getCurrentApp", new Class[] {});
				Object app = m.invoke(wcs, new Object[] {});
				// The primitive boolean.class must match the declared signature; the boxed
				// newWindow value is unboxed by invoke.
				Method openUrl = app.getClass().getMethod("openURL", new Class[] {
						String.class, 
						boolean.class });
				openUrl.invoke(app, new Object[] { url, newWindow });
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Matches by class name string, climbing superclasses until the PageInstance class is reached.
	 */
	private Class getPageInstanceClass(Class c) {
		if (c.getName().equals("psdi.webclient.system.controller.PageInstance"))
			return c;

		return getPageInstanceClass(c.getSuperclass());
	}

	public String httpget(String url) throws MXException {
		// The response bytes are decoded with the platform default charset, unlike httppost, which
		// decodes as UTF-8.
		return new String(httpgetasbytes(url, null, null));
	}

	public String httppost(String url, String data) throws MXException {
		return httppost(url, null, null, data);
	}

	public String httpget(String url, String user, String pass) throws MXException {
		return new String(httpgetasbytes(url, user, pass));
	}

	public String httppost(String url, String user, String pass, String data) throws MXException {
		try {
			// The request body is encoded as UTF-8 and the response is decoded as UTF-8; an
			// encoding failure becomes a script/posterror application exception.
			return new String(httppostasbytes(url, user, pass, data.getBytes("utf-8")), "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new MXApplicationException("script", "posterror", e);
		}
	}

	public byte[] httppostasbytes(String url, String user, String pass, byte[] data) throws MXException {
		HTTPHandler handler = new HTTPHandler();
		Map metaData = new HashMap();
		metaData.put("URL", url);
		metaData.put("HTTPMETHOD", "POST");
		// Credentials are sent whenever user is non-null, even an empty string, and pass is stored
		// as given, even if null.
		if (user != null) {
			metaData.put("USERNAME", user);
			metaData.put("PASSWORD", pass);
		}
		return handler.invoke(metaData, data);
	}
	
	public JSONArtifact httppostasjson(String url, String user, String pass, String headers, JSONArtifact ja) throws MXException {
		HTTPHandler handler = new HTTPHandler();
		Map metaData = new HashMap();
		metaData.put("URL", url);
		metaData.put("HTTPMETHOD", "POST");
		byte[] data = null;
		// A JSONArray is serialized as an array; any other artifact is cast to JSONObject.
		if(ja instanceof JSONArray) {
			data = OslcUtils.jsonarrayToBytes((JSONArray)ja);
		} else {
			data = OslcUtils.jsonToBytes((JSONObject)ja);
		}
		
		// Credentials are added only for a non-null, non-empty user, and the headers string is
		// passed under HEADERS only when non-empty.
		if (user != null && !user.isEmpty()) {
			metaData.put("USERNAME", user);
			metaData.put("PASSWORD", pass);
		}
		if(headers != null && !headers.isEmpty()) {
			metaData.put("HEADERS", headers);
		}
		
		data = handler.invoke(metaData, data);
		// The reply bytes are parsed by bytesToJSON, which returns a JSONArtifact rather than a
		// fixed object or array type.
		return OslcUtils.bytesToJSON(data);
	}

	/**
	 * Argument order is url, user, headers, pass, which differs from httppostasjson, where pass
	 * comes before headers.
	 */
	public JSONArtifact httpgetasjson(String url, String user, String headers, String pass) throws MXException {
		HTTPHandler handler = new HTTPHandler();
		Map metaData = new HashMap();
		metaData.put("URL", url);
		metaData.put("HTTPMETHOD", "GET");
		if (user != null && !user.isEmpty()) {
			metaData.put("USERNAME", user);
			metaData.put("PASSWORD", pass);
		}
		if(headers != null && !headers.isEmpty()) {
			metaData.put("HEADERS", headers);
		}
		// A GET sends no body, so null is passed as the data.
		byte[] data = handler.invoke(metaData, null);
		return  OslcUtils.bytesToJSON(data);
	}

	public byte[] httpgetasbytes(String url, String user, String pass) throws MXException {
		HTTPHandler handler = new HTTPHandler();
		Map metaData = new HashMap();
		metaData.put("URL", url);
		metaData.put("HTTPMETHOD", "GET");
		if (user != null) {
			metaData.put("USERNAME", user);
			metaData.put("PASSWORD", pass);
		}
		return handler.invoke(metaData, null);
	}

	public String invokeEndpoint(String endPointName, Map<String, String> metaData, String data) throws MXException {
		// The handler is resolved by endpoint name through Router, and metaData is handed to it as
		// given.
		RouterHandler rh = Router.getHandler(endPointName);
		try {
			byte[] dataFromEp = rh.invoke(metaData, data.getBytes("utf-8"));
			// A null reply from the endpoint is passed back as null rather than an empty string.
			if (dataFromEp == null) {
				return null;
			}
			return new String(dataFromEp, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new MXApplicationException("script", "endpointerror", e);
		}
	}

	/**
	 * Byte variant: data goes to the handler without any charset conversion, and its reply is
	 * returned as is.
	 */
	public byte[] invokeEndpoint(String endPointName, Map<String, String> metaData, byte[] data) throws MXException {
		RouterHandler rh = Router.getHandler(endPointName);
		return rh.invoke(metaData, data);
	}
	
	public void log(String logMsg) {
		// While a script test context is active, the message goes only to that context; otherwise
		// it is logged at debug if the script's level is debug, else at info.
		if(AutoScriptTestContext.getCurrentContext() != null) {
			AutoScriptTestContext.getCurrentContext().setLog(logMsg);
			return;
		}
		
		if(this.scriptInfo.isLogLevelDebug()) {
			logger.debug(logMsg);
		} else {
			logger.info(logMsg);
		}
	}

	/**
	 * The log_ methods write straight to the script logger at their level and bypass any test
	 * context.
	 */
	public void log_debug(String logMsg) {
		logger.debug(logMsg);
	}

	public void log_debug(String logMsg, Throwable t) {
		logger.debug(logMsg, t);
	}

	public void log_info(String logMsg) {
		logger.info(logMsg);
	}

	public void log_info(String logMsg, Throwable t) {
		logger.info(logMsg, t);
	}

	public void log_warn(String logMsg) {
		logger.warn(logMsg);
	}

	public void log_warn(String logMsg, Throwable t) {
		logger.warn(logMsg, t);
	}

	public void log_error(String logMsg) {
		logger.error(logMsg);
	}

	public void log_error(String logMsg, Throwable t) {
		logger.error(logMsg, t);
	}

	public void log_fatal(String logMsg) {
		logger.fatal(logMsg);
	}

	public void log_fatal(String logMsg, Throwable t) {
		logger.fatal(logMsg, t);
	}

	public void wsinteraction(String interactionName) throws RemoteException, MXException {
		// Looks up the MIC service and hands it the interaction name along with the current Mbo.
		MicService srv = (MicService) MXServer.getMXServer().lookup("MIC");
		srv.wsinteraction(interactionName, this.mbo);
	}
	
	public void logError(String logMsg) {
		// Follows the same test-context rule as log, but writes at error level otherwise.
		if(AutoScriptTestContext.getCurrentContext() != null) {
			AutoScriptTestContext.getCurrentContext().setLog(logMsg);
			return;
		}
		
		logger.error(logMsg);
	}

	public void yncerror(String grp, String key, String[] params) throws MXException {
		// Always throws; the exception carries instanceId so the answer given to the prompt can be
		// read back later through yncuserinput.
		throw new MXApplicationYesNoCancelException(instanceId, grp, key, params);
	}

	public void yncerror(String grp, String key) throws MXException {
		throw new MXApplicationYesNoCancelException(instanceId, grp, key);
	}

	public void raiseSkipTransaction() throws MXException {
		// signals the integration layer to skip the current transaction
		throw new MXApplicationException("iface", "SKIP_TRANSACTION");
	}

	public int yncuserinput() {
		try {
			// The answer is looked up by instanceId, using the Mbo's user info when an Mbo exists
			// and null otherwise.
			return MXApplicationYesNoCancelException.getUserInput(this.instanceId, MXServer.getMXServer(), this.mbo != null ? this.mbo.getUserInfo() : null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return YNC_NULL;
	}

	public String getProperty(String propName) {
		return MicUtil.getProperty(propName);
	}

	public MXLogger getLogger(String loggerName) {
		return MXLoggerFactory.getLogger(loggerName);
	}

	public void error(String grp, String key, String[] params) throws MXException {
		throw new MXApplicationException(grp, key, params);
	}
	
	/**
	 * Adds the warning to the Mbo's set instead of throwing, so the script keeps running; without
	 * params it uses the two-argument exception form.
	 */
	public void setWarning(String warnGrpVal, String warnKeyVal, String[] warnparams) {
	    
	    try {
	        if(warnparams == null || warnparams.length == 0) {
        	    mbo.getThisMboSet().addWarning(new MXApplicationException(warnGrpVal,warnKeyVal));
	        }else {
	            mbo.getThisMboSet().addWarning(new MXApplicationException(warnGrpVal,warnKeyVal,warnparams));
            }
        } catch (RemoteException re) {
            logger.error(re.getMessage(), re);
        }
	}

	public void error(String grp, String key) throws MXException {
		throw new MXApplicationException(grp, key);
	}

	public void invokeChannel(String channelName) throws MXException, RemoteException {
		MicService srv = (MicService) MXServer.getMXServer().lookup("MIC");
		srv.invokeChannel(channelName, this.mbo);
	}

	public void invokeWorkflow(String wfName) throws MXException, RemoteException {
		WorkFlowService wfs = (WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW");
		try {
			// The workflow name is uppercased before the call; on any failure the Mbo's set is
			// rolled back and the same exception is rethrown, so pending changes are discarded.
			wfs.initiateWorkflow(wfName.toUpperCase(), this.mbo);
		} catch (Exception e) {
			this.mbo.getThisMboSet().rollback();
			throw e;
		}
	}

	/**
	 * The caller's context map is passed straight to the driver, and the script name is used
	 * without case change.
	 */
	public void invokeScript(String aScriptName, Map<String, Object> context) throws MXException, RemoteException {
		ScriptInfo scriptInfo = ScriptCache.getInstance().getScriptInfo(aScriptName);
		if (scriptInfo == null) {
			String[] params = { aScriptName };
			throw new MXApplicationException("script", "nosuchscript", params);
		}

		ScriptDriverFactory.getInstance().getScriptDriver(aScriptName).runScript(aScriptName, context);
	}
	
	public Object invokeScript(String aScriptName, String functionName, Object[] args) throws MXException, RemoteException {
		// Only this variant uppercases the name before the cache lookup and driver call.
		aScriptName = aScriptName.toUpperCase();
		
		ScriptInfo scriptInfo = ScriptCache.getInstance().getScriptInfo(aScriptName);
		if (scriptInfo == null) {
			String[] params = { aScriptName };
			throw new MXApplicationException("script", "nosuchscript", params);
		}

		// The function name and arguments travel in the context under invokeFunction and
		// invokeArgs; the result is whatever the called script stores under invokeResponse, or
		// null if it stores nothing.
		Map<String,Object> context = new HashMap<String,Object>();
		context.put("invokeFunction", functionName);
		context.put("invokeArgs", args);
		ScriptDriverFactory.getInstance().getScriptDriver(aScriptName).runScript(aScriptName, context);
		
		return context.get("invokeResponse");
	}
	
	public Map<String,Object> invokeScript(String aScriptName) throws MXException, RemoteException {
		ScriptInfo scriptInfo = ScriptCache.getInstance().getScriptInfo(aScriptName);
		if (scriptInfo == null) {
			String[] params = { aScriptName };
			throw new MXApplicationException("script", "nosuchscript", params);
		}

		// The new context holds only the current Mbo and is returned after the run, so the caller
		// sees any values the called script added to it.
		Map<String,Object> context = new HashMap<String,Object>();
		context.put("mbo", this.mbo);
		ScriptDriverFactory.getInstance().getScriptDriver(aScriptName).runScript(aScriptName, context);
		
		return context;
	}
}
