/*
 * Base for route handlers that answer OSLC/REST requests. A dispatcher injects route info, HTTP
 * method, path tokens, request bytes, logger, correlator and authenticator through the setters,
 * then calls handleRequest, which subclasses implement. The helpers build OslcResourceResponse
 * objects with status codes and a JSON or given content type, turn the stored request bytes into
 * text or JSON, and record correlation data. The metadata methods describe path tokens and query
 * parameters and list their allowed values; the base returns null for the token and parameter
 * maps, so subclasses override them.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.script.ScriptCache;
import com.ibm.tivoli.maximo.script.ScriptInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.iface.mic.MicService;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.webservices.action.MAXServiceDD;
import psdi.iface.webservices.action.ServiceInfo;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.logging.MXCorrelator;
import psdi.util.logging.MXLogger;

public abstract class AbstractRouteHandler {

	protected RouteInfo routeInfo = null;
	/**
	 * Path tokens of the request; index 0 is the provider name and later tokens are read by
	 * subclasses.
	 */
	protected List<String> resPath;
	protected MXLogger logger;
	protected MXCorrelator correlator;
	protected String provider;
	/**
	 * Raw request body; may be null when no body was set, and the getRequestData helpers then
	 * return null.
	 */
	protected byte[] requestData;
	protected String resourceReq;
	protected MaximoAuthenticator maxAuthHandler;
	protected String httpMethod;
	/**
	 * Allowed values for boolean-like parameters: "0", "1" and the empty string; one static set
	 * shared by every handler and returned as is by booleanEnumSet().
	 */
	private static Set<String> booleanEnumSet = new HashSet<>();

	static {
		booleanEnumSet.add("0");
		booleanEnumSet.add("1");
		booleanEnumSet.add("");
	}

	public void setRouteInfo(RouteInfo routeInfo) {
		this.routeInfo = routeInfo;
	}

	public void setMethod(String method) {
		this.httpMethod = method;
	}

	/**
	 * Delegates to the injected authenticator, so setAuthHandler must be called before this.
	 */
	public MXSession authenticateRequest(OslcRequest request) throws MXException, RemoteException {
		return maxAuthHandler.authenticateRequest(request);
	}

	public void setAuthHandler(MaximoAuthenticator maxAuthHandler) {
		this.maxAuthHandler = maxAuthHandler;
	}

	public abstract OslcResourceResponse handleRequest(OslcRequest request) throws MXException, IOException;

	protected OslcResourceResponse okResponse() {
		OslcResourceResponse resp = new OslcResourceResponse();
		resp.setResponseCode(200);
		return resp;
	}

	protected OslcResourceResponse okJSONResponse(byte[] data) {
		OslcResourceResponse resp = new OslcResourceResponse(data, "application/json", null);
		resp.setResponseCode(200);
		return resp;
	}

	protected OslcResourceResponse errorJSONResponse(JSONObject jo, int status) throws MXException {
		OslcResourceResponse resp = new OslcResourceResponse(OslcUtils.jsonToBytes(jo), "application/json", null);
		resp.setResponseCode(status);
		return resp;
	}

	protected OslcResourceResponse errorResponse(byte[] respData, int status, String respContentType)
			throws MXException {
		// A null content type falls back to application/json.
		OslcResourceResponse resp = new OslcResourceResponse(respData,
				(respContentType != null) ? respContentType : "application/json", null);
		resp.setResponseCode(status);
		return resp;
	}

	/**
	 * Status 202 with a Location header pointing to the given location and no body.
	 */
	protected OslcResourceResponse acceptedResponse(String location) {
		OslcResourceResponse resp = new OslcResourceResponse();
		resp.setResponseCode(202);
		resp.addHeader("Location", location);//$NON-NLS-1$
		return resp;
	}

	/**
	 * Dispatches on the runtime type: a JSONObject goes to the object overload, and anything else
	 * is cast to JSONArray.
	 */
	protected OslcResourceResponse okJSONResponse(JSONArtifact ja) throws MXException {
		if (ja instanceof JSONObject) {
			return okJSONResponse((JSONObject) ja);
		}
		return okJSONResponse((JSONArray) ja);
	}

	protected OslcResourceResponse okJSONResponse(JSONObject ja) throws MXException {
		OslcResourceResponse resp = new OslcResourceResponse(OslcUtils.jsonToBytes(ja), "application/json", null);
		resp.setResponseCode(200);
		return resp;
	}

	protected OslcResourceResponse okJSONResponse(JSONArray ja) throws MXException {
		OslcResourceResponse resp = new OslcResourceResponse(OslcUtils.jsonarrayToBytes(ja), "application/json", null);
		resp.setResponseCode(200);
		return resp;
	}

	/**
	 * Reuses the given response and only switches its mime type to JSON; the status code stays as
	 * the caller set it.
	 */
	protected OslcResourceResponse okJSONResponse(OslcResourceResponse data) {
		data.setMimeTypeJSON();
		return data;
	}

	protected OslcResourceResponse okResponse(byte[] data, String contentType) {
		OslcResourceResponse resp = new OslcResourceResponse(data, contentType, null);
		resp.setResponseCode(200);
		return resp;
	}

	/**
	 * A null option name skips the check. Otherwise the user's profile from the MIC service must
	 * grant the option under the LOGGING application, or an mmipriv error carrying the context is
	 * thrown.
	 */
	protected void checkAuth(UserInfo userInfo, String optionName, String context)
			throws RemoteException, MXException {
		if (optionName == null) {
			return;
		}
		MicService mc = (MicService) MXServer.getMXServer().lookup("MIC");
		ProfileRemote p = mc.getProfile(userInfo);
		boolean hasPriv = p.getAppOptionAuth("LOGGING", optionName, null);
		if (!hasPriv) {
			String[] params = { context };
			throw new MXApplicationException("oslc", "mmipriv", params);
		}
	}

	public void setResReqPath(String resourceReq) {
		this.resourceReq = resourceReq;
	}

	public void setPathTokens(List<String> pathTokens) {
		this.resPath = pathTokens;
		// The list must hold at least one element, since the first token becomes the provider.
		this.provider = this.resPath.get(0);
	}

	public Map<String, String> getPathTokensMeta() {
		return null;
	}

	/**
	 * Token names are compared ignoring case; an unknown token yields null, meaning no fixed set
	 * of values.
	 */
	public Set<String> getPathTokenAllowedValuesMeta(String token) throws MXException, RemoteException {
		if (token.equalsIgnoreCase("osname")) {
			Set<String> osSet = new HashSet<>();
			ObjectStructureCache osc = ObjectStructureCache.getInstance();
			Map<String, MosInfo> allMos = osc.getAllMos();
			Set<Map.Entry<String, MosInfo>> set = allMos.entrySet();
			for (Map.Entry<String, MosInfo> entry : set) {
				String osName = entry.getKey();
				MosInfo mosInfo = entry.getValue();
				// Translates the use-with value to its internal INTUSEWITH form before comparing,
				// so the checks below work on internal values.
				String useWith = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("INTUSEWITH",
						mosInfo.getUseWithApp());
				boolean allowIntOSAsRes = OslcResourceCache.getInstance().isAllowIntegrationOSAsResource();
				// OSLC structures are always listed; INTEGRATION ones only when the resource cache
				// allows integration structures as resources.
				if (useWith.equalsIgnoreCase("OSLC")
						|| ((allowIntOSAsRes == true) && useWith.equalsIgnoreCase("INTEGRATION"))) {
					osSet.add(osName);
				}
			}
			return osSet;
		} else if (token.equalsIgnoreCase("cachename")) {
			return MXServer.getMXServer().getMaximoCacheNames();
		} else if (token.equalsIgnoreCase("scriptname")) {
			Set<String> scriptSet = new HashSet<>();
			Map<String, ScriptInfo> map = ScriptCache.getInstance().getAllScripts();
			Set<Map.Entry<String, ScriptInfo>> set = map.entrySet();
			for (Map.Entry<String, ScriptInfo> entry : set) {
				String scriptName = entry.getKey();
				// Only scripts named with a RESTGET. or RESTPOST. prefix and with no launch points
				// are listed; a RESTGET. script with one launch point is left out.
				if (scriptName.startsWith("RESTGET.") || scriptName.startsWith("RESTPOST.")) {
					if (entry.getValue().getLaunchPoints() == null || entry.getValue().getLaunchPoints().size() == 0) {
						scriptSet.add(scriptName);
					}
				}
			}
			return scriptSet;
		} else if (token.equalsIgnoreCase("servicename")) {
			Map<String, ServiceInfo> map = MAXServiceDD.getAllServiceInfo();
			return map.keySet();
		} else if (token.equalsIgnoreCase("logcmd")) {
			Set<String> set = new HashSet<>();
			set.add("enablealllogs");
			set.add("enablelogs");
			set.add("disablelogs");
			set.add("enabletheselogs");
			return set;
		} else
			return null;
	}

	public Map<String, String> getQueryParamsMeta() {
		return null;
	}

	public List<QueryParamsInfo> getQueryParamsMeta(String path) {
		return null;
	}

	protected Set<String> booleanEnumSet() {
		return booleanEnumSet;
	}

	/**
	 * Query parameters reuse the path-token lookup, so a parameter named like a known token gets
	 * the same value set.
	 */
	public Set<String> getQueryParamAllowedValuesMeta(String qparam) throws RemoteException, MXException {
		return getPathTokenAllowedValuesMeta(qparam);
	}

	public String getProvider() {
		return this.provider;
	}

	public void setLogger(MXLogger logger) {
		this.logger = logger;
	}

	public void setCorrelator(MXCorrelator correlator) {
		this.correlator = correlator;
	}

	public void setRequestData(byte[] resourceBytes) {
		this.requestData = resourceBytes;
	}

	protected byte[] getRequestDataAsBytes() throws MXException {
		return this.requestData;
	}

	/**
	 * Parses the stored bytes again on every call.
	 */
	protected JSONArtifact getRequestDataAsJSON() throws MXException {
		if (this.requestData == null) {
			return null;
		}
		return OslcUtils.bytesToJSON(this.requestData);
	}

	protected JSONObject getRequestDataAsJSONObject() throws MXException {
		// The cast throws ClassCastException if the body parses to an array; the array variant
		// below does the same for an object.
		return (JSONObject) getRequestDataAsJSON();
	}

	protected JSONArray getRequestDataAsJSONArray() throws MXException {
		return (JSONArray) getRequestDataAsJSON();
	}

	@SuppressWarnings("null")
	protected String getRequestDataAsText() throws MXException {
		getRequestDataAsBytes();
		if (requestData == null) {
			return null;
		}

		try {
			// Decodes as UTF-8; the encoding exception is mapped to the nonutf8data error.
			return new String(requestData, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new MXApplicationException("oslc", "nonutf8data");
		}
	}

	protected void addCorrelationData(String label, String dataItem) {
		if (this.correlator != null) {
			this.correlator.addCorrelationData(label, dataItem);
		}
	}

	/**
	 * When a correlator is set, resourceRep must be non-null and the logger must be set, since
	 * both are dereferenced.
	 */
	protected void correlateResponseDataSize(byte[] resourceRep) {
		if (this.correlator != null) {
			Integer rLength = Integer.valueOf(resourceRep.length);
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("==> doGet() '1': setting resource size: " + rLength);
			}
			this.correlator.addCorrelationData("ResourceSize:", rLength.toString());
		}
	}

	protected void logTransaction(OslcRequest request, Long mboId, MXTransaction mxTran)
			throws MXException, RemoteException {
		OslcUtils.logTransaction(request, mboId, mxTran);
	}

	/**
	 * Throws txconflict, carrying the transaction id, the stored resource id and the structure
	 * name, when oslctransaction already has a row for txid; with no row the method returns
	 * normally.
	 */
	protected void validateTransactionId(Connection conn, String txid, String osName) throws MXException {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = conn.prepareStatement("select resid from oslctransaction where txid=?");
			ps.setString(1, txid);
			rs = ps.executeQuery();
			if (rs.next()) {
				long mboId = rs.getLong(1);
				String[] params = { txid, "" + mboId, osName };
				throw new MXApplicationException("oslc", "txconflict", params);
			}
		} catch (SQLException sqe) {
			this.logger.error(sqe.getMessage(), sqe);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					this.logger.error(e.getMessage(), e);
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					this.logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * By default requests may omit tokens after the provider; subclasses that need them return
	 * false.
	 */
	public boolean isPathTokensOptional() {
		return true;
	}

}
