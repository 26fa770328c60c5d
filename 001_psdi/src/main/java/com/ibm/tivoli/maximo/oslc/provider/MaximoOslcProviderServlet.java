/*
 * Serves the REST API over HTTP. Each verb method sets up a per-request integration context and an
 * optional correlator, then binds or creates an HTTP session wrapped in an OslcRequest. It
 * authenticates the caller, splits the path after the API context into tokens, and dispatches to a
 * route handler class chosen by the first token and the HTTP method. POST and PUT go through
 * processPostPut unless the body is form-encoded (sent to doGet) or the method is overridden to
 * DELETE (sent to doDelete). Replies leave through sendResponse for byte arrays or streamResponse
 * for streams, and each entry point ends in a finally block that runs cleanup and may invalidate a
 * session.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.reqlog.RequestLoggerFactory;
import com.ibm.tivoli.maximo.rest.RESTUtil;
import com.ibm.tivoli.oslc.util.timedresource.TimedResourceCacheFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.util.MXUnknownObjectException;
import psdi.util.logging.MXCorrelator;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.websession.WebAppEnv;

/**
 * Servlet instance fields are set once in init and then shared by all request threads; per-request
 * state is kept in the current IntegrationContext and the OslcRequest instead.
 */
public class MaximoOslcProviderServlet extends HttpServlet {

    private static MXLogger logger = MXLoggerFactory.getLogger("maximo.oslc");
    /**
     * Taken from the char_encoding init parameter; when null, requests keep the container's
     * default encoding.
     */
    private String requestEncoding = null;
    /**
     * Copied into each newly created integration context, but only when it is non-blank.
     */
    private String publicURIProp = null;
    /**
     * Chosen once in init, used by authenticateRequest and handed to every route handler, so one
     * instance serves concurrent requests.
     */
    private MaximoAuthenticator maxAuthenticator;
    /**
     * Class name probed by isRunningInWebLogic; if it loads, the LTPA token steps are skipped.
     */
    private static final String WEBLOGIC_CLASS = "weblogic.security.services.Authentication";

