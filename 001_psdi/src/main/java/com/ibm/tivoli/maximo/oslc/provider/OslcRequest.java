/*
 * Wraps one OSLC REST call, either a live servlet request or a map of headers and parameters, and
 * turns its headers, query parameters and resource path into typed flags and values for the
 * provider. Each constructor fills the base request, then setupOslcQuery parses the parameters
 * into an OslcQuery, settles lean JSON, sets interactive mode and pushes ctx pairs into the
 * current IntegrationContext. The resource and request URIs are then built from the Host header or
 * from the web app URL plus the path. serializeToBytes and resurrectRequest store a request as
 * bytes and rebuild it, recreating the transient user and query. The resource path list is shared
 * mutable state that the ID, truncation and offset methods all act on.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.oslc.query.parser.where.TokenMgrError;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.rest.BaseResourceRequest;
import com.ibm.tivoli.oslc.BaseHttpHeaders;
import com.ibm.tivoli.oslc.InvalidPageReferenceException;
import com.ibm.tivoli.oslc.InvalidPageSizeException;
import com.ibm.tivoli.oslc.OslcQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.SecurityUtil;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Serializable so a request can be written as bytes; the servlet response, parsed query and
 * process user are transient and are not written, so resurrectRequest rebuilds the user and query
 * after reading.
 */
public class OslcRequest extends BaseResourceRequest implements Serializable
{
	/**
	 * Absolute resource URI without a query string; oslcRequestURI is this value plus "?" and the
	 * query string when that string is not blank.
	 */
	private String oslcResourceURI = null;
	private String oslcRequestURI = null;
	private transient HttpServletResponse response;
	private transient OslcQuery oslcQuery = null;
	/**
	 * When set, overrides the stableId query parameter in getStableResourceId.
	 */
	private String stableResourceId = null;
	/**
	 * Set only in the read branch of setupOslcQuery, from the usemaxfetchlimit header.
	 */
	private boolean useFetchLimit = false;
	private List<String> resPath = null;
	/**
	 * Number of leading path segments getResourcePath skips; setPathOffSet only ever adds to it.
	 */
	private int pathOffSet = 0;
	boolean leanJSON = false;
	private String requestURL = null;
	/**
	 * When non-null, getUserInfo returns this instead of the base request's user.
	 */
	private transient UserInfo processUserInfo;
	private boolean interactiveRequest = false;
	/**
	 * Filled only by serializeToBytes so resurrectRequest can build a fresh UserInfo for the same
	 * login.
	 */
	private String reqloginId = null;
	/**
	 * Holds every ss.* query parameter, but only when a subselects parameter is present; null
	 * otherwise.
	 */
	private Map<String, String[]> ssRefs = null;
	private Map<String, MPPartInfo> parts = null;
	/**
	 * Cache of the parsed setvalueevalchild header, filled on the first call to
	 * getSetValueEvalChild.
	 */
	private Map<String, Set<String>> evalSetValueChilds = null;	
	private boolean inMemSort = false;

	/**
	 * Configure the OslcRequest.  This will parse the parameters given into an OslcQuery.
	 * 
	 * @param headers A map of headers with the keys as the header names and the values stored in Lists
	 * @param queryParams A map of query parameters with the keys as the param names and the values as arrays of Strings
	 * @param httpMethod The String representing the HTTP Method being used.
	 * @param clientAddr The String representing the client's address.
	 * @param clientHost The String representing the client's hostname
	 * @param resPath The path segments of the resource on which this request is being made
	 * @param requestURL The request URL, or null to build it from the resource path
	 * @throws MXException An unexpected MXException occurs during configuration.
	 * @throws RemoteException 
	 */
	public OslcRequest(Map<String, List<String>> headers, Map<String, String[]> queryParams, String httpMethod, String clientAddr, String clientHost, List<String> resPath, String requestURL) throws MXException, RemoteException
	{
		// Passes a null user, so getUserInfo falls back to the base request's user.
		this(headers, queryParams, httpMethod, clientAddr, clientHost, resPath, requestURL, null);
	}

	public OslcRequest(Map<String, List<String>> headers, Map<String, String[]> queryParams, String httpMethod, String clientAddr, String clientHost, List<String> resPath, String requestURL, UserInfo userInfo) throws MXException, RemoteException
	{
		super(headers, queryParams, httpMethod, clientAddr, clientHost);
		setResourcePath(resPath);
		setupOslcQuery();
		
		// With no request URL the URI is the web app URL plus each path segment; for a base ending
		// in "/" and segments [os, asset], the trailing slash is dropped and "/os/asset" is
		// appended.
		this.oslcResourceURI = requestURL == null ? getAbsoluteURI() : requestURL;
		this.requestURL = requestURL;
		
		String queryString = constructQueryString(queryParams);
		// Only the first value of each parameter goes into the query string, and a blank string
		// adds no "?".
		this.oslcRequestURI = oslcResourceURI+(queryString != null && queryString.trim().length()!= 0 ? ("?"+queryString) :"");
		this.processUserInfo = userInfo;
	}

	public void setProcessUserInfo(UserInfo processUserInfo) {
		this.processUserInfo = processUserInfo;
	}

	public InputStream getInputStream() throws IOException {
		return getHttpServletRequest().getInputStream();
	}

	private void setReqLoginID()
	{
		// Goes through getUserInfo, so a process user set on this request wins over the base user.
		this.reqloginId = getUserInfo().getLoginID();
	}
	
