/*
 * Holds the parsed parts of one REST call: resource type, path, query and header parameters,
 * session, HTTP method, format and URL. At construction it derives flags from the _ulcr, _usc,
 * _rlrq and _rlid query parameters. Accessors expose these parts, and getApiKey, isApiCall and
 * isEnableSession derive further values from the parameters. Client address, host and process user
 * are set separately after construction.
 */
package com.ibm.tivoli.maximo.rest;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class ResourceRequest implements Serializable, RestConstants
{
	private List<String> resourcePath;
	private Map<String, String[]> queryParams;
	private HttpHeaders headerParams;
	private String resourceType;
	private RESTSession session;
	private String httpMethod;
	/**
	 * The constructor always overwrites this with its argument, even a null one.
	 */
	private String format = "default";
	private boolean useLocationForCreate = false;
	private String reqURL =null;
	private boolean releaseResourceRequest = false;
	private boolean useSessionForCollection = false;
	private String resourceLocatorId = null;
	private UserInfo processUserInfo=null;
	private String remoteAddr = null;
	private String remoteHost = null;
	
	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";
	public static final String HTTP_PUT = "PUT";
	public static final String HTTP_DELETE = "DELETE";

	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.rest");

	/**
	 * Construct a resource request
	 * @param resourceType  The type (plural) of the resource, applicaton                 
	 *                      component, business rule object structure
	 * @param resourcePath  the list of path elements, e.g. <resource name>/<id value>/<resource name>/<id value>...
	 * @param queryParams   query paramenters of URL
	 * @param headerParams  http header parameters of URL
	 * @param session       REST session
	 * @param httpMethod    the type of HTTP method
	 * @param format        the reponse format 
	 * @param reqURL        The request URL from client
	 */
	public ResourceRequest(String resourceType, List<String> resourcePath, Map<String, String[]> queryParams, HttpHeaders headerParams, RESTSession session, String httpMethod, String format, String reqURL) {
		this.resourceType = resourceType;
		this.queryParams = queryParams;
		this.resourcePath = resourcePath;
		this.headerParams = headerParams;
		this.session = session;
		this.httpMethod = httpMethod;
		this.format = format;
		
		// queryParams must not be null, because it is read here without a check. A flag changes
		// only when the parameter's first value is non-blank, and a parse failure is logged and
		// leaves the flag false.
		String[] asLR = queryParams.get("_ulcr");
		if (asLR != null && asLR[0] != null && asLR[0].trim().length()>0){
			try {
				useLocationForCreate = MXFormat.stringToBoolean(asLR[0]);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		String[] usc = queryParams.get("_usc");
		if (usc != null && usc[0] != null && usc[0].trim().length()>0){
			try {
				useSessionForCollection = MXFormat.stringToBoolean(usc[0]);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		// _rlid is stored as given, and may be blank.
		String[] srlid = queryParams.get("_rlid");
		if (srlid != null){
			try {
				resourceLocatorId = srlid[0];
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		String[] srlrq = queryParams.get("_rlrq");
		if (srlrq != null && srlrq[0] != null && srlrq[0].trim().length()>0){
			try {
				releaseResourceRequest = MXFormat.stringToBoolean(srlrq[0]);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		this.reqURL = reqURL;
	}
	
	/**
	 * Flags are recomputed from the same query map, and the map and session are shared with the
	 * source. Client address, host and process user info are not carried over.
	 */
	public ResourceRequest(ResourceRequest req){
		this(req.getResourceType(),req.getResourcePath(),req.getQueryParams(),req.getHeaderParams(),
				req.getSession(),req.getHttpMethod(),req.getFormat(),req.getRequestURL());
	}

	public boolean isReleaseResourceRequest() {
		return releaseResourceRequest;
	}
	
	
	public boolean isUseSessionForCollection() {
		return useSessionForCollection;
	}

	public String getResourceLocatorId() {
		return resourceLocatorId;
	}

	public String getRequestURL(){
		return reqURL;
	}
	
	public String getResourceType() {
		return this.resourceType;
	}

	public String getFormat() {
		return this.format;
	}
	
	public boolean isUseLocationForCreate(){
		return useLocationForCreate;
	}

	public List<String> getResourcePath() {
		// Returns a read-only view, so callers cannot edit the path through it; a null path stays
		// null.
		return resourcePath == null ? null : Collections.unmodifiableList(resourcePath);
	}

	public Map<String, String[]> getQueryParams() {
		return queryParams;
	}

	public HttpHeaders getHeaderParams() {
		return headerParams;
	}

	public RESTSession getSession() {
		return session;
	}

	public String getHttpMethod() {

		return httpMethod;

	}

	public boolean isPOST() {

		// The method name is compared case-insensitively, so "post" matches as well.
		return HTTP_POST.equalsIgnoreCase(httpMethod);

	}

	public boolean isPUT() {

		return HTTP_PUT.equalsIgnoreCase(httpMethod);

	}
	
	public boolean isDELETE(){
		return HTTP_DELETE.equalsIgnoreCase(httpMethod);
	}
	
	public boolean isGET() {
		return HTTP_GET.equalsIgnoreCase(httpMethod);
	}
	
	public void setClientAddr(String remoteAddr){
		this.remoteAddr = remoteAddr;
	}

	public String getClientAddr(){
		return this.remoteAddr;
	}

	public void setClientHost(String remoteHost){
		this.remoteHost = remoteHost;
	}
	
	public String getClientHost(){
		return this.remoteHost;
	}

	public MXSession getMXSession(){
		// Returns null when no REST session is attached.
		return getSession() == null ? null : getSession().getMXSession();
	}

	public String getApiKey(){
        // The "apikey" query parameter takes priority. Only when it is absent or empty is the
        // first "apikey" header used, and getHeaderParams must not be null at that point.
        String apiKey = getQueryParam("apikey");
        //Fetch header values
        if(apiKey == null || apiKey.isEmpty()){
            List apiKeyL = getHeaderParams().getHeader("apikey");
            if(apiKeyL != null && apiKeyL.size() > 0){
                apiKey = (String) apiKeyL.get(0);
            }
        }
        
        // An empty key is normalized to null, so isApiCall is false for it.
        return apiKey == null || apiKey.isEmpty() ? null : apiKey; 
	}
	
	public String getQueryParam(String param){
		// Only the first value of a repeated parameter is returned.
		if(getQueryParams() == null)
			return null;
		
		String[] paramValue = getQueryParams().get(param);
		if(paramValue != null)
			return paramValue[0];
		
		return null;
	}
	
	public boolean isApiCall(){
	    return getApiKey() != null;
	}
	
	public boolean isEnableSession() {
	    String enableSession = getQueryParam("enablesession");
	    // Only the exact value "1" enables the session; "true" does not.
	    return "1".equals(enableSession);
	}
	
	public void setProcessUserInfo(UserInfo userInfo){
		this.processUserInfo = userInfo;
	}
	
	public UserInfo getProcessUserInfo(){
		return this.processUserInfo;
	}
}