    /**
     * Reads the two init parameters, picks the authenticator and sets the life span of the "oslc"
     * timed resource cache. Any exception is wrapped in a ServletException, so a failure here
     * stops the servlet from starting.
     */
    public void init(ServletConfig sc) throws ServletException {
        try {
            super.init(sc);
            requestEncoding = getInitParameter("char_encoding");
            publicURIProp = getInitParameter("publicuriprop");
            maxAuthenticator = getAuthenticator();
            TimedResourceCacheFactory.getCache("oslc").setLifeSpan(OslcUtils.getLifeSpanForTimedCache());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Returns the first segment of the servlet path, with any leading slash dropped. For example,
     * "/oslc" or "/oslc/x" gives "oslc", and an empty servlet path gives "".
     */
    private String getApiContext(HttpServletRequest request){
        String servletPath = request.getServletPath();
        if (servletPath.startsWith("/")) {
            servletPath = servletPath.substring(1);
        }
        // the first path segment is the API context
        return servletPath.split("/")[0];
    }
    
    /**
     * The check is a case-insensitive substring test, so "Multipart/Form-Data; boundary=b" matches
     * and a null content type gives false.
     */
    private boolean isMultiPart(String mimeTypeValue) {
    		return (mimeTypeValue!=null && mimeTypeValue.toLowerCase().indexOf("multipart/form-data")>-1);
    }

    /**
     * Parses the body with MPFormData and returns its parts keyed by part name. A parse failure
     * propagates as MXException to doPost.
     */
    protected Map<String, MPPartInfo> handleMultiPartRequest(
			HttpServletRequest request, HttpServletResponse resp) throws MXException {
		MPFormData mp = new MPFormData(request);
        Map<String, MPPartInfo> map = mp.getParts();
        Set<Map.Entry<String, MPPartInfo>> set = map.entrySet();
        int i = 0;
        for (Map.Entry<String, MPPartInfo> entry : set) {
                String key = entry.getKey();
                String contentType = entry.getValue().getContentType();
                byte[] data = entry.getValue().getData();
                i++;
        }
        return map;
    }

	/**
	 * The "yncuserinput" header carries one or more id:value entries separated by ';'. For
	 * example, "q1:1;q2:0" posts two inputs. The split happens only when ';' appears after
	 * position 0, so ";q1:1" is posted as one entry with id ";q1".
	 */
	private void processYNCUserInput(OslcRequest request) throws NumberFormatException, RemoteException {
        String userInputVal = request.getHeader("yncuserinput");
        if (userInputVal != null && !userInputVal.isEmpty()) {
            if (userInputVal.indexOf(';')>0) {
                String[] userInputs = userInputVal.split(";");
                for (String userInput:userInputs) {
                    setYNCInputToMXServer(request, userInput);
                }
            }
            else {
                setYNCInputToMXServer(request, userInputVal);
            }
        }
	}

	/**
	 * Posts a user input given as id:value to the server.
	 */
	private void setYNCInputToMXServer(OslcRequest request, String userInput) throws NumberFormatException, RemoteException {
		// Entries without a ':' after the first character are skipped silently; only the first two
		// parts of the split are used, so "a:1:2" posts value 1 for id "a".
		if (userInput.indexOf(':')>0) {
		    String[] userInputIdVal = userInput.split(":");
		    // The value is first looked up as a named option; when that gives null it must parse
		    // as an integer. For example, "q1:7" posts 7, and a non-numeric unknown value throws
		    // NumberFormatException to the caller.
		    Integer optionValue = OslcUtils.getYNCOptionValue(userInputIdVal[1]);
		    if (optionValue==null) {
		    	optionValue = Integer.parseInt(userInputIdVal[1]);
		    }
		    // The input is posted for the user bound to this request, so it must run after
		    // authentication.
		    MXServer.getMXServer().postUserInput(userInputIdVal[0], optionValue, request.getUserInfo());
		}
	}

	/**
	 * Answers OPTIONS with the CORS headers only when mxe.oslc.aclalloworigin is set; otherwise
	 * the servlet's default OPTIONS reply is used.
	 */
	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String aclalloworigin = MicUtil.getProperty("mxe.oslc.aclalloworigin");
		if (aclalloworigin != null) {
			OslcUtils.setCORSHeaders(request, response);
		} else {
			super.doOptions(request, response);
		}
		return;
	}

    public void doPost(HttpServletRequest request,
            HttpServletResponse resp) throws ServletException, IOException {   
        // The encoding must be set before any parameter or body is read, or the servlet container
        // ignores it.
        setRequestEncoding(request);

        String mimeTypeValue = request.getContentType();        
        Map<String, MPPartInfo> mpmap = null;
        // The multipart body is parsed before dispatch. If parsing throws, the trace is printed
        // and mpmap stays null, so processPostPut takes the non-multipart path.
        if (isMultiPart(mimeTypeValue)) {
        	try {
				mpmap = handleMultiPartRequest(request, resp);
			} catch (MXException e) {		
				e.printStackTrace();
			}
        }
        
        // Only the first comma-separated media type is checked, and only its part before ';'. For
        // example, "application/x-www-form-urlencoded; charset=UTF-8" is served by doGet, which
        // reads its fields as parameters.
        if (mimeTypeValue != null){
            	StringTokenizer strtk = new StringTokenizer(mimeTypeValue,",");
            	String mimeToken = strtk.nextToken();
            	StringTokenizer strtk2 = new StringTokenizer(mimeToken,";");
            	if (strtk2.nextToken().equalsIgnoreCase("application/x-www-form-urlencoded")){
            		doGet(request, resp);
            		return;
            	}            	
        }
        
        // A POST or PUT carrying "x-method-override: DELETE" (in any case) is handled as a delete;
        // any other override value is ignored.
        String httpMethod = request.getHeader("x-method-override");
        if (httpMethod!=null && httpMethod.equalsIgnoreCase("DELETE")) {
            doDelete(request, resp);
            return;
        }
        processPostPut(request, resp, mpmap);
    } 
    
    /**
     * PUT is handled exactly like POST, so it uses the POST route lookup in processPostPut.
     */
    public void doPut(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        doPost(request, resp);
    }
    
	/**
	 * Creates the thread's integration context only when none exists and returns true in that
	 * case, so cleanup destroys only a context this request created. A nested call that finds an
	 * existing context returns false and leaves its properties untouched.
	 */
	private boolean initIntegrationContext() {
		if (IntegrationContext.getCurrentContext() == null) {
			IntegrationContext.createCurrentContext();
			if (publicURIProp!=null && publicURIProp.trim().length() > 0) {
				IntegrationContext.getCurrentContext().setProperty("publicuriprop", publicURIProp);
			}
            IntegrationContext.getCurrentContext().setProperty("API", 1);
            try {
                // The "track" property is set explicitly, to 1 or null, so a context never keeps
                // an earlier value; trackSuccessRequest logs nothing while it is null. If the
                // property read throws, the exception is swallowed and track is left unset.
                boolean track = MicUtil.getBooleanProperty("mxe.int.trackrestrequests", false);
                if (track) {
                	IntegrationContext.getCurrentContext().setProperty("track", 1);            	
                } else {
                	IntegrationContext.getCurrentContext().setProperty("track", null);
                }
            }
            catch (MXApplicationException e) {
            }
			return true;
		}
		return false;
	}

	/**
	 * Starts correlation only when mxe.logging.CorrelationEnabled is exactly "1". A null return
	 * makes every later correlator step in this class a no-op.
	 */
	private MXCorrelator initCorrelation() {
	   boolean enableCorrelator = ("1".equals(RESTUtil.getProperty("mxe.logging.CorrelationEnabled")));
	   if (enableCorrelator) {
		   return MXCorrelator.startCorrelation("MXOSLC");
	   }
	   return null;
	}
	    
    /**
     * Deletes one record: either a resource under the built-in "os" provider, or whatever the
     * DELETE route registered for the first path token does.
     */
    public void doDelete(HttpServletRequest request,
            HttpServletResponse resp) throws ServletException, IOException{
        UserInfo userInfo = null;
        OslcRequest oslcRequest = null;
    	boolean created = false;
    	try {
    		// Runs first so that the finally block knows whether this request owns the integration
    		// context, even if a later step throws.
    		created = initIntegrationContext();
            setRequestEncoding(request);
            
            MXCorrelator correlator = initCorrelation();
            String requestURI = request.getRequestURI();
            
            // The session is bound before authentication because the authenticator reads the user
            // from the session state held by the OslcRequest.
            oslcRequest = initHttpSession(request);
            oslcRequest.setHttpServletResponse(resp);
            // Strips the web application context path. For example, "/maximo/oslc/os/mxasset/12"
            // with context "/maximo" becomes "/oslc/os/mxasset/12".
            String resourceReq = requestURI;
            String contextPath = request.getContextPath();
            if (contextPath != null && !contextPath.equals("")) {
                resourceReq = requestURI.substring(contextPath.length());
            }           
            IntegrationContext.getCurrentContext().setProperty("resourcerequest", resourceReq);
            logRequest(request, resourceReq);
            MXSession mxSession = authenticateRequest(oslcRequest);
            // The CSRF token is checked only for sessions that enabled CSRF, and only after
            // authentication succeeded.
            if (oslcRequest.isCsrfSession() && oslcRequest.verifyCsrfToken() == false) {
            	throw new MXApplicationException("oslc", "invalidcsrftoken");
            }
            
            processYNCUserInput(oslcRequest);
            
            userInfo = mxSession == null ? oslcRequest.getUserInfo() : mxSession.getUserInfo();
            
            String OSLC_CONTEXT = getApiContext(request);   
            // Continuing the example, "/oslc/os/mxasset/12" with context "oslc" becomes
            // "os/mxasset/12".
            resourceReq = trimResourceRequest(resourceReq, OSLC_CONTEXT);
            IntegrationContext.getCurrentContext().setProperty("oslcctx", OSLC_CONTEXT);
            
            // The tokenizer skips empty segments, so "os//mxasset" yields the same tokens as
            // "os/mxasset". An empty path makes nextToken throw, which the Throwable handler
            // reports as an error.
            StringTokenizer strtk = new StringTokenizer(resourceReq,"/");
            List<String> resPath = new ArrayList<String>();
            oslcRequest.setResourcePath(resPath);
            String provider = strtk.nextToken().toLowerCase();
            resPath.add(provider);
            
            // Obtains the output stream early; under the servlet API, getWriter can no longer be
            // used on this response afterwards.
            resp.getOutputStream();
            
            long ts1 = System.currentTimeMillis();
            // Path layout is os/<structure>/<id>/<more...>; the id and any trailing segments are
            // optional and are collected in order.
            if (provider.equalsIgnoreCase("os")) {
                String osName = strtk.nextToken();
                resPath.add(osName);
                String id = null;
                if (strtk.hasMoreTokens()){
                    id = strtk.nextToken();
                    resPath.add(id);
                    while(strtk.hasMoreTokens()){
                        resPath.add(strtk.nextToken());      
                    }
                }
                
                // Object structure names are looked up in upper case, so "mxasset" and "MXASSET"
                // resolve alike; an unknown name raises unknownobject.
                MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase()); 
                
                if (mosInfo == null){
                	String[] params = {osName.toUpperCase()};
                	throw new MXUnknownObjectException("system", "unknownobject", params);                	
                }
                String useWith = MXServer.getMXServer().getMaximoDD().getTranslator()
                .toInternalString("INTUSEWITH", mosInfo.getUseWithApp());
                
                boolean allowIntOSAsRes = OslcResourceCache.getInstance().isAllowIntegrationOSAsResource();
                // A structure is usable if its translated use-with value is OSLC, or INTEGRATION
                // when integration structures are allowed as resources. For example, INTEGRATION
                // with the flag off raises mosusewith.
                if (!useWith.equalsIgnoreCase("OSLC") && (!allowIntOSAsRes || (allowIntOSAsRes && !useWith.equalsIgnoreCase("INTEGRATION")))){
                	String params[] = {useWith};
                    throw new MXApplicationException("iface", "mosusewith", params);
                }
                
                LocalURIResolver res = new LocalURIResolver();
                // The path after the "os" token is resolved to a record. A collection is rejected,
                // since only a single record can be deleted this way.
                LocalURIResolver.ResolvedResource resolvedResource = res.resolvePath(osName, resPath.subList(1, resPath.size()), oslcRequest);
                if (resolvedResource.isCollection()) {
                	throw new MXApplicationException("oslc", "opdelnotallowed");
                }
                MboRemote mbo = resolvedResource.getMbo();
                
                if (mosInfo != null){
                    // License keys come from the structure's primary detail; a failed check raises
                    // notlicense.
                    Set<String> licenseKeys = mosInfo.getPrimaryMosDetailInfo().getLicenseKeys();
                    boolean licenseCheck = MicUtil.checkLicense(licenseKeys);
                    if (licenseCheck == false){
                    	throw new MXApplicationException("oslc", "notlicense");
                    }
                }
                
                // For an attachment, the record is deleted first; the stored document is removed only
                // once the set is saved. The storage class is loaded by name from the attachment-store setting.
                mbo.delete();
                AttachmentStorage docStore = null;
                if (resolvedResource.isAttachment()) {
                    String attachmentStore = OslcUtils.getAttachmentStore();
                    try {
                        // The storage class is instantiated by name with its no-arg constructor.
                        // Any loading or construction failure raises errorcreatingdocstore before
                        // the set is saved.
                        docStore = (AttachmentStorage) (Class.forName(attachmentStore).newInstance());
                    } catch (IllegalAccessException | InstantiationException
							| ClassNotFoundException e) {
                    	throw new MXApplicationException("oslc", "errorcreatingdocstore");
					}
                }
                // Edit mode defers the save: the set is saved, and the stored document removed,
                // only outside edit mode or when the edit session is submitting. Otherwise the
                // delete stays unsaved in the set.
                boolean editMode = false;
                boolean editModeSubmit = false;
                if (oslcRequest != null && oslcRequest.isEditMode()) {
                	editMode = true;
                	if (oslcRequest.isSubmitSession()) {
                		editModeSubmit = true;
                	}              	
                }
                
				if (!editMode || (editMode && editModeSubmit)) {
					mbo.getThisMboSet().save();
					if (docStore != null) {
						// Runs only after save returns, so a save failure leaves the stored
						// document in place.
						docStore.deleteAttachment(mbo);
					}
                }
                sendResponse(request, resp, null, null, null, HttpServletResponse.SC_NO_CONTENT); //respond with 204 
            } else {

                // The path is rebuilt with split, which keeps the provider as the first element
                // and keeps inner empty segments. For example, "a//b" gives ["a", "", "b"].
                resPath = new ArrayList<String>();
                String[] pathTs = resourceReq.split("/");
                for (String s : pathTs) {
                    resPath.add(s);
                }
                oslcRequest.setResourcePath(resPath);
                // Routes are keyed by provider and method; a provider with no DELETE route raises
                // invaliduricontext.
                RouteInfo routeInfo = OslcRouteCache.getInstance().getRouteInfo(provider, "DELETE");
                if (routeInfo == null) {
                	String[] params = {provider};
                	throw new MXApplicationException("oslc", "invaliduricontext", params);
                }
                OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider, resourceReq, resPath, null, oslcRequest, correlator, request);

                // A handler that returns a stream is streamed; otherwise its byte data, which may
                // be null, is sent.
                if (oslcResp.getResourceStream() != null) {
                    streamResponse(request, resp, oslcResp.getResourceStream(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode(), oslcResp.getFileToDelete());
                } else {
                    sendResponse(request, resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
                }
            }
            // ts2 - ts1 covers route handling plus writing the response.
            long ts2 = System.currentTimeMillis();
				logger.debug("before invoking request handler");
            addCorrelationLogs(correlator, request, null);
            if (correlator != null) 
               correlator.addCorrelationData("InvokeAndSerTime", Long.toString(ts2 - ts1));

        }catch (Throwable t) {   
        	// Every failure, including Errors, becomes an error response through OslcErrorHandler,
        	// using the request's user when one was bound.
        	new OslcErrorHandler(oslcRequest!=null? oslcRequest.getUserInfo():null).handleError(t, request, resp);
        } 
        finally {
        	cleanup(created);
        	// For API calls without session reuse, a session created by this request is
        	// invalidated. Unlike doGet, an existing session is not unbound here.
        	if (oslcRequest != null && oslcRequest.isApiCall() && !oslcRequest.isEnableSession()){
        		if (oslcRequest.isNewSession()) {
        			oslcRequest.invalidateSession();
        		}
        	}
        }
    }

    /**
     * Reads the whole stream into memory, so the entire body is held as one array.
     */
    private byte[] readBinaryData(InputStream input) throws IOException {
    	return XMLUtils.readBinaryData(input);
    }

    /**
     * Has no effect once parameters or the body have been read, so callers invoke it at the top of
     * each verb method.
     */
    protected void setRequestEncoding(HttpServletRequest request) throws UnsupportedEncodingException {
        if (requestEncoding != null)
            request.setCharacterEncoding(requestEncoding);
    }

    /**
     * Removes a leading "/<ctx>/" and one trailing slash. For example, "/oslc/os/x/" with "oslc"
     * gives "os/x".
     */
    private String trimResourceRequest(String resourceReq, String OSLC_CONTEXT) {
        if (resourceReq.startsWith("/"+OSLC_CONTEXT)) {
            resourceReq = resourceReq.substring(("/"+OSLC_CONTEXT+"/").length());
        }
        if (resourceReq.endsWith("/")) {
            resourceReq = resourceReq.substring(0, resourceReq.length() - 1);
        }
        return resourceReq;
    }

    /**
     * Applies only with application server security and not when the probed class is present. The
     * "api" and "monitor" contexts are skipped, and lookup or invalidation failures are logged as
     * warnings rather than thrown.
     */
    private void invalidateLtpaToken(HttpServletRequest request) {
		if (WebAppEnv.useAppServerSecurity() && !isRunningInWebLogic()) {
			String ctxpath = getApiContext(request);
        	if ("api".equalsIgnoreCase(ctxpath) || "monitor".equalsIgnoreCase(ctxpath)) {
        		return;
        	}
			try {
				SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
				secServ.invalidateLtpaToken(request);
			} catch (RemoteException | MXException e) {
				OslcUtils.getLogger().warn("Exception while updating LTPA Token", e);
			}
		}
	}
	
	/**
	 * Unlike invalidateLtpaToken, only the "api" context is skipped here, and failures propagate.
	 * A bad token therefore fails session setup in initHttpSession.
	 */
	private void validateLtpaToken(HttpServletRequest request)
			throws RemoteException, MXException {
		if (WebAppEnv.useAppServerSecurity() && !isRunningInWebLogic()) {
			String ctxpath = getApiContext(request);
			if ("api".equalsIgnoreCase(ctxpath)) {
				return;
			}
			SecurityService secServ = (SecurityService) MXServer.getMXServer()
					.lookup("SECURITY");
			secServ.validateLtpaToken(request);
		}
	}
	
	/**
	 * Probes on every call by loading and initialising the class through this servlet's class
	 * loader; only ClassNotFoundException counts as absent.
	 */
	private boolean isRunningInWebLogic() {
		boolean inWebLogic = false;
		ClassLoader currentClassLoader = this.getClass().getClassLoader();
		try {
			Class.forName(WEBLOGIC_CLASS, true, currentClassLoader);
			inWebLogic = true;
		} catch (ClassNotFoundException e) {
			inWebLogic = false;
		}
		if (OslcUtils.getLogger().isDebugEnabled()) {
			OslcUtils.getLogger().debug("*** isRunningInWebLogic? " + inWebLogic);
		}
		return inWebLogic;
	}

	/**
	 * Serves reads. A few fixed prefixes are routed without calling authenticateRequest, the bare
	 * API context returns a system resource, and every other path is dispatched to the GET route
	 * for its first token.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException{
        UserInfo userInfo = null;
        OslcRequest oslcRequest = null;
    	boolean created = false;
    	try {
            created = initIntegrationContext();
            setRequestEncoding(request);
            MXCorrelator correlator = initCorrelation();
            String requestURI = request.getRequestURI();
            oslcRequest = initHttpSession(request);
            oslcRequest.setHttpServletResponse(resp);
            String resourceReq = requestURI;
            String contextPath = request.getContextPath();
            if (contextPath != null && !contextPath.equals("")) {
                resourceReq = requestURI.substring(contextPath.length());
            }
            List<String> resPath;
            String provider;
            long ts1, ts2, ts3;
            IntegrationContext.getCurrentContext().setProperty("resourcerequest", resourceReq);
            logRequest(request, resourceReq);

            String OSLC_CONTEXT = getApiContext(request);
            IntegrationContext.getCurrentContext().setProperty("oslcctx", OSLC_CONTEXT);
            // These paths are matched as prefixes right after the context and are routed before
            // authenticateRequest is called. The graphite prefix needs its trailing slash, so
            // "/oslc/graphite" alone falls through to the authenticated path.
            if (resourceReq.indexOf("/"+OSLC_CONTEXT+"/bamessages") == 0 ||
                resourceReq.indexOf("/"+OSLC_CONTEXT+"/bauitext") == 0 ||
                resourceReq.indexOf("/"+OSLC_CONTEXT+"/pwdrules") == 0 || 
                resourceReq.indexOf("/"+OSLC_CONTEXT+"/graphite/") == 0) {

                resourceReq = trimResourceRequest(resourceReq, OSLC_CONTEXT);
                String[] pathTokens = resourceReq.split("/");
                // Arrays.asList gives a fixed-size list backed by the array, so handlers can
                // replace tokens but cannot add or remove them.
                resPath = Arrays.asList(pathTokens);
                oslcRequest.setResourcePath(resPath);
                provider = resPath.get(0).toLowerCase();
                resp.getOutputStream();
                ts1 = System.currentTimeMillis();
                RouteInfo routeInfo = OslcRouteCache.getInstance().getRouteInfo(provider, "GET");
                if (routeInfo != null) {
                	OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider, resourceReq, resPath, null, oslcRequest, correlator, request);
                    // On these paths only the handler's byte data is sent; a resource stream, if
                    // any, is not used.
                    sendResponse(request, resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
                }
                else {
                	String [] params = {provider};
                	throw new MXApplicationException("oslc", "invaliduricontext", params);        	 
                }
                ts2 = System.currentTimeMillis();
                if (correlator != null)
                	correlator.addCorrelationData("InvokeAndSerTime", Long.toString(ts2 - ts1));
                // The early return skips addCorrelationLogs, but the finally block still runs
                // cleanup.
                return;
            }
            
            MXSession mxSession = authenticateRequest(oslcRequest);
            userInfo = mxSession == null ? oslcRequest.getUserInfo() : mxSession.getUserInfo();         
            
            // A request for the context root itself, with or without a trailing slash, returns the
            // system resource. Only the oslcjson response format is accepted; any other raises
            // notacceptable, listing the supported MIME types.
            if (resourceReq.endsWith("/"+OSLC_CONTEXT) || resourceReq.endsWith("/"+OSLC_CONTEXT+"/")){
                byte[] resourceRep = null;
                Map<String,String> headers = new HashMap<String, String>();
                if (oslcRequest.getResponseFormat().equals("oslcjson")) {
                    headers.put("Content-Type", "application/json");
                	JSONSystemResourceGenerator sysGen = new JSONSystemResourceGenerator(oslcRequest);
                    resourceRep = sysGen.generateResource();        
                }
                else {
               		String[] params = {OslcMIMECache.getSupportedResponseMimeTypes()};
                	throw new MXApplicationException("rest", "notacceptable", params);
                }
                sendResponse(request, resp, resourceRep, headers, null, HttpServletResponse.SC_OK);
                return;
            }

            resourceReq = trimResourceRequest(resourceReq, OSLC_CONTEXT);
            String[] pathTokens = resourceReq.split("/");
            resPath = Arrays.asList(pathTokens);
            oslcRequest.setResourcePath(resPath);
            provider = resPath.get(0).toLowerCase();
            resp.getOutputStream();
            ts1 = System.currentTimeMillis();
            RouteInfo routeInfo = OslcRouteCache.getInstance().getRouteInfo(provider, "GET");
            if (routeInfo == null) {
            	String [] params = {provider};
            	throw new MXApplicationException("oslc", "invaliduricontext", params);        	 
            }
            OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider, resourceReq, resPath, null, oslcRequest, correlator, request);
            
            if (oslcResp.getResourceStream() != null) {
                streamResponse(request, resp, oslcResp.getResourceStream(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode(), oslcResp.getFileToDelete());
            } else {
                sendResponse(request, resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
            }
            ts2 = System.currentTimeMillis();
            // ts2 is taken after the response is written and ts3 after the correlation data is
            // added, so the two values below split handling time from that final step.
            if (logger.isDebugEnabled()) {
            	logger.debug("before invoking request handler");
            }
            addCorrelationLogs(correlator, request, null);
            ts3 = System.currentTimeMillis();
            if (correlator != null) {
              correlator.addCorrelationData("InvokeAndSerTime", Long.toString(ts2 - ts1));
              correlator.addCorrelationData("SendResponseTime", Long.toString(ts3 - ts2));
            }
        }catch (Throwable t) {       
        	new OslcErrorHandler(oslcRequest!=null? oslcRequest.getUserInfo():null).handleError(t, request, resp);
        } finally {
        	cleanup(created);
        	// For API calls without session reuse, a session created by this request is
        	// invalidated, and an existing one only has its REST session unbound. Either way,
        	// login state is not carried to the next call.
        	if (oslcRequest != null && oslcRequest.isApiCall() && !oslcRequest.isEnableSession()){
    			if (oslcRequest.isNewSession()) {
    				oslcRequest.invalidateSession();
    			}else{
    				oslcRequest.unbindRESTSession();
    			}
    		}
        }
    }
    
    /**
     * Tears down the state bound to the current execution: correlation, the tenant context when
     * multitenancy is on, the integration context only when this request created it, and the
     * logger context. Each verb method calls it from finally, so it runs on success and on
     * failure.
     */
    protected void cleanup(boolean intCtxCreated) {
    	MXCorrelator.endCorrelation();
    	   if (MXServer.isMTEnabled()) {
               MXServer.clearTenantContext();
           }
           if (intCtxCreated) {
               IntegrationContext.destroyCurrentContext();
           }
           MaxLoggerContext.destroyCurrentContext();
	}

    private void logRequest(HttpServletRequest request, String resourceReq) {
        // Nothing is logged unless debug is enabled. The whole query string is replaced when it
        // contains a password or API key parameter.
        if (logger.isDebugEnabled()) {
            logger.debug("ClientIP: "+request.getRemoteAddr()); 
            logger.debug("method: "+ request.getMethod());
            logger.debug("resourceReq: "+ resourceReq);
            logger.debug("Content-Type: "+ request.getContentType());
            logger.debug("RequestURI:" + request.getRequestURI());
            String queryString = request.getQueryString();
            // keep credentials out of the log
            if (queryString != null && (queryString.contains("_lpwd=") || queryString.contains("apikey="))) {
                queryString = "<hidden>";
            }
            logger.debug("==> RequestParams: " + queryString);
            logger.debug("created request form client:"+request.getRemoteAddr());
        }
    }
    
    /**
     * Writes a request-log entry only when tracking is on for this context. It is called only from
     * sendResponse, so streamed responses are never tracked.
     */
    private void trackSuccessRequest(HttpServletRequest request, HttpServletResponse response, byte[] resourceBytes, Map<String,String> headers, Map<String,String> cookies, int status) {
    	if (IntegrationContext.getCurrentContext().getProperty("track") == null) return;
    	
    	boolean binaryReq = false;
    	// The stored request body is omitted for binary requests; it exists only when handleRoute
    	// saved it under "reqdata" because message storing is enabled.
    	if (IntegrationContext.getCurrentContext().getProperty("binaryreq") != null) {
    		binaryReq = true;
    	}
    	String resReq = IntegrationContext.getCurrentContext().getStringProperty("resourcerequest");
    	UserInfo userInfo = (UserInfo)IntegrationContext.getCurrentContext().getProperty("apiuserinfo");
    	long respSize = 0;
    	// getContentLength returns -1 when the length is unknown, and a null body is logged with
    	// size 0.
    	long reqSize = request.getContentLength();
    	if (resourceBytes != null) {
    		respSize = resourceBytes.length;
    	}
        try {
        	RequestLoggerFactory.getRequestLogger().logRequest(userInfo, "REST", null, MXServer.getMXServer().getDate(), resReq, request.getMethod(), reqSize, respSize, null, null, status,
        		binaryReq?null:(byte[])IntegrationContext.getCurrentContext().getProperty("reqdata"));
        } catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Controlled by mxe.int.storerestmsg, which defaults to false.
     */
    private boolean isStoreMessages() throws MXApplicationException {
    	return MicUtil.getBooleanProperty("mxe.int.storerestmsg", false);
    }

    /**
     * Records request details on the correlator; it does nothing when correlation is off.
     */
    private void addCorrelationLogs(MXCorrelator correlator, HttpServletRequest request, byte[] resourceBytes) {
        if (correlator != null) {
        	correlator.addCorrelationData("RequestURI", request.getRequestURI());
            String rParam = request.getQueryString();
            // Query strings carrying a password or API key are left out entirely, as are blank
            // ones.
            if (rParam != null && rParam.trim().length() != 0 && !rParam.contains("_lpwd=") && !rParam.contains("apikey=")) {
                correlator.addCorrelationData("RequestParams", rParam);
            }
            String clientIP = request.getRemoteAddr();
            if (clientIP != null) {
                correlator.addCorrelationData("ClientIP", clientIP);
                // The caller-supplied end-user IP header is recorded only alongside a non-null
                // remote address.
                String endUserClientIP = request.getHeader("enduserclientip");
            	if (endUserClientIP != null) {
            		correlator.addCorrelationData("EndUserClientIP", endUserClientIP);
            	}
            }
            Integer clientPort = request.getRemotePort();
            if (clientPort != null) {
            	correlator.addCorrelationData("ClientPort", clientPort.toString());
            }
            if (resourceBytes != null) {
            	Integer rLength = resourceBytes.length;
            	correlator.addCorrelationData("RequestResourceSize", rLength.toString());
            }
            String endUserMetaData = request.getHeader("endusermetadata");
            if (endUserMetaData != null) {
            	correlator.addCorrelationData("EndUserMetaData", endUserMetaData);
            }
        }
    }
    
    /**
     * Writes a byte-array reply. The status is set first, then the pod name, cookies and CORS
     * headers, then the token headers and the caller's headers, and finally the body. The headers
     * map passed in is modified: Content-Type is removed and token headers are added.
     */
    protected void sendResponse(HttpServletRequest request, HttpServletResponse response, byte[] resourceBytes, Map<String,String> headers, Map<String,String> cookies, int status) throws IOException {   
        long ts1 = System.currentTimeMillis();
        MXCorrelator correlator = MXCorrelator.getCorrelator();
        response.setStatus(status);
        
        //add the pod name
        try {
            // The pod name header is on unless mxe.oslc.addpodnameheader is turned off. A
            // host-name lookup failure is logged and the response continues.
            if (MicUtil.getBooleanProperty("mxe.oslc.addpodnameheader", true)) {
                response.setHeader("podname", InetAddress.getLocalHost().getHostName().trim());
            }
        } catch (Exception e){
            OslcUtils.getLogger().error(e.getMessage(),e);
        }
        //set any cookies
        if (cookies != null) {
            Set<Map.Entry<String, String>> set = cookies.entrySet();
            for (Map.Entry<String, String> entry : set) { 
                response.addCookie(new Cookie(entry.getKey(), entry.getValue()));
            }
        }
        
        OslcUtils.setCORSHeaders(request, response);
        
        // A 401 reply never carries the CSRF or __mxtoken headers; for any other status, a missing
        // headers map is created so the tokens can be sent.
        if (IntegrationContext.getCurrentContext() != null && status != HttpServletResponse.SC_UNAUTHORIZED) {
        	String csrfToken = (String)IntegrationContext.getCurrentContext().getProperty("csrftoken");
        	if (csrfToken != null) {
        		if (headers == null) {
        			headers = new HashMap<String,String>();
        		}
        		headers.put("csrftoken", csrfToken);
        	}
        	String mxToken = (String)IntegrationContext.getCurrentContext().getProperty("__mxtoken");
        	if (mxToken != null) {
        		if (headers == null) {
        			headers = new HashMap<String,String>();
        		}
        		headers.put("__mxtoken", mxToken);
        	}
        }
        if (headers != null ) {
            if (resourceBytes != null) {
            	// With a body, Content-Type is taken out of the map and set through
            	// setContentType, so the loop below does not set it a second time. Without a body
            	// it stays in the map and goes out as a plain header.
            	String contentType = headers.remove("Content-Type");
        		String rdfXMLAsPOX = MicUtil.getProperty("mxe.oslc.rdfxmlaspox");
            	// When mxe.oslc.rdfxmlaspox is "1", an application/rdf+xml reply is labelled
            	// text/xml instead; the body is unchanged.
            	if("application/rdf+xml".equals(contentType) && rdfXMLAsPOX!=null && rdfXMLAsPOX.equals("1")) {
            		contentType="text/xml";
            	}
                if (contentType != null) {
                    response.setContentType(contentType);
                }
            } 
            Set<Map.Entry<String, String>> headerSet = headers.entrySet();
            for (Map.Entry<String, String> entry : headerSet) { 
                response.setHeader(entry.getKey(), entry.getValue());
            }
            // The verifyesig header is added only when a headers map exists, either supplied by
            // the caller or created above for a token.
            if (IntegrationContext.getCurrentContext() != null && 
            	"1".equals(IntegrationContext.getCurrentContext().getProperty("verifyesig"))) {
            	response.setHeader("verifyesig", "1");
            }
        }
        if (resourceBytes != null) {
            if (correlator != null) {
            	Integer rLength = resourceBytes.length;
            	if (logger.isDebugEnabled()) {
            		logger.debug("==> sendResponse(): setting resource response size: "+rLength);
            	}
            	correlator.addCorrelationData("ResponseResourceSize", rLength.toString());
            }
            // The exact byte count is declared before writing. A null body writes nothing and sets
            // no length.
            response.setContentLength(resourceBytes.length);
            ServletOutputStream out = response.getOutputStream();
            out.write(resourceBytes);
            out.flush();
        }
        long ts2 = System.currentTimeMillis();
        if (correlator != null) {
           correlator.addCorrelationData("SendResponseTime", Long.toString(ts2 - ts1));
        }
        // Tracking runs last, after the body is flushed, and receives the mutated headers map.
        trackSuccessRequest(request, response, resourceBytes, headers, cookies, status);
    }

    /**
     * Streams a reply using the same cookie, CORS, token and Content-Type steps as sendResponse.
     * It adds no pod name or verifyesig header, sets no content length and does no tracking. A
     * temporary file, when given, is removed after streaming.
     */
    protected void streamResponse(HttpServletRequest request, HttpServletResponse response, 
    							  InputStream resourceStream, Map<String,String> headers, 
    							  Map<String,String> cookies, int status, 
                                  File toDelete) throws IOException {
        long ts1 = System.currentTimeMillis();
        MXCorrelator correlator = MXCorrelator.getCorrelator();
        response.setStatus(status);
        if (cookies != null) {
            Set<Map.Entry<String, String>> set = cookies.entrySet();
            for (Map.Entry<String, String> entry : set) {
                response.addCookie(new Cookie(entry.getKey(), entry.getValue()));
            }
        }
        
        OslcUtils.setCORSHeaders(request, response);
        
        if (IntegrationContext.getCurrentContext() != null && status != HttpServletResponse.SC_UNAUTHORIZED) {
        	String csrfToken = (String)IntegrationContext.getCurrentContext().getProperty("csrftoken");
        	if (csrfToken != null) {
        		if (headers == null) {
        			headers = new HashMap<String,String>();
        		}
        		headers.put("csrftoken", csrfToken);
        	}
        	String mxToken = (String)IntegrationContext.getCurrentContext().getProperty("__mxtoken");
        	if (mxToken != null) {
        		if (headers == null) {
        			headers = new HashMap<String,String>();
        		}
        		headers.put("__mxtoken", mxToken);
        	}
        }
        if (headers != null ) {
            if (resourceStream != null) {
            	String contentType = headers.remove("Content-Type");
        		String rdfXMLAsPOX = MicUtil.getProperty("mxe.oslc.rdfxmlaspox");
                if("application/rdf+xml".equals(contentType) && rdfXMLAsPOX!=null && rdfXMLAsPOX.equals("1")) {
                	contentType="text/xml";
                }
                if (contentType != null) {
                    response.setContentType(contentType);
                }
            } 
            Set<Map.Entry<String, String>> headerSet = headers.entrySet();
            for (Map.Entry<String, String> entry : headerSet) { 
                response.setHeader(entry.getKey(), entry.getValue());
            }
        }
        if (resourceStream != null) {
            if (logger.isDebugEnabled()) {
            	logger.debug("==> sendResponse(): streaming response");
            }
            ServletOutputStream out = response.getOutputStream();
            streamBinaryData(resourceStream, out);
            out.flush();
            // Runs only after streaming returns. File.delete on the parent succeeds only when that
            // directory is then empty.
            if (toDelete != null && toDelete.isFile() == true) {
                toDelete.delete();
                toDelete.getParentFile().delete();
            }
        }
        long ts2 = System.currentTimeMillis();
        if (correlator != null) {
           correlator.addCorrelationData("SendResponseTime", Long.toString(ts2 - ts1));
        }
    }
    
    /**
     * Copies in 8192-byte chunks until read returns 0 or -1. The input is always closed; the
     * output is left open for the caller to flush.
     */
    public void streamBinaryData(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * Copies the requestsource and requestdate headers into the context, then delegates to the
     * configured authenticator. It returns the authenticator's MXSession, which may be null, so
     * callers fall back to the request's user info.
     */
    protected MXSession authenticateRequest(OslcRequest oslcRequest) throws MXException, RemoteException {
        if (oslcRequest.getHeader("requestsource") != null) {
        	IntegrationContext.getCurrentContext().setProperty("requestsource", oslcRequest.getHeader("requestsource"));
        	IntegrationContext.getCurrentContext().setProperty("requestdate", oslcRequest.getHeader("requestdate"));
        }
        MXSession mxSession = null;
        try {
        	mxSession = maxAuthenticator.authenticateRequest(oslcRequest);
        }
        catch (MXException e) {
            UserInfo userInfo = oslcRequest.getUserInfo();
            if (userInfo == null) {
            	oslcRequest.unbindRESTSession();
            	if (oslcRequest.isNewSession()) { //invalidate session only if newly created
            		oslcRequest.invalidateSession();
            	}
            }
     	   throw e;
        }

        UserInfo userInfo = oslcRequest.getUserInfo();
        
        // An authenticator that returns without binding a user still fails, with invaliduser.
        if (userInfo == null) {
        	oslcRequest.unbindRESTSession();
        	throw new MXSystemException("access","invaliduser");
        }
        // Public-URI and relative-URI choices stored in the session are copied into the context
        // for URI building later in the request.
        if (((OslcSession) oslcRequest.getRESTSession()).getPublicURI() != null) {
        	IntegrationContext.getCurrentContext().setProperty("publicuri", ((OslcSession) oslcRequest.getRESTSession()).getPublicURI());
        }
        if (((OslcSession) oslcRequest.getRESTSession()).isRelativeURI()) {
        	IntegrationContext.getCurrentContext().setProperty("relativeuri", "1");
        }
        // The LTPA token is invalidated only after authentication succeeded.
        invalidateLtpaToken(oslcRequest.getHttpServletRequest()); 
        return mxSession;
    }
    
    /**
     * Uses the class named by mxe.api.authenticator, which needs a no-arg constructor. An empty or
     * missing value, or a class that fails to load or construct, falls back to
     * MaximoAuthenticatorImpl, with the failure logged. A class of the wrong type throws
     * ClassCastException, which init turns into a ServletException.
     */
    protected MaximoAuthenticator getAuthenticator() {
		String authenticatorClass = MicUtil.getProperty("mxe.api.authenticator");
        try {
        	return (authenticatorClass != null && !authenticatorClass.isEmpty()) ? 
        			(MaximoAuthenticator)(Class.forName(authenticatorClass).newInstance()):
        				new MaximoAuthenticatorImpl();
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
        	OslcUtils.getLogger().error(e.getMessage(), e);
        	return new MaximoAuthenticatorImpl();
		}
	}

	/**
	 * Always gets or creates the HTTP session, then ensures it holds an OslcSession under
	 * "oslcsession". The lean, relativeuri and csrf query parameters are applied only when that
	 * OslcSession is first created; later, csrf=1 can still add a token if none exists. For
	 * example, "?lean=1" on the first call turns on lean JSON for the whole session.
	 */
	private OslcRequest initHttpSession(HttpServletRequest request) throws RemoteException, MXException {
        HttpSession session = request.getSession(true);
        String leanParam = request.getParameter("lean");
        String relativeURI = request.getParameter("relativeuri");
        String enableCsrf = request.getParameter("csrf");

        // A new session has its LTPA token validated first, and the request is flagged with
        // "apiinitrequest".
        if (session.isNew()) {
            validateLtpaToken(request);
            logger.debug("created new session with id "+session.getId());
            OslcSession oslcSession = new OslcSession();
            session.setAttribute("oslcsession", oslcSession);
            if (leanParam != null) {
                oslcSession.setLeanJSON(MXFormat.stringToBoolean(leanParam));
            }
            if (relativeURI != null) {
            	oslcSession.setRelativeURI(MXFormat.stringToBoolean(relativeURI));
            }
            if ("1".equals(enableCsrf)) {
            	oslcSession.setCsrfToken();
            }
            IntegrationContext.getCurrentContext().setProperty("apiinitrequest", "1");
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("existing session with id "+session.getId());
            }
            // An existing session without an OslcSession gets one that wraps the MXSession already
            // stored in that session, so a session created elsewhere is reused.
            if (session.getAttribute("oslcsession") == null) {
                if (logger.isDebugEnabled()) {
                	logger.debug("existing session "+session.getId() + " has no REST session ");
                }
                OslcSession oslcSession = new OslcSession();
                oslcSession.setMXSession((MXSession)request.getSession().getAttribute("MXSession"));
                session.setAttribute("oslcsession", oslcSession);
                if ("1".equals(enableCsrf)) {
                	oslcSession.setCsrfToken();
                }
                if (leanParam != null) {
                    oslcSession.setLeanJSON(MXFormat.stringToBoolean(leanParam));
                }
                if (relativeURI != null) {
                	oslcSession.setRelativeURI(MXFormat.stringToBoolean(relativeURI));
                }
                IntegrationContext.getCurrentContext().setProperty("apiinitrequest", "1");
            }
            else {
            	OslcSession oslcSession = (OslcSession)session.getAttribute("oslcsession");
            	if ("1".equals(enableCsrf) && oslcSession.getCsrfToken() == null) {
                	oslcSession.setCsrfToken();
                }
            }
        }
        OslcRequest oslcRequest = new OslcRequest(request);
        if (logger.isDebugEnabled()){
        	logger.debug("created request form client:"+oslcRequest.getClientAddr());
        }
        return oslcRequest;

	}
	
	/**
	 * Builds a fresh handler per request, so its setters hold only this request's data. With a
	 * RouteInfo, the route's signature option is checked and its class used; with null, the given
	 * class name is used and no check is made.
	 */
	private OslcResourceResponse handleRoute(RouteInfo routeInfo, String routeClazzName, String provider, String resourceReq, List<String> resPath, byte[] resourceBytes, OslcRequest oslcRequest, MXCorrelator correlator, HttpServletRequest request) throws MXException, IOException {

		String clazzName = null;
		if (routeInfo != null) {
			OslcUtils.checkAuth(routeInfo.getSigApp(), routeInfo.getSigOption(), oslcRequest, null);
			clazzName = routeInfo.getImplClass();
		}
		else {
			clazzName = routeClazzName;
		}
		
		AbstractRouteHandler routeHandler;
		try {
			// Any failure to load, construct or cast the handler class is reported as
			// invalidrouteclass.
			routeHandler = (AbstractRouteHandler) (Class.forName(clazzName).newInstance());
		} catch (Exception e) {
			throw new  MXApplicationException("oslc", "invalidrouteclass", e);
		}
		routeHandler.setCorrelator(correlator);
		routeHandler.setAuthHandler(maxAuthenticator);
		routeHandler.setLogger(logger);
		routeHandler.setMethod(request.getMethod());
		routeHandler.setRouteInfo(routeInfo);
        routeHandler.setResReqPath(resourceReq);
        routeHandler.setPathTokens(resPath);
    	routeHandler.setRequestData(resourceBytes);
    	// The request body is kept for the request log only when tracking and message storing are
    	// both on.
    	if (IntegrationContext.getCurrentContext() != null && IntegrationContext.getCurrentContext().getProperty("track") != null && isStoreMessages()) {
    		IntegrationContext.getCurrentContext().setProperty("reqdata", resourceBytes);
    	}

        if (oslcRequest.isContentLocalized()) {
           if (IntegrationContext.getCurrentContext() != null) {
    	      IntegrationContext.getCurrentContext().setProperty("contentlocalized", true);
           }
        }
		OslcResourceResponse oslcResp = routeHandler.handleRequest(oslcRequest);
		// Cookies the request collected while it was handled are attached to the response object
		// after the handler returns.
		oslcResp.setCookies(oslcRequest.getResponseCookiesToSet());		
		return oslcResp;
	}
	
	/**
	 * Handles POST and PUT: it reads the body when needed, works out the request format, serves
	 * forgotpassword before authentication, then authenticates, checks CSRF and dispatches to the
	 * POST route for the first path token.
	 */
	private void processPostPut(HttpServletRequest request, HttpServletResponse resp, Map<String, MPPartInfo> parts) throws ServletException, IOException {
       
    	boolean created = false;
    	MboRemote mbo = null;
        OslcRequest oslcRequest = null;
        boolean isForgotPassword = false;
        try {
        	created = initIntegrationContext();
            String format = null;
            MXCorrelator correlator = initCorrelation();
            byte[] resourceBytes = null; 
            // Runs before the body is read, so no request size is recorded at this point.
            addCorrelationLogs(correlator, request, resourceBytes);
            
            oslcRequest = initHttpSession(request);
            oslcRequest.setHttpServletResponse(resp);
            
            // The body of an action request that is neither bulk nor multipart is not read here:
            // the action reads it (OslcActionProcessor).
            if(!oslcRequest.isAction() || oslcRequest.isBulkOperation() || parts != null) {
            	// For multipart requests, the "osdata" part, if present, becomes the body and the
            	// remaining parts are attached to the request. Without that part the body stays
            	// null.
            	if (parts != null) {
            		// this is the code for multipart
                    MPPartInfo partInfo = parts.remove("osdata");
                    if (partInfo != null) {
                        resourceBytes = partInfo.getData();
                    }
                    oslcRequest.setParts(parts);
            	} else {	   
                    resourceBytes = readBinaryData(request.getInputStream());
                }
            }
            
            String requestURI = request.getRequestURI();
            String resourceReq = requestURI;
            String contextPath = request.getContextPath();
            if (contextPath != null && !contextPath.equals("")) {
                resourceReq = requestURI.substring(contextPath.length());
            }
            IntegrationContext.getCurrentContext().setProperty("resourcerequest", resourceReq);
            logRequest(request, resourceReq);

            // Maps the request format to a short name. Anything other than oslcjson, rdfxml, csv
            // or xml raises unsupportedtype, naming the request's MIME type.
            if (oslcRequest.getRequestFormat().equals("oslcjson")) {
            	format = "json";
            } else if (oslcRequest.getRequestFormat().equals("rdfxml")) {
            	format = "rdfxml";
            } else if (oslcRequest.getRequestFormat().equals("csv")) {
            	format = "csv";
        	} else if (oslcRequest.getRequestFormat().equals("xml")) {
            	format = "xml";
            } else {
            	String[] params = {oslcRequest.getRequestMIMEType()};
            	throw new MXApplicationException("oslc", "unsupportedtype", params);             	
            }
          
           String OSLC_CONTEXT = getApiContext(request);
           IntegrationContext.getCurrentContext().setProperty("oslcctx", OSLC_CONTEXT);
           
           resourceReq = trimResourceRequest(resourceReq, OSLC_CONTEXT);
           String[] pathTs = resourceReq.split("/");
           List<String> resPath = new ArrayList<String>();
           for (String s : pathTs) {
              resPath.add(s);
           }
           oslcRequest.setResourcePath(resPath);
           String provider = resPath.get(0).toLowerCase();

           // forgotpassword is served before authentication by a fixed handler class, with no
           // route or signature check. Its session is always invalidated in the finally block.
           if (provider.equalsIgnoreCase("forgotpassword")) {
        	  isForgotPassword = true;
              OslcResourceResponse oslcResp = handleRoute(null, "com.ibm.tivoli.maximo.oslc.provider.ForgotPasswordRouteHandler", provider, resourceReq, resPath, resourceBytes, oslcRequest, correlator, request);
              sendResponse(request, resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
              return;
           } 
           
          authenticateRequest(oslcRequest);
          
          if (oslcRequest.isCsrfSession() && oslcRequest.verifyCsrfToken() == false) {
          	throw new MXApplicationException("oslc", "invalidcsrftoken");
          }
          // POST and PUT share one route lookup per provider. A missing route is reported only
          // after any YNC input has been posted.
          RouteInfo routeInfo = OslcRouteCache.getInstance().getPOSTRouteInfo(provider);
          
          processYNCUserInput(oslcRequest);
          
          // The absolute resource URI is recorded under RequestURI when available.
          String resourceURI =  oslcRequest.getAbsoluteURI();
          if (correlator != null && resourceURI != null) {
        	  correlator.addCorrelationData("RequestURI", resourceURI);
          }
          if (routeInfo == null) {
          	String [] params = {provider};
          	throw new MXApplicationException("oslc", "invaliduricontext", params);        	 
          }
          
          OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider, resourceReq, resPath, resourceBytes, oslcRequest, correlator, request);

          if (oslcResp.getResourceStream() != null) {
              streamResponse(request, resp, oslcResp.getResourceStream(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode(), oslcResp.getFileToDelete());
          } else {
              sendResponse(request, resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
          }
            
        }catch (Throwable t) {           
        	new OslcErrorHandler(oslcRequest!=null?oslcRequest.getUserInfo():null)
        	.handleError(t, request, resp);
        } 
        finally {        	
        	cleanup(created);        	
        	// Because && binds before ||, this reads as (API call, no session reuse, new session)
        	// or forgotpassword. A forgotpassword request therefore invalidates even an existing
        	// session. Unlike doGet, an existing session that fails the first test is not unbound.
        	if (oslcRequest != null && oslcRequest.isApiCall() && !oslcRequest.isEnableSession() && oslcRequest.isNewSession() || isForgotPassword){
        		oslcRequest.invalidateSession();
        	}
        }
 }
	

}