	public void setParts(Map<String, MPPartInfo> parts) {
		this.parts = parts;
	}
	
	public boolean isBranchFilterOn() {
		String branchFilter = getHeader("branchfilter");
		// Only the exact value "1" turns the filter on; any other value or a missing header gives
		// false.
		return branchFilter == null ? false : "1".equals(branchFilter);
	}
	
	public boolean isIgnoreRowstamp() {		
		return getBooleanQueryParam("ignorers", false);
	}
	
	public boolean isIgnoreKeyref() {
		return getBooleanQueryParam("ignorekeyref", false);
	}
	
	public MPPartInfo getPart(String partKey) {
		if(parts != null)
			return parts.get(partKey);
		return  null;
	}
	
	public boolean isAddSchema(){
		return getBooleanQueryParam("addschema", false);
	}

	public boolean isAddAction(){
		return getBooleanQueryParam("act", false);
	}

	public boolean isEnableSession(){
		return getBooleanQueryParam("enablesession", false);
	}
	
	public boolean isNewSession(){		
		// getSession() creates a session when none exists, so the first call on a fresh client
		// returns true.
		return request.getSession().isNew();		
	}
	
	public boolean isAddLocalizedRep(){
		return getBooleanQueryParam("addlocalizedrep", false);
	}
	
	public String getUseView(){
		return getQueryParam("uv");
	}
	
	public String getApiKey() {
		// The query parameter wins; an empty one counts as absent, and an empty header value also
		// yields null.
		String apiKey = getQueryParam("apikey");
		if(apiKey == null || apiKey.isEmpty())
			apiKey = getHeader("apikey");
		return apiKey != null && !apiKey.isEmpty() ? apiKey : null;
	}
	
	public String getApps() {
		String apps = getQueryParam("apps");
		// The header is read only when the parameter is missing entirely; an empty parameter value
		// is returned as it stands.
		if(apps == null)
			apps = getHeader("apps");
		return apps;
	}
	
	public boolean isApiCall() {
		// An API call is one that carries a non-empty API key or asks for client certificate mode
		// with ccm.
		return getApiKey() != null || isClientCertMode();
	}
	
	public boolean isClientCertMode() {
		return getBooleanQueryParam("ccm", false);		
	}
	
	public boolean isBatchError() {
		return "1".equals(getHeader("batcherror"));
	}
	
	public boolean verifyCsrfToken() {
		String reqCsrftoken = getHeader("csrftoken");
		if(reqCsrftoken == null)
			reqCsrftoken = getQueryParam("csrftoken"); // Fall back to the request parameter
		// If neither the header nor the parameter holds a token, reqCsrftoken is null and
		// String.equals(null) gives false.
		return ((OslcSession) getRESTSession()).getCsrfToken().equals(reqCsrftoken);
	}
	
	public String getCsrfTokenFromRequest() {
		String reqCsrftoken = getHeader("csrftoken");
		if(reqCsrftoken == null)
		reqCsrftoken = getQueryParam("csrftoken");
		return reqCsrftoken;
	}
	
	public String getCsrfToken() {
		return ((OslcSession) getRESTSession()).getCsrfToken();
	}
	
	public String getGuestId() {
		return getHeader("guestid");
	}
	
	public boolean isQueryLocalized(){
		return getBooleanQueryParam("querylocalized", false);		
	}
	
	public boolean isCsrfSession(){
		// True only when a REST session exists and it has been given a CSRF token.
		OslcSession session = (OslcSession) getRESTSession();
		if(session != null && session.getCsrfToken() != null)
			return true;
		return false;
	}
	
	public boolean isProcessAsSelfReferencing(){
		return getBooleanQueryParam("selfref", false);
	}
	
	public boolean isAllowSelfRefDup(){
		return getBooleanQueryParam("selfrefrel", true);		
	}
	
	public String getProcessAsSelfRefRelName(){
		return getQueryParam("selfrefrel");
	}
	
	public boolean isLocalizedDate(){
		return getBooleanQueryParam("localizeddate", false);
	}
	
	public Map<String, String> getResponseCookiesToSet() {
		// Parses a list such as "a=1,b" into a→"1" and b→null; in "a=x=y" only the first two
		// tokens count, giving a→"x".
		String respCookies = getQueryParam("response_cookies");
		if(respCookies != null) {
			Map<String, String> map = new HashMap();
			String[] rcs = respCookies.split(",");
			for(String rc : rcs) {
				String[] rcTokens = rc.split("=");
				map.put(rcTokens[0], rcTokens.length > 1 ? rcTokens[1] : null);
			}
			return map;
		}
		return null;
	}
	
	public byte[] serializeToBytes()
	{
		try 
		{
			// The login ID must be captured before writing, since processUserInfo is transient and
			// cannot travel with the bytes.
			setReqLoginID();
			ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			// The copy replaces this request's own queryParams field, so it stays in place after
			// serialization too.
			this.queryParams = new HashMap<String, String[]>(queryParams); // Copy into a plain HashMap before serializing
			out.writeObject(this);
			// Closing the ObjectOutputStream flushes its buffer into the byte stream; toByteArray
			// still works after the ByteArrayOutputStream is closed.
			out.close(); fileOut.close();
			return fileOut.toByteArray();
		}
		catch (IOException i)
		{
			// On a write failure the trace is printed and null is returned, so callers must check
			// for null.
			i.printStackTrace();
			return null;
		}
	}

	public String getTransactionId(){
		return getHeader("transactionid");
	}
	
	public static OslcRequest resurrectRequest(byte[] req) throws IOException, MXException {
		ByteArrayInputStream bIn = null;
		ObjectInputStream in = null;
		try {
			bIn = new ByteArrayInputStream(req);
			in = new ObjectInputStream(bIn);
			OslcRequest req1 = (OslcRequest) in.readObject();
			
			// The transient user is rebuilt from the stored login ID and the transient OslcQuery
			// is reparsed from the stored parameters; skipping either leaves them null.
			UserInfo u = SecurityUtil.getNewUserInfo(req1.reqloginId);
			req1.processUserInfo = u;
			req1.setupOslcQuery();
			
			return req1;
		} catch (IOException i) {
			i.printStackTrace();
			return null;
		} catch (ClassNotFoundException c) {
			c.printStackTrace();
			return null;
		} finally {
			if (in != null)
				in.close();
			if (bIn != null)
				bIn.close();
			
		}

	}
	
	public HttpServletRequest getHttpServletRequest() {
		return request;
	}
	
	public void setInteractiveRequest() throws MXApplicationException {
		// A present parameter sets the flag from its boolean value and marks any current
		// IntegrationContext interactive whatever that value is; without the parameter only the
		// flag is cleared.
		String interactive = getQueryParam("interactive");
		if(interactive != null) {
			interactiveRequest = MXFormat.stringToBoolean(interactive);
			IntegrationContext ctx = IntegrationContext.getCurrentContext();
			if(ctx != null)
				ctx.setInteractive(true);
		} else interactiveRequest = false;
	}

	public boolean isFileLoad() {
		return getBooleanQueryParam("fileload", false);
	}
	
	public boolean isAsyncRequest() {
		return getBooleanQueryParam("async", false);
	}
	
	public boolean isInteractiveRequest() {
		return interactiveRequest;
	}
	
	public boolean isCheckEsig() {
		return getBooleanQueryParam("checkesig", false);
	}
	
	public boolean isIgnoreCollectionRef() {
		// Decision order: ignorekeyref forces true; an explicit ignorecollectionref parameter
		// decides next; otherwise lean JSON gives false; otherwise the
		// mxe.oslc.ignorecollectionref property decides, with false when it cannot be read.
		if(isIgnoreKeyref())
			return true;
		String igcrf = getQueryParam("ignorecollectionref");
		if(igcrf == null) {
			try {
				if(isLeanJSON())
					return false;
				return MicUtil.getBooleanProperty("mxe.oslc.ignorecollectionref", false);
			} catch (MXApplicationException e) {
				e.printStackTrace();
				return false;
			}
		} else return getBooleanQueryParam("ignorecollectionref", false);
	}
	
	public boolean isInlineDoc() {
		return getBooleanQueryParam("inlinedoc", false);
	}
	
	public UserInfo getUserInfo() {
		// Lets a resurrected or explicitly configured request run as its process user instead of
		// the servlet user.
		return processUserInfo == null ? super.getUserInfo() : processUserInfo;
	}
	
	public byte[] readRequestBody() throws IOException {
		return psdi.iface.util.XMLUtils.readBinaryData(request.getInputStream());
	}
	
	/**
	 * Builds "key=value&..." from the first value of each key, with values URL-encoded and keys
	 * left as they are; for a→["x y"] and b→["1"] it yields "a=x+y&b=1" in map iteration order,
	 * after the trailing "&" is removed.
	 */
	private String constructQueryString(Map<String, String[]> queryParams) {
		if(queryParams != null && queryParams.size() > 0) {
			Set<Entry<String, String[]>> set = queryParams.entrySet();
			StringBuffer strb = new StringBuffer();
			for(Entry<String, String[]> entry : set) {
				strb.append(entry.getKey() + "=" + encode(entry.getValue()[0])+"&");
			}
			String qs = strb.toString();
			return qs.substring(0, qs.length()-1);
		} else return null;
	}
	
	private String encode(String val) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch that leads to a
			// null return is not expected to run.
			return URLEncoder.encode(val, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Configure the OslcRequest based upon the provided HttpServletRequest.  This will parse the parameters given into an OslcQuery.  
	 * 
	 * @param request - The HttpServletRequest this OSLCRequest is associated with.
	 * @throws MXException
	 * @throws RemoteException 
	 */
	public OslcRequest(HttpServletRequest request) throws MXException, RemoteException
	{
		// This path never sets resPath, so getAbsoluteURI must not be used here; both URIs stay
		// null when the request has no Host header.
		super(request);
		String requestURI = request.getRequestURI();
		String queryString = request.getQueryString();
		setupOslcQuery();

		//Set the uri if a client wanted it
		if (this.headerParams.getHeader("Host") != null)
		{
			String host = this.headerParams.getHeader("Host").get(0);
			String protocol = request.getScheme();
			
			// The scheme is taken from the servlet request scheme; any scheme not starting with
			// "https" is treated as http.
			this.oslcResourceURI = (protocol.toLowerCase().startsWith("https") ? "https:" : "http:")+"//"+host+requestURI;
			// The servlet's raw query string is appended as received, not rebuilt or re-encoded.
			this.oslcRequestURI = oslcResourceURI+(queryString != null && queryString.trim().length()!= 0 ? ("?"+queryString) :"");
		}
	}
	
	public void setHttpServletResponse(HttpServletResponse response)
	{
		this.response = response;
	}
	
	public HttpServletResponse getHttpServletResponse()
	{
		return response;
	}

	/**
	 * 			
	 * tells if the MBOSet in the response needs to be retained or not
	 * 			
	 * The request retains the mboset only when 
	 * 		1) edit mode is requested
	 * 														or
	 * 		2) explicitly requested by having "_retainmbos=true" query
	 * else mboset is not retained.
	 * @return true if mboset needs to be retained, false otherwise
	 */
	protected boolean isRetainsMbos() throws MXException
	{
		// Edit mode always keeps the MBO set; otherwise a _retainmbos parameter in the parsed
		// query decides, and no parsed query means no retention.
		if (isEditMode())// if edit mode retain the mboset
			return true;
		if (this.oslcQuery == null)
			return false;
		String[] rmboArray = this.oslcQuery.getQueryParam("_retainmbos");

		if (rmboArray != null)
			return MXFormat.stringToBoolean(rmboArray[0]);
		else
			return false;
	}
	
	public void setInMemorySort(boolean inmemsort) {
		this.inMemSort = inmemsort;
	}
	
	public boolean isInMemorySort() {
		return this.inMemSort;
	}
	
	public void invlaidateSession()
	{
		if (request != null)
			request.getSession().invalidate();
	}
	
	public String bindMboToSession (String osName, MboRemote mbo)
	{
		// Assumes the REST session is an OslcSession; the cast fails for any other session type.
		return	((OslcSession) getRESTSession()).bindMbo(osName, mbo);
	}
	
	public MboRemote unbindMboFromSession (MboRemote mbo)
	{
		return	((OslcSession) getRESTSession()).unbindMbo(mbo);
	}

	public String getHeader(String headerName)
	{
		// Returns null rather than failing when the request carries no header map.
		BaseHttpHeaders headers = getHeaderParams();
		if (headers == null)
			return null;
		else
			return headers.getSingleHeader(headerName);
	}
	
	public OslcRequest copy (Map<String, List<String>> bulkHeaders, Map<String, String[]> bulkQueryParams) throws MXException, RemoteException
	{
		// The copy is built from the servlet request, so it needs this.request to be set; bulk
		// headers and parameters are layered on top of the copy afterwards.
		OslcRequest req = new OslcRequest(this.request);
		
		if (bulkHeaders != null && bulkHeaders.size() > 0)
			req.headerParams.addBulkRequestHeaders(bulkHeaders);
		if (bulkQueryParams != null && bulkQueryParams.size() > 0)
			req.queryParams.putAll(bulkQueryParams);
		// The path is cloned so that addIDToURI or truncation on the copy does not change this
		// request's path.
		req.setResourcePath(new ArrayList<String>(this.resPath));
		req.setPathOffSet(this.pathOffSet);

		// Reparsing is needed because the constructor parsed the query before the bulk parameters
		// and path were added.
		req.setupOslcQuery();

		return req;
	}

	private void setupOslcQuery() throws MXException
	{
		try
		{
			// Order matters: interactive mode and subselect refs come first; lean defaults to the
			// session's value, or true with no session; an explicit lean parameter then overrides
			// it and is saved back to the session, else a MIME property lean=true can turn it on.
			setInteractiveRequest();
			ssRefs = prepareSubSelectRefs();
			leanJSON = getRESTSession() != null ? ((OslcSession) getRESTSession()).isLeanJSON() : true;
			Map<String, String[]> queryParams = getQueryParams();
			getTemplate();
			String[] leanV = queryParams != null ? queryParams.get("lean") : null;
			if (leanV != null && leanV.length>0)
			{
				leanJSON = MXFormat.stringToBoolean(leanV[0]);
				if (getRESTSession() != null)
					((OslcSession) getRESTSession()).setLeanJSON(leanJSON);
			}
			else if (this.requestMIMETypePropertyMap != null && 
					this.requestMIMETypePropertyMap.containsKey("lean"))
			{
				String leanValue = (String)this.requestMIMETypePropertyMap.get("lean");
				if (leanValue != null && leanValue.equalsIgnoreCase("true"))
					leanJSON = true;
			}
			
			// A ctx value such as "a=1,b=2" sets properties a→"1" and b→"2" on the current
			// context; each pair must contain "=", or nextToken throws and the outer catch reports
			// a queryparse error.
			String[] extRes = queryParams != null ? queryParams.get("ctx") : null;
			if(extRes != null && extRes.length>0){
				StringTokenizer strtk2 = new StringTokenizer(extRes[0], ",");
				while(strtk2.hasMoreTokens()){
					String extResParam = strtk2.nextToken();
					StringTokenizer strtk3 = new StringTokenizer(extResParam, "=");
					String paramName = strtk3.nextToken();
					String paramValue = strtk3.nextToken();
					IntegrationContext.getCurrentContext().setProperty(paramName, paramValue);	
				}				
			}

			// && binds tighter than ||, so this is (POST and not form-encoded) or PATCH or PUT; a
			// form-encoded POST is a GET by POST and takes the read branch.
			if(isPOST() && !requestFormat.equalsIgnoreCase("formencoded")|| isPATCH() || isPUT())
			{
				/*
				 * Parse attributes from header params.
				 */
				List<String> list = getHeaderParams().getHeader("properties");
				if(list != null){
					String props = list.get(0);
					if(props != null){
						String[] s = {props};
						//Add header info to query param
						Map<String, String[]> queryParamsCopy = queryParams == null ? new HashMap<String,String[]>() : new HashMap<String,String[]>(queryParams);
						queryParamsCopy.put("oslc.properties", s);							
						oslcQuery = new OslcQuery(queryParamsCopy);
					}
				}
			}
			else{
				oslcQuery = new OslcQuery(queryParams);
				List<String> list = getHeaderParams().getHeader("usemaxfetchlimit");
				if (list != null && list.size() > 0){
					String as = list.get(0);
					// Only "true" in any case or "1" enables the fetch limit.
					if ((as.equalsIgnoreCase("true")) || (as.equals("1"))) 
						useFetchLimit = true;
				}
			}
		}
		catch (InvalidPageReferenceException e)
		{
			// Bad page numbers and page sizes become OSLC messages that carry the offending value.
			String[] params = {""+e.getReferencedPage()};
			throw new MXApplicationException("oslc", "invalidpagenum", params);
		}
		catch (InvalidPageSizeException e)
		{
			String[] params = {""+e.getRequestedPageSize()};
			throw new MXApplicationException("oslc", "invalidpagesize", params);
		}
		catch (Exception e)
		{
			throw new MXApplicationException("oslc", "queryparse", e);
		}
		catch (TokenMgrError e)
		{
			throw new MXApplicationException("oslc", "queryparse", e);
		}
		catch(com.ibm.oslc.query.parser.select.TokenMgrError e){
			throw new MXApplicationException("oslc", "queryparse", e);
		}
		catch(com.ibm.oslc.query.parser.orderBy.TokenMgrError e){
			throw new MXApplicationException("oslc", "queryparse", e);
		}
		catch(com.ibm.oslc.query.parser.searchTerms.TokenMgrError e){
			throw new MXApplicationException("oslc", "queryparse", e);
		}
	}
	
	public boolean isRelatedRef()
	{
		return getQueryParam("relatedref") != null; 
	}
	
	public boolean isLocalRef()
	{
		return getQueryParam("localref") != null; 
	}

	public String getAbsoluteURI() throws MXException{
		String uri = "";

		String publicURI = OslcUtils.getOslcWebAppURL();
		// Dropping a trailing slash keeps the joined URI from having "//" before the first
		// segment.
		if(publicURI.endsWith("/"))
			uri  = publicURI.substring(0, publicURI.length()-1);
		else uri = publicURI;

		for(String path:resPath){
			uri += "/"+path;
		}
		return uri;
	}

	public String getDistinctClause(){
		return getQueryParam("distinct");
	}

	public boolean isDistinct(){
		return getDistinctClause() != null;
	}

	public boolean isAction(){
		return getQueryParam("action") != null;
	}
	
	public boolean isMaxSSO() {
		return getBooleanQueryParam("maxsso", false);
	}

	public boolean isCollectionCount(){
		return getQueryParam("collectioncount") != null;
	}
	
	public String getAction(){
		return getQueryParam("action");
	}
	
	public String getTemplate(){
		return getQueryParam("template");
	}
	
	public boolean isBulkOperation(){
		String bulkOp = getHeaderParams().getSingleHeader("x-method-override");
		// Only an x-method-override value of "bulk", in any case, marks a bulk operation.
		if(bulkOp != null && bulkOp.equalsIgnoreCase("bulk"))
			return true;
		return false;
	}
	
	public void setResourcePath(List<String> resPath){
		this.resPath = resPath;
	}
	
	/**
	 * Adds to the number of leading path segments that getResourcePath skips.
	 * @param offSet the number of segments to skip; its absolute value is used.
	 */
	void setPathOffSet(int offSet){
		// The absolute value is added, so the offset only grows; calls with 1 and then -2 leave it
		// at 3.
		this.pathOffSet += (Math.abs(offSet));
	}
	
	public void addIDToURI(String id){
		// Expects a non-empty path; the ID is appended only when it is not already the last
		// segment, so repeated calls do not stack duplicates.
		if(resPath.get(resPath.size()-1).equals(id))
			return;
		resPath.add(id);
	}	
	
	public void replaceIDToURI(String id){		
		resPath.set(resPath.size()-1, id);
	}

	public List<String> getAbsolutePath()
	{
		return resPath;
	}
	
	public void truncateAbsolutePath(int num){
		if(num > 0){
			// Keeps all but the last num segments, so a 5-segment path with num 2 keeps 3; the
			// result is a view backed by the old list, so later adds write through to it.
			resPath = resPath.subList(0, resPath.size()-num);
		}
	}

	public String getRequestPublicURI(){
		return headerParams.getSingleHeader("x-public-uri");
	}
	
	public boolean isAllowEvents(){
		String as = headerParams.getSingleHeader("x-allow-events");
		// A missing or unparsable header allows events.
		if(as != null){
			try {
				return MXFormat.stringToBoolean(as);
			} catch (MXApplicationException e) {				
				e.printStackTrace();
				return true;
			}
		}
		return true;
	}
	
	public boolean isListTemplate()throws MXException{
		String	listTemplate = getQueryParam("listtemplate");
		return listTemplate != null ? MXFormat.stringToBoolean(listTemplate) : false;
	}
	
	public boolean isChangePasswordSession(){
		if(resPath != null && resPath.size()>0){
			// Only the first path segment is checked, ignoring case and the path offset.
			return resPath.get(0).equalsIgnoreCase("changepassword"); 
		}
		return false;
	}
	
	public boolean isRegUserSession(){
		if(resPath != null && resPath.size()>0){
			return resPath.get(0).equalsIgnoreCase("forgotpassword"); 
		}
		return false;
	}

	public List<String> getResourcePath(){
		// For [a, b, c] with offset 1 this returns [b, c]; it is a view backed by resPath, not a
		// copy.
		return resPath.subList(pathOffSet, resPath.size());
	}
	
	public String getRequestURL() throws MXException{
		// A live servlet request wins; otherwise the given request URL, and without one the URI
		// built in the constructor.
		return this.request != null ? this.request.getRequestURL().toString() : requestURL == null ? oslcRequestURI: requestURL;
	}
	
	public boolean isLeanJSON(){
		// When MXServer.isBotcInstalled() is true lean JSON is always on; otherwise a lean
		// session, or no session, gives true, and only a non-lean session falls back to the
		// request's own flag.
		if(MXServer.isBotcInstalled()) {
			return true;
		}
		boolean sessionLeanJSON = getRESTSession() != null ? ((OslcSession) getRESTSession()).isLeanJSON() : true;
		
		return sessionLeanJSON ? sessionLeanJSON : leanJSON;
	}
	
	public String[] getAttachmentDocType() throws UnsupportedEncodingException{
		// The Base64 x-document-encmeta header, decoded as UTF-8, is preferred; the plain
		// x-document-meta header is read only when it is missing or empty.
		String docMeta = getHeaderParams().getSingleHeader("x-document-encmeta");
		String[] docType = null;
		if(docMeta == null || docMeta.isEmpty()) {
			docMeta = getHeaderParams().getSingleHeader("x-document-meta");
		} else {
			docMeta = new String(javax.xml.bind.DatatypeConverter.parseBase64Binary(docMeta), "utf-8");
		}
		// "text/plain" gives ["text", "plain"], and "a/b/c" keeps only "a" and "b"; a value with
		// no slash, a leading slash or null gives a one-element array holding the raw value.
		if(docMeta != null && docMeta.indexOf('/')>0){
			docType = new String[2];
			StringTokenizer strtk = new StringTokenizer(docMeta,"/");
			docType[0] = strtk.nextToken();
			docType[1] = strtk.nextToken();
		}else{
			docType = new String[1];
			docType[0] = docMeta;
		}
		return docType;		
	}
	
	public String getLinkHeader(){
		return getHeaderParams() != null ? getHeaderParams().getSingleHeader("link") : null;
	}
	
	public String getContentLocationHeader(){
		return getHeaderParams() != null ? getHeaderParams().getSingleHeader("content-location") : null;
	}
	
	public String getAttachmentDescription(){
		return getHeaderParams() != null ? getHeaderParams().getSingleHeader("x-document-description") :null;
	}
	
	public String getAttachmentEncDescription(){
		return getHeaderParams() != null ? getHeaderParams().getSingleHeader("x-document-encdescription") :null;
	}
	
	public String getAttachmentExternalID(){
		return getHeaderParams() != null ? getHeaderParams().getSingleHeader("x-document-externalid") :null;
	}
	
	public boolean isEditMode()throws MXException{
		String	editMode = getQueryParam("editmode");
		return editMode != null ? MXFormat.stringToBoolean(editMode) : false;
	}
	
	public boolean isSetValueMode()throws MXException{
		String	setMode = getHeader("setvaluemode");
		return setMode != null ? MXFormat.stringToBoolean(setMode) : false;
	}
	
	public String getSelfRef(){
		String	selfref = getQueryParam("selfref");
		return selfref;
	}

	public boolean isShowHidden() {
		// Hidden items are shown only when the MIME type properties carry hide=false in any case.
		if (requestMIMETypePropertyMap != null &&
			"false".equalsIgnoreCase((String)requestMIMETypePropertyMap.get("hide")))
				return true;
		else
			return false;
	}
	
	public boolean isDropNulls() {
		// Nulls are dropped unless _dropnulls is given and false.
		return getBooleanQueryParam("_dropnulls", true);
	}
	
	public Map<String, String> getSavedQueryParams() {
		// Parameters named "sqp:name" become name→first value; for example "sqp:site" gives
		// site→its value.
		Map<String, String> map = new HashMap<String, String>();
		Map<String, String[]> queryParams = getQueryParams();
		for(Entry<String, String[]> entry : queryParams.entrySet()) {
			if(entry.getKey().startsWith("sqp:")) {				
				map.put(entry.getKey().substring("sqp:".length()), entry.getValue()[0]);
			}
		}
		return map;
	}
	
	public boolean isSubmitSession(){
		String submitSession = getHeader("submitsession");
		if(submitSession != null){
			try {
				return MXFormat.stringToBoolean(submitSession);
			} catch (MXApplicationException e) {
				
				e.printStackTrace();
				return false;
			} 
		} 
		return false; 
	}
	
	public boolean isInitiateStablePaging() {
		// A missing, blank or unparsable value gives false instead of an error.
		String stable = getQueryParam("stablepaging");
		boolean stableBool = false;
		if(stable != null && stable.trim().length() > 0) {
			try {
				stableBool = MXFormat.stringToBoolean(stable);
			} catch (Exception e) {
				stableBool = false;
			} 
		}		
		return stableBool;
	}
	
	public boolean isCount() {
		String count = getQueryParam("count");
		boolean countBool = false;
		if(count != null && count.trim().length() > 0) {
			try {
				countBool = MXFormat.stringToBoolean(count);
			} catch (Exception e) {
				countBool = false;
			} 
		}		
		return countBool;
	}
	
	public boolean isAllowedActions() throws MXException {
		String allowedActions = getQueryParam("allowedactions");
		// Unlike isCount, an unparsable value raises an exception here.
		if (allowedActions != null && MXFormat.stringToBoolean(allowedActions))
			return true;
		return false;
	}
	
	public String getSavedQuery() {
		return getQueryParam("savedQuery");
	}
	
	public String getOslcResourceURI()
	{
		return oslcResourceURI;
	}
	
	public String  getOslcRequestURI() throws MXException
	{
		return oslcRequestURI;
	}
	
	public OslcQuery getOslcQuery()
	{
		return oslcQuery;
	}
	
	public Map<String, String> getResourceQBE()
	{
		// Parses a value such as "a=1&b=2" into a→"1" and b→"2"; each item must contain "=" or
		// nextToken throws.
		String resQbe = getQueryParam("resourceQbe");
		if(resQbe == null || resQbe.trim().length() == 0)
			return null;
		StringTokenizer strtk = new StringTokenizer(resQbe, "&");
		Map<String, String> qbeMap = new HashMap<String, String>();
		while(strtk.hasMoreTokens()){
			String attrqbe = strtk.nextToken();
			StringTokenizer strtkQbe = new StringTokenizer(attrqbe, "=");
			String attr = strtkQbe.nextToken();
			String value= strtkQbe.nextToken();
			qbeMap.put(attr, value);
		}
		return qbeMap;
	}

	protected String getSessionBindingName()
	{
		return "oslcsession";
	}
	
	public boolean isGETByPOST()
	{
		return isPOST() && getRequestFormat().equalsIgnoreCase("formencoded");
	}
	
	public Map<String, String> getResponseFormatMimeTypeMap()
	{
		return com.ibm.tivoli.oslc.OslcMIMECache.getResponseFormatMimeTypeMap();
	}
	
	public Map<String, String> getRequestFormatMimeTypeMap()
	{
		return com.ibm.tivoli.oslc.OslcMIMECache.getRequestFormatMimeTypeMap();
	}

	public String getDefaultFormat()
	{
		try
		{
			// Falls back to rdfxml when the property is unset or cannot be read.
			String defaultFormat = MXServer.getMXServer().getProperty("mxe.oslc.defaultformat");
			return defaultFormat == null ? "rdfxml": defaultFormat;
		}
		catch (Exception e) 
		{
			return "rdfxml";
		}
	}
	
	public String getStableResourceId(){
		// An ID set through setStableResourceId takes precedence over the stableId query
		// parameter.
		return stableResourceId == null ? getQueryParam("stableId") : stableResourceId;
	}

	void setStableResourceId(String id){
		stableResourceId = id;
	}
	
	public boolean useFetchLimit(){
		return useFetchLimit;
	}
	
	public String getGBFilter(){
		return getQueryParam("gbfilter");
	}
	
	public String getGroupByAttributes(){
		return getQueryParam("gbcols");
	}
	
	public String getGroupBySortOrder(){
		return getQueryParam("gbsortby");
	}
	
	public String getGroupByRelations(){
		return getQueryParam("gbrels");
	}
	
	public String getGroupByRelationProperties(){
		return getQueryParam("gbrelprops");
	}
	
	public String getGroupByTemplate(){
		return getQueryParam("gbtemplate");
	}	
	
	public String getGroupByRange(){
		return getQueryParam("gbrange");		
	}
	
	public String getQueryTemplate() {
		return getQueryParam("querytemplate");
	}
	
	public String getSchemaSearchTerm() {
		return getQueryParam("schemaSearchTerm");
	}
	
	public String getSchemaOrderBy() {
		return getQueryParam("schemaOrderBy");
	}
	
	public boolean isGroupBy(){
		// Grouping is on when either group-by columns or a group-by template is given.
		return getGroupByAttributes() != null || getGroupByTemplate() != null;
	}	
	
	public boolean isQueryTemplate() {
		return getQueryTemplate() != null;
	}
	
	public boolean internalValues() throws MXApplicationException{
		String iv = getQueryParam("internalvalues");
		return iv != null ? MXFormat.stringToBoolean(iv) : false;		
	}
	
	public Map<String, String> getDependentSubSelects() throws MXException {
		Map<String, String> ssMap = new HashMap<String, String>();
		// Yields at most one entry; with "ss.x" the named ss.* parameter must hold "key=value",
		// otherwise the value is "key=header", where "wo=<100>" gives wo→"100" and "wo=hdr" reads
		// the header hdr.
		String ss = getQueryParam("subselects");
		if(ss != null) {
			String key = null;
			String headerVal = null;
			if(ss.startsWith("ss.")) {
				ss = getQueryParam(ss);
				int eqInd = ss.indexOf('=');
				key = ss.substring(0, eqInd);
				headerVal = ss.substring(eqInd+1);
			} else {
				int eqInd = ss.indexOf('=');
				key = ss.substring(0, eqInd);
				String headerName = ss.substring(eqInd+1);
				headerVal = ss.substring(eqInd+1);
				if(headerName.startsWith("<") && headerName.endsWith(">"))
					headerVal = headerName.substring(1, headerName.length()-1);
				else {
					headerVal = getHeader(headerName);				
					// A named header that is absent is reported as a missing-header error that
					// includes its name.
					if(headerVal == null)
						throw new MXApplicationException("oslc", "missingheader", new String[]{headerName});
				}
			}

			ssMap.put(key, headerVal);
		}
		return ssMap;
	}
	
	private Map<String, String[]> prepareSubSelectRefs() {
		Map<String, String[]> ssRefs = null;
		Map<String, String[]> allQP = getQueryParams();
		// Refs are gathered only when a subselects parameter is present, so without it the result
		// is null rather than an empty map.
		if(allQP != null && allQP.containsKey("subselects")) {
			ssRefs = new HashMap<String, String[]>();
			Set<Entry<String, String[]>> entries = allQP.entrySet();
			for(Entry<String, String[]> entry : entries) {
				if(entry.getKey().startsWith("ss."))
					ssRefs.put(entry.getKey(), entry.getValue());			
			}	
		}
		return ssRefs;
	}
	
	public Map<String, String[]> getSubSelectRefs() {
		return ssRefs;
	}
		
	public void invalidateSession() {
		// With invalidatesso the SSO session is ended through SecurityUtil; otherwise the REST
		// session is unbound while the HTTP session is still valid, and only then is the HTTP
		// session invalidated.
		boolean invalidateSSO = getBooleanQueryParam("invalidatesso", false);
		if(invalidateSSO) {
			SecurityUtil.invalidateSSOSession(request, response);
		} else {
			unbindRESTSession();		
			HttpSession session = request.getSession();
			session.invalidate();	
		}
	}

	public Object getQueryString() {
		return request != null ? request.getQueryString() : null;
	}
	
	public String getTimeLineAttribute() {
		return getQueryParam("tlattribute");
	}
	
	public String getTimeLineRange() {
		return getQueryParam("tlrange");
	}
	
	public boolean isSetLocalizedRep() {
		return getBooleanQueryParam("setlocalizedrep", false);
	}
	
	public String getUserWhere() {
		return getQueryParam("sqlwhere");
	}
	
	public Long getMaxRowStamp() {
		String maxRowStamp = getQueryParam("lastfetchts");
		// Returns null when absent; a non-numeric value throws NumberFormatException from
		// Long.parseLong.
		return maxRowStamp == null ? null : Long.parseLong(maxRowStamp);
	}
	
	public boolean isFetchModeDelta() {
		return getBooleanQueryParam("fetchmodedelta", false);	
	}
	
	public boolean isAddQueryMeta() {
		return getBooleanQueryParam("addquerymeta", false);	
	}
	
	public String getNpFilter() {
		return getQueryParam("npfilter");
	}
	
	public boolean isAddID() {
		return getBooleanQueryParam("addid", false);
	}
	
	public String getTimeLineFilter() {
		return getQueryParam("tlfilter");
	}
	
	public boolean isResourceMeta() {
		return getBooleanQueryParam("rsmeta", false);
	}
	
	public boolean isContentLocalized() {
		String contentLocalized = getHeader("content-localized");
		// Only the exact value "1" marks the content as localized.
		return contentLocalized == null || contentLocalized.isEmpty() ? false : "1".equals(contentLocalized);
	}
	
	public String getQbeFilter() {
		return getQueryParam("qbefilter");
	}
	
	public boolean isAddDomainMeta() {
		return getBooleanQueryParam("domainmeta", false);
	}
	
	public String[] getCanChangeExternalStatus(String objectName) {
		// The object name is lowercased into the parameter key; a value "A,B" yields ["A", "B"].
		String statusList = getQueryParam("ccsext." + objectName.toLowerCase());
		if(statusList != null)
			return statusList.split(",");
		else return null;
	}
	
	public String[] getCanChangeMaxStatus(String objectName){
		String statusList = getQueryParam("ccsmax." + objectName.toLowerCase());
		if(statusList != null)
			return statusList.split(",");
		else return null;
	}
	
	public boolean isWhoAmIApi() {
		String resUri = getOslcResourceURI();
		// Matches any resource URI ending in "whoami", not just a path segment of that name.
		if(resUri != null && resUri.endsWith("whoami"))
			return true;
		return false;
	}
	
	public Map<String, Set<String>> getSetValueEvalChild() {
		String evalchild = getHeader("setvalueevalchild");
		// A header such as "wo.rel1,WO.rel2,po.x" becomes WO→{REL1, REL2} and PO→{X}; each token
		// needs a dot, and once parsed the cached map is returned without reparsing the header.
		if(evalchild != null && !evalchild.isEmpty()) {
			if(evalSetValueChilds != null) return evalSetValueChilds;
			String[] tokens = evalchild.split(",");
			for(String token:tokens) {
				String[] objRel = token.split("\\.");
				if(evalSetValueChilds == null)
					evalSetValueChilds = new HashMap<String, Set<String>>();
				Set<String> set = evalSetValueChilds.get(objRel[0].toUpperCase());
				if(set == null){
					set = new HashSet<String>();
					evalSetValueChilds.put(objRel[0].toUpperCase(), set);
				}
				set.add(objRel[1].toUpperCase());
				
			}		
			return evalSetValueChilds;
		}
		return null;
	}
	
	public boolean isTlModeDate() {
		return getBooleanQueryParam("tlmodedate", false);
	}
	
	public boolean isStrictSchema() {
		return getBooleanQueryParam("sschema", false);
	}
		
}
