/*
 * Handles each web client HTTP request from authentication through response. manageRequest creates
 * the thread-local UIContext first, then calls authenticateRequest, which runs checkSession under
 * a lock kept per HTTP session. A non-null WebClientSession means the request continues. It then
 * either streams a table download or sets no-cache headers and a content type and hands the
 * request to an AsyncRequestManager. checkSession picks a redirect target, creates a session, or
 * returns the existing one; when it has written a redirect, error or status it returns null.
 * secureSession swaps the HTTP session after a login, and manageRequest's finally clears both
 * thread contexts.
 */
package psdi.webclient.system.controller;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;

import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.app.signature.SignatureServiceRemote;
import psdi.app.tokenlic.TokenLicenseUtil;
import psdi.common.context.UIContext;
import psdi.mbo.MboSet;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationWarningException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.controls.Table;
import psdi.webclient.system.filter.FilterActivationSwitch;
import psdi.webclient.system.runtime.LoggingUtils;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.serviceability.Category;
import psdi.webclient.system.serviceability.Level;
import psdi.webclient.system.serviceability.RequestEntry;
import psdi.webclient.system.session.AsyncRequestManager;
import psdi.webclient.system.session.WebClientSession;
import psdi.webclient.system.session.WebClientSessionFactory;
import psdi.webclient.system.session.WebClientSessionManager;
import psdi.webclient.system.websession.WebAppEnv;

/**
 * The purpose of this class is provide an interface for session and request
 * management. This class should handle all things that are needed to manage a
 * session of the web client session.
 */
public class RequestManager
{
	/**
	 * public constructor for a request manager
	 */
	public RequestManager()
	{
	}

	/**
	 * Looks up per-user logging settings in ThreadLoggerCache under the key "UI." plus the user
	 * name. Only when an entry exists does it bind a logger context to this thread, with the
	 * session id as text. The user info is dereferenced directly. manageRequest's finally destroys
	 * the context.
	 */
	private void setThreadLogging( MXSession mxSession ) {
		UserInfo userInfo = mxSession.getUserInfo();
        LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo(
                "UI."+userInfo.getUserName());
        if (logInfo != null)
        {
        	String sesID = ""+userInfo.getMaxSessionID();
        	MaxLoggerContext.createCurrentContext(logInfo, sesID, userInfo);
        }
        
	}

	/**
	 * Uses two levels of locking. The HttpSession monitor is held only long enough to get or
	 * create the "checkSessionLock" object, and checkSession then runs while holding that object.
	 * Concurrent requests of one HTTP session therefore pass through checkSession one at a time.
	 * secureSession copies every attribute, this lock included, so the lock survives a session
	 * swap.
	 */
	public WebClientSession authenticateRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException
	{
		HttpSession session = request.getSession();
		Object checkSessionLock;
		synchronized (session)
		{
			checkSessionLock = session.getAttribute("checkSessionLock");
			if (checkSessionLock == null)
			{
				checkSessionLock = new Object();
				session.setAttribute("checkSessionLock", checkSessionLock);
			}
		}

		WebClientSession clientSession;
		synchronized (checkSessionLock)
		{
			clientSession = checkSession(request, response);
		}

		return clientSession;
	}
	
	
	/**
	 * Session attribute name under which manageRequest stores the parameter map of the request
	 * being processed.
	 */
	public final String REQUEST_PARAMETER = "request_parameter";

	/**
	 * The UIContext must exist before authenticateRequest, because the lines after it write the
	 * session, app and list-tab state into getCurrentContext().
	 */
	public void manageRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		WebClientSession wcs = null;
		try
		{
			// The start time covers authentication as well, so the "09_REQUEST_DONE" figure
			// recorded at the end spans the whole request in milliseconds.
			long startTime = System.currentTimeMillis();
			// Create UIContext instance to hold current request
			// thread details
            UIContext.createCurrentContext(request);
			session.setAttribute(REQUEST_PARAMETER,request.getParameterMap());
			// A null result means checkSession has already answered the request, with a redirect,
			// an XML redirect, a 403, a 503 or an included page. Every wcs-guarded block below is
			// then skipped.
			wcs = authenticateRequest(request, response);
			UIContext.getCurrentContext().setWebClientSession(wcs);
			if (wcs != null) {
				setThreadLogging(wcs.getMXSession());
				if (wcs.getCurrentApp() != null) {
					UIContext.getCurrentContext().setCurrentApp(wcs.getCurrentApp().getId());
					if (wcs.getCurrentApp().onListTab()) {
						UIContext.getCurrentContext().setFromListTab();
						}
					}
				}
			// checkSession may have invalidated the HTTP session and created a new one through
			// secureSession. Reading it again keeps the dispatcher lookup and the "_encoding"
			// attribute on the live session.
			session = request.getSession();
			
			
			if( wcs != null ){
				UserInfo tokenUserInfo = wcs.getUserInfo();
				if (tokenUserInfo != null) {
					// getMaxInactiveInterval is in seconds. It is passed with the HTTP session id
					// and the UI session id to refresh the token-license timestamp on each
					// authenticated request.
					long timeoutInterval = wcs.getHttpSession().getMaxInactiveInterval(); 
					TokenLicenseUtil.updateTimeStamp(tokenUserInfo, wcs.getHttpSession().getId(), wcs.getUISessionID(), timeoutInterval);
				}
			}
			

            if (wcs != null)
            {
                wcs.stamp();

                // The log entry is finished in the finally below, whether processing completes or
                // fails with an IO or servlet exception.
                RequestEntry entry = wcs.serviceability.requests.log(request,
                        response);

                try
                {
                	String encoding = request.getCharacterEncoding();
                	// The "_tbldnld" parameter carries the id of the control to export. When it is
                	// present the request becomes a file download instead of normal event
                	// handling.
                	String controlID = request.getParameter("_tbldnld");
                	if(controlID != null ) {
                        String uri = request.getRequestURI();
                        // reset discards headers and buffered output set so far, so only the
                        // download headers apply. With no request encoding, UTF-8 is used.
                        response.reset();
                        if (encoding == null) {
                        	encoding = "UTF-8";
                        }
                        response.setHeader("Pragma", "public");
                        response.setHeader("Cache-Control", "max-age=0");
                        response.setCharacterEncoding(encoding);
                        
                        String tableDownloadFormat = WebClientRuntime.getWebClientProperty("webclient.tabledownloadformat","xlsx");
                        String startcenterDownloadFormat = WebClientRuntime.getWebClientProperty("webclient.startcenterdownloadformat","xlsx");
                        String downloadFormat = "";
            			// Table controls accept xls, xlsx or csv; any other control accepts only
            			// xlsx or csv, and an unknown value falls back to xlsx. For example, a
            			// configured "XLS" is kept for a Table, case-insensitively, and becomes
            			// xlsx for any other control.
            			Object control = wcs.getControlInstance(controlID, true);
                        if ( control instanceof Table ) {
                        	if(!(tableDownloadFormat.equalsIgnoreCase("xls") || tableDownloadFormat.equalsIgnoreCase("xlsx") || tableDownloadFormat.equalsIgnoreCase("csv"))) {
                        		tableDownloadFormat = "xlsx";
                        		}
                        	downloadFormat = tableDownloadFormat;
                        	} else {
                        	if(!(startcenterDownloadFormat.equalsIgnoreCase("xlsx") || startcenterDownloadFormat.equalsIgnoreCase("csv"))) {
                        		startcenterDownloadFormat = "xlsx";
                        	}
                        	downloadFormat = startcenterDownloadFormat;
                        	}
                        // The file name is the last eight characters of the request URI plus the
                        // lower-cased format. For example, a URI ending in "abcdefgh" with format
                        // "XLSX" gives "abcdefgh.xlsx".
                        String filename = uri.substring(uri.length() - 8) + "." + downloadFormat.toLowerCase();
                        response.setHeader("Content-Disposition", "attachment; filename=" + filename);
                        TableDownload td = null;
                        
                        try {
                            // TableDownload writes csv and xlsx directly, while xls is produced by
                            // including the tabledownload.jsp page into this response.
                            if (downloadFormat.equalsIgnoreCase("csv")) {
                                response.setContentType("application/csv; charset=" + encoding);
                            	td = new TableDownload(request, wcs, response, "csv");
                            	td.generatcsv();
                            } else {
                            	if(downloadFormat.equalsIgnoreCase("xlsx")) {
                            		td = new TableDownload(request, wcs, response, "xlsx");
                            		response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet; charset=" + encoding);
                            		td.generatexlsx();
                            	} else {
                            		String url = "/webclient/common/tabledownload.jsp";
                                    response.setContentType("application/vnd.ms-excel; charset=" + encoding);
                                    response.setHeader("Content-Type", "application/vnd.ms-excel");
                                    RequestDispatcher rd = session.getServletContext().getRequestDispatcher(url);
                                    rd.include(request, response);
                            	    }
                                }
                            } catch (MXException mxex){}
                       }
                	else {
                    	// Any response other than a download is marked as not cacheable before the
                    	// event is processed.
                    	response.setHeader("Cache-Control", "no-cache");
                    	response.setHeader("Cache-Control", "no-store");
                    	response.setDateHeader("Expires", 0);
                    	response.setHeader("Pragma", "no-cache");
                		// The request type is needed below to decide the default content type for
                		// XHR requests.
                		WebClientSession.RequestType requestType = WebClientSession.getRequestType(request);
                		String reqContentType = request.getParameter("responsetype");
    					if (reqContentType != null) {
    						// Sanitize input for HTTP response splitting; if there
    						// are line breaks in the string, we take the string
    						// up to it's index; bad intruders!
    						String[] rep = { "\r", "\n" };
    						// Cuts the value at the first carriage return or line feed so it
    						// cannot add header lines. For example, "text/xml\r\nX: y" becomes
    						// "text/xml".
    						for (String split : rep) {
    							int index = reqContentType.indexOf(split);
    							if (index >= 0) {
    								reqContentType = reqContentType.substring(0, index);
    							}
    						}    						
    					}
    					
    					// With the CSS support switch on, the response type of import and export
    					// events is HTML-encoded before it is used as the content type.
    					if (FilterActivationSwitch.cssSupportActivated) {
							String event = request.getParameter("event"); 
							if(event != null && (event.equals("importapp")||event.equals("render_xls")||event.equals("exportapp")||event.equals("exportxml")||event.equals("exportall")||event.equals("exportsql"))) {
								// use HTML encode to respond data
								reqContentType = HTML.encode(reqContentType);
							}
			    		}
                        
    					// With no responsetype parameter, a normal request gets text/html and an
    					// XHR request gets text/xml. HIGHASYNC and NORENDER requests get no
    					// default, so no content type is set for them here.
    					if (WebClientRuntime.isNull(reqContentType)) 
    					{
    						if (!isXHRRequest(request)) {
    							reqContentType = "text/html";
    						} else {
								if (requestType != WebClientSession.RequestType.HIGHASYNC && requestType != WebClientSession.RequestType.NORENDER) {
    							reqContentType = "text/xml";
								}
    						}
    					}

                        // Set encoding type in Response
                        if (!WebClientRuntime.isNull(reqContentType)) 
                        {
                            // A charset is appended only when the request declared an encoding
                            // that is not empty and not the literal "null". That encoding is also
                            // kept in the "_encoding" session attribute.
                            if (encoding == null || encoding.length() == 0 || encoding.equalsIgnoreCase("null"))
                            {
                            	response.setContentType(reqContentType);
                            }
                            else
                            {
                                session.setAttribute("_encoding", encoding);
                                response.setContentType(reqContentType + ";charset=" + encoding);
                            }
                        }
                        
                        AsyncRequestManager asyncReqManager = null;
                        // Only the exact, case-sensitive value "true" of the designmode parameter
                        // routes the request to the designer's request manager.
                        if("true".equals(request.getParameter("designmode")))
    				     asyncReqManager = wcs.getDesignerAsyncRequestManager();
    				   else
    					 asyncReqManager = wcs.getAsyncRequestManager();
                    		
                        asyncReqManager.manageRequest(request, response);                    	

    					// The session is stamped again after processing, so activity time reflects
    					// the end of the request.
    					wcs.stamp();
    					long endTime = System.currentTimeMillis();
    					wcs.setPerformanceDataHASH("09_REQUEST_DONE",
    							(endTime - startTime));
                    	}
                }
                catch (IOException ex)
                {
                    wcs.serviceability.logger.log(Level.ERROR, Category.ROOT,
                            "Exception processed request: "+ex.getMessage(),
                            LoggingUtils.dumpRequest(request));
                }
                catch (ServletException ex)
                {
                    wcs.serviceability.logger.log(Level.ERROR, Category.ROOT,
                            "Exception processed request: "+ex.getMessage(),
                            LoggingUtils.dumpRequest(request));
                }

                finally
                {
                    if(entry != null)
                        entry.finish();
                }
            }
			// Clears the e-signature transaction id held for this thread. It also runs when wcs is
			// null, but not when an IOException escapes to the outer catch.
			MboSet.clearESigTransactionIdThread();
		}
		catch (IOException ex)
		{
			// Reached for IOExceptions the inner handler does not catch, such as those from
			// authenticateRequest. Without a session logger, the details go to the console.
			LoggingUtils.logConsoleMessages(2,
					"Exception processed request: "+ex.getMessage());
			LoggingUtils.logConsoleMessages(2,
					"WebClientSession is " + wcs);
			LoggingUtils.logConsoleMessages(2,
					LoggingUtils.dumpRequest(request));
			ex.printStackTrace();
		}
		
		finally {
			// Both thread contexts are removed on every path, so the next request served on this
			// thread starts without this request's context or logging.
			UIContext.destroyCurrentContext();
			MaxLoggerContext.destroyCurrentContext();
		}
	}
	
	/**
	 * this method will set the session's language code and locale, using the
	 * HTTPRequest.
	 * 
	 * @param s
	 * @param request
	 */
	private void setLocale(MXSession s, HttpServletRequest request)
	{
		// Index 0 holds the language code and index 1 the Locale. Each is applied only when it has
		// the expected type, so a null or other value leaves the session setting unchanged.
		Object[] settings = WebClientRuntime.getLocaleFromRequest(request);

		// now set the settings
		if(settings[0] instanceof String) {
			s.setLangCode((String)settings[0]);
		}
		if(settings[1] instanceof Locale) {
			s.setLocale((Locale)settings[1]);
		}
	}

	/**
	 * This method is what determines whether or not the request is properly
	 * authenticated.
	 * 
	 * (POSTCONDITIONS) if the WebClientSession is not null and the request is
	 * now connected to the WebClientSession then a redirect response will not
	 * be sent and the method will comprehend this particular field can mean the
	 * request is continued. if the WebClientSession is null and the request is
	 * not connected to the WebClientSession then a redirect response will be
	 * sent to the client
	 * 
	 * @param request
	 *            - request object
	 * @param response
	 *            - response object
	 * @return WebClientSession, null is the request is not authenticated
	 * @throws IOException
	 */
	public WebClientSession checkSession(HttpServletRequest request,
			HttpServletResponse response) throws IOException
	{
		// Discarded sessions are swept on every check, before the request's own session is
		// examined.
		WebClientSessionFactory.getWebClientSessionFactory()
				.cleanupDiscardedSessions();
		// An XHR request, one with an "events" parameter, cannot follow an HTTP redirect, so every
		// redirect for it is written as an XML payload.
		boolean hiddenFrame = isXHRRequest(request);
		HttpSession session = request.getSession();
		WebClientSession wcs = null;
		String gotoPage = null;
		String queryString = null;
		String url = null;
		// The per-HTTP-session manager is kept under "_WCSM_". It is null until a web client
		// session has been registered for this HTTP session.
		WebClientSessionManager wcsm = (WebClientSessionManager) session
				.getAttribute("_WCSM_");
		boolean wcsTimeout = false;
		boolean userSessionsMaxed = false;
		// Starts from factory-wide availability. When a manager exists it is narrowed below.
		boolean wcsAvailable = WebClientSessionFactory
				.getWebClientSessionFactory().hasAvailableSessions();

		// The check uses the server name the client addressed, not the client's own address.
		String host = request.getServerName();

		MXLogger uiSessionLogger = MXLoggerFactory.getLogger("maximo.webclient.uisession");
		if (uiSessionLogger.isInfoEnabled())
		{
			uiSessionLogger.info("Remote host: " + host);
		}

		// An empty or unset property disables the check. Otherwise the comma-separated entries are
		// trimmed and compared case-insensitively, so "alpha, Beta" admits a server name of
		// "beta".
		String allowedHostList = WebClientRuntime
				.getWebClientProperty("maximo_allowed_hosts");

		// if "maximo_allowed_hosts" webclient property has no entry, don't
		// check, else check for host name
		if ((allowedHostList != null) && (!allowedHostList.equals("")))
		{
			boolean containsHost = false;
			String[] allowedHostListArr = allowedHostList.split(",");
			for (int i = 0; i < allowedHostListArr.length; i++)
			{
				if (allowedHostListArr[i].trim().equalsIgnoreCase(host))
				{
					containsHost = true;
					break;
				}
			}

			if (!containsHost)
			{
				if (uiSessionLogger.isErrorEnabled())
				{
					uiSessionLogger.error("Remote host does not have access.");
				}
				// A host that is not listed gets 403 with no redirect. The null result stops
				// manageRequest from doing anything else.
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return null;
			}
		}

		if (wcsm != null)
		{
			try
			{
				wcs = wcsm.getWebClientSession(request);
				if (wcs != null)
				{
					// In multi-tenant mode, a tenant context reading -1 is filled from the session
					// user, provided both the MXSession and its user info exist.
					if (MXServer.isMTEnabled() && MXServer.getTenantContext() == -1)
					{
						if ((wcs.getMXSession() != null) && (wcs.getMXSession().getUserInfo() != null))
						{
							MXServer.setTenantContext(wcs.getMXSession().getUserInfo());
						}
					}
					// A valid session is stamped and ends any left-context interval. An invalid
					// session, or an MXException during lookup, counts as a timeout, which sends
					// the user to the logout page with "timeout=true".
					if (wcs.isValid())
					{
						wcs.stamp();
						wcs.useLeftContextInterval(false); // left context is
															// done, if it was
															// started.
					}
					else
					{
						wcsTimeout = true;
						wcs = null;
					}
				}
			}
			catch (MXException e)
			{
				wcsTimeout = true;
			}

			// Availability is only ever narrowed here. userSessionsMaxed records that the manager,
			// not the factory, had no session left; it is passed to send503Error.
			if (wcsAvailable)
			{
				wcsAvailable = wcsm.hasAvailableSessions();
				userSessionsMaxed = !wcsAvailable;
			}
		}

		// Form authentication counts only when the "formAuth" attribute is set and app server
		// security is in use.
		boolean formAuth = (session.getAttribute("formAuth") != null)
				&& WebAppEnv.useAppServerSecurity();
		boolean madeConnection = false;

		// when the session is invalided then remove the reference to the
		// mxsession.
		if ((wcsm != null) && wcsm.getSessionInvalidated())
		{
			// Removing the stale reference means the lookup on the next line does not return the
			// MXSession of an invalidated session.
			session.removeAttribute("MXSession");
		}

		MXSession servletSession = WebClientRuntime.getMXSession(session);
		
		// Without an MXSession nobody can log in, so the request gets a 503 and no redirect.
		if (servletSession == null)
		{
			if (uiSessionLogger.isFatalEnabled())
			{
				uiSessionLogger
						.fatal("Unable to create MXSessions so users cannot login into maximo");
			}
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return null;
		}

		// Designer requests are processed even when no further UI sessions
		// are available
		boolean designMode = Boolean.valueOf(request.getParameter("designmode"))
				|| Boolean.valueOf((String) request.getAttribute("designmode"));

		// A timeout redirects to the logout page. Available sessions or design mode run the
		// connection logic. If neither holds, no target is set here, and the block further down
		// chooses the unavailable page and may send a 503.
		if (wcsTimeout)
		{
			gotoPage = WebClientRuntime
					.getWebClientProperty("webclient.logoutpage");
			queryString = "timeout=true";
		}
		else if (wcsAvailable || designMode)
		{
			// this means that there is either no session or it needs
			// authentication
			// now decide where to redirect
			// 1)there is no MXSession, or it is not connected then redirect to
			// the login page
			// 2)The MXSession is connected and the request did not have auth
			// information then redirect to the login and password entry
			// 3)The MXSession is connected and that there is no wcs, and the
			// request had auth information then create a wcs and send user to
			// navigation page
			// 4)The MXSession is connected and that there is a wcs, then claim
			// the wcs and then update the lastActivityTime.

			if (servletSession.isConnected())
			{
				// The expired-password check is repeated only on GET requests. It is skipped when
				// the request loads the change-password app: event=loadapp with value=changepswd
				// skips it, while a GET with no event runs it. A password that is no longer
				// expired clears the flag.
				if (session.getAttribute("isNewPasswordRequired") != null)
				{
					String requestMethod = request.getMethod();
					String paramEvent = request.getParameter("event");
					String paramValue = request.getParameter("value");
					String loginID = servletSession.getUserInfo().getLoginID();
					
					// Check for an expired password only on GET requests
					if(requestMethod != null && requestMethod.equalsIgnoreCase("get") 
							&& (paramEvent == null || paramValue == null || (paramEvent.equalsIgnoreCase("loadapp") && !paramValue.equalsIgnoreCase("changepswd"))))
					{
						try
		                {
							SignatureServiceRemote ssr = (SignatureServiceRemote) servletSession
									.lookup("SIGNATURE");
							if (ssr.hasPasswordExpired(loginID, servletSession.getUserInfo()))
							{
								gotoPage = WebClientRuntime
										.getWebClientProperty("webclient.logoutpage");
								session.setAttribute(
										"signoutmessage",
										servletSession.getMessage(
												"jspmessages",
												"passwdExpired"));
								session.setAttribute("signoutfrom", WebClientRuntime
										.getMaximoRequestURL(request));
							}
							else
								session.removeAttribute("isNewPasswordRequired");
		                }
		                catch (MXException e)
		                {
		                    session.setAttribute("loginexception", e);	                    
		                }
					}
				}				

				// 3)The MXSession is connected and that there is no wcs, and the
				// request had auth information then create a wcs.
				if (wcs == null)
				{
					// A connected user without a web client session gets one created on a normal
					// request. An XHR request cannot build the UI, so it is sent to the logout
					// page as a timeout.
					if (hiddenFrame)
					{
						// Return a page that will redirect the user to the
						// proper timeout handling page
						gotoPage = WebClientRuntime
								.getWebClientProperty("webclient.logoutpage");
						queryString = "timeout=true";
						session.setAttribute("signoutfrom", WebClientRuntime.getMaximoRequestURL(request));
					}
					else
					{
						wcs = WebClientSessionFactory.getWebClientSessionFactory()
								.createSession(request, response);
					}
				}

				// 4)The MXSession is connected and that there is a wcs, then
				// claim the wcs.
				else
				{
					// If the admin-logout check itself fails, the user is treated as logged out
					// and the exception text becomes the message. The logout redirect carries the
					// UI session and CSRF parameters as its query string.
					boolean loggedout = false;
					String msg = null;
					try
					{
						loggedout = servletSession.hasAdminLogout();
					}
					catch (MXException e)
					{
						loggedout = true;
						msg = e.getMessage();
						e.printStackTrace();
					}

					if (loggedout)
					{
						if (msg == null)
						{
							msg = wcs.getMessage("signature","LoggedOutByAdmin");
						}

						String logoutPage = WebClientRuntime.getWebClientProperty("webclient.logoutpage", request.getContextPath() + "/index.html");
						gotoPage = logoutPage;
						queryString = wcs.getUISessionUrlParameter() + wcs.getCSRFTokenParameter();
						session.setAttribute("signoutmessage", msg);
						session.setAttribute("signoutfrom", WebClientRuntime
								.getMaximoRequestURL(request));
					}
				}
			}
			else
			{
				// if the servletSession does not have an associated user then
				// set the locale for that user
				// this will allow the grouped error messages to come back in the
				// users language.
				setLocale(servletSession, request);
				// A missing or unparsable usingLoadBalancer property leaves the flag false, so the
				// container's remote host and address are used.
				boolean loadBalancerUsed = false;
				try
				{
					loadBalancerUsed = MXFormat
							.stringToBoolean(MXServer.getMXServer()
									.getProperty(
											"mxe.system.usingLoadBalancer"));
				}
				catch (MXApplicationException e)
				{

				}

				// Behind a load balancer, take the client address from the
				// first X-Forwarded-For entry.
				String clientAddr = request.getHeader("X-Forwarded-For");
				// Only the first entry of X-Forwarded-For is used, for both host and address. For
				// example, "a, b" gives "a".
				if (loadBalancerUsed && clientAddr != null)
				{
					int index = clientAddr.indexOf(",");
					if (index > -1)
					{
						clientAddr = clientAddr.substring(0, index);
					}
					servletSession.setClientHost(clientAddr);
					servletSession.setClientAddr(clientAddr);
				}
				else
				{
					servletSession.setClientHost(request.getRemoteHost());
					servletSession.setClientAddr(request.getRemoteAddr());
				}

				// In multi-tenant mode the tenant comes from the request parameter, or from the
				// session attribute when the parameter is absent.
				if (WebClientRuntime.isMTEnabled())
				{

					String tenant = request.getParameter("tenant");
					if (tenant == null)
					{
						tenant = (String) request.getSession().getAttribute("tenant");
					}
					if (tenant != null)
					{
						servletSession.setTenant(tenant);
					}
				}

				// 2)The MXSession is not connected, then set the login page.
				// clean up any sessions prior to the login page
				if (wcs != null)
				{
					wcs.cleanup();
					wcs = null;
				}

				if (WebAppEnv.useAppServerSecurity())
				{
					boolean fromWelcome = request.getParameter("welcome") != null;
					if (hiddenFrame)
					{
						// A timed-out XHR under form authentication gets timeoutwait.jsp, and the
						// timeout warning is stored for the next login. If the include fails, the
						// current request URL becomes the redirect.
						if (formAuth)
						{
							MXException timeout = new MXApplicationException(
									"jspmessages", "session_timeout");
							session.setAttribute("formauthtowarning", timeout);

							RequestDispatcher rd = session.getServletContext()
									.getRequestDispatcher("/webclient/login/timeoutwait.jsp");
							try
							{
								response.setContentType("text/html;charset=UTF-8");
								rd.include(request, response);
								return null;
							}
							catch (Exception e)
							{
								url = WebClientRuntime.getMaximoRequestURL(request);
							}
						}
						else
						{
							// Without form authentication, the XHR timeout goes to the logout
							// page, along with a session_timeout message and a "sessiontimeout"
							// flag in the session.
							gotoPage = WebClientRuntime.getWebClientProperty("webclient.logoutpage");
							try
							{
								session.setAttribute("signoutmessage",
										servletSession.getMessage("jspmessages",
												"session_timeout"));
							}
							catch (MXException e)
							{
								
							}
							session.setAttribute("signoutfrom",
									WebClientRuntime.getMaximoRequestURL(request));
							session.setAttribute( "sessiontimeout", "true" );
						}
					}
					else
					{
						// Connects, then swaps the HTTP session, then creates the web client
						// session. Because createSession runs after the swap, request.getSession()
						// inside it returns the new session. A warning stored by an earlier
						// timed-out XHR is moved into the new session's warnings.
						try 
						{
							servletSession.connect();
							session = secureSession(session, request); // Invalidate
                                                                      // the old
                                                                      // session
                                                                      // and
                                                                      // create
                                                                      // new one
							madeConnection = true;
					        wcs = WebClientSessionFactory.getWebClientSessionFactory()
									.createSession(request, response);
							
							if (wcs != null) {
								MXException warning = (MXException) session
										.getAttribute("formauthtowarning");
								if (warning != null) {
									wcs.addWarning(warning);
									session.removeAttribute("formauthtowarning");
								}
								// Password checks run only when mxe.AllowUserMgmt is "1". For an
								// expired password, url is always set to load the change-password
								// app. Because gotoPage is used only when url is null, that URL
								// wins even when gotoPage and the signout message are also set.
								if ("1".equals(MXServer.getMXServer()
										.getProperty("mxe.AllowUserMgmt"))) {
									SignatureServiceRemote ssr = (SignatureServiceRemote) servletSession
											.lookup("SIGNATURE");
									if (ssr.hasPasswordExpired(servletSession
											.getUserInfo().getLoginID(),
											servletSession.getUserInfo())) {
										Set<String> appList = servletSession
												.getProfile().getApps();
										String startapp = WebClientRuntime
												.getWebClientProperty(
														"webclient.changepwdapp",
														"changepswd");
										if (!appList
												.contains(startapp.toUpperCase())) {
											gotoPage = WebClientRuntime
													.getWebClientProperty(
															"webclient.logoutpage",
															"none");
											session.setAttribute(
													"signoutmessage",
													servletSession.getMessage(
															"jspmessages",
															"passwdExpiredSysAdm"));
											session.setAttribute(
													"signoutfrom",
													WebClientRuntime
															.getMaximoRequestURL(request));
										}
										url = WebClientRuntime
												.getMaximoRequestURL(request)
												+ "?event=loadapp&value="
												+ startapp
												+ "&"
												+ wcs.getUISessionUrlParameter();
									} else {
										if (ssr.showPasswordWarning(
												servletSession.getUserInfo()
														.getLoginID(),
												servletSession.getUserInfo())) {
											// The days until expiry, or whatever
											// passwordWillExpire returns, are converted to text
											// and become the message parameter of the
											// passwdWillExpire warning.
											Object[] p = { ssr.passwordWillExpire(
													servletSession.getUserInfo()
															.getUserName(),
													servletSession.getUserInfo())
													+ "" };
											wcs.addWarning(new MXApplicationWarningException(
													"jspmessages",
													"passwdWillExpire", p));
										}
									}
								}
							}
					  	}
				catch (MXException e)
				{
					// A failed login that came from the welcome page is redirected back to the
					// request URL. Otherwise the user goes to the logout page, with the error kept
					// as the message and as "loginexception".
					if (fromWelcome)
					{
						url = WebClientRuntime.getMaximoRequestURL(request);
					}
					else
					{
						gotoPage = WebClientRuntime
								.getWebClientProperty("webclient.logoutpage");
						session.setAttribute("signoutmessage", e.getMessage());
						session.setAttribute("signoutfrom",
								WebClientRuntime.getMaximoRequestURL(request));
						session.setAttribute("loginexception", e);
					}
				}
					}
				}
				else
				{
					// Check the login parameters in the URL
					String login = request.getParameter("login");
					if (login != null)
					{
						boolean perfomLogin = true;

						// A loginstamp matching the session's "allowlogin" is required when login
						// is "jsp", or when login is not "selfreg" and URL login is not enabled
						// with "1". For example, login=jsp with a matching stamp proceeds, while a
						// missing stamp blocks the login and sets the redirectlogin message.
						if (login.equals("jsp")
								|| (!login.equalsIgnoreCase("selfreg") && !"1"
										.equals(MXServer.getMXServer()
												.getProperty(
														"mxe.webclient.allowUrlLogin"))))
						{
							String loginStamp = request
									.getParameter("loginstamp");
							String stamp = (String) session
									.getAttribute("allowlogin");

							if (stamp == null || loginStamp == null
									|| !stamp.equals(loginStamp))
							{
								perfomLogin = false;
								try
								{
									session.setAttribute(
											"signoutmessage",
											servletSession.getMessage(
													"jspmessages",
													"redirectlogin"));
								}
								catch (MXException e)
								{

								}
							}
						}

						if (perfomLogin)
						{
							try
							{
								// The stamp is removed before the attempt, so each stamp allows
								// one login.
								session.removeAttribute("allowlogin");

								if (login.equals("selfreg"))
								{
									// A self-registration login connects as the registration user
									// under the given name. In multi-tenant mode a blank name is
									// rejected.
									String username = HTML
											.decode(request
													.getParameter("username"));
									if (MXServer.isMTEnabled()
											&& WebClientRuntime.isNull(username))
									{
										throw new MXApplicationException(
												"mt", "loginrequired");
									}
									servletSession.connectAsRegUser(username);
									madeConnection = true;
									wcs = WebClientSessionFactory
											.getWebClientSessionFactory()
											.createSession(request, response);
								}
								else
								{
									String username = HTML
											.decode(request
													.getParameter("username"));
									String password = HTML
											.decode(request
													.getParameter("password"));
									// A blank username or password fails before the session swap.
									// In this branch secureSession runs before connect, while in
									// the app-server branch it runs after.
									if (WebClientRuntime.isNull(username)
											|| WebClientRuntime.isNull(password))
									{
										throw new MXApplicationException(
												"jspmessages", "blanklogin");
									}
									session = secureSession(session, request); 
									servletSession.setUserName(username);
									servletSession.setPassword(password);
									
									servletSession.connect();
									
									if (servletSession.isConnected())
									{
										madeConnection = true;
										wcs = WebClientSessionFactory
												.getWebClientSessionFactory()
												.createSession(request, response);
										if (wcs != null)
										{
											SignatureServiceRemote ssr = (SignatureServiceRemote) servletSession
													.lookup("SIGNATURE");
											if (ssr.hasPasswordExpired(username,
													servletSession.getUserInfo()))
											{
												Set<String> appList = servletSession
														.getProfile().getApps();
												String startapp = WebClientRuntime
														.getWebClientProperty(
																"webclient.changepwdapp",
																"changepswd");
												if (!appList.contains(startapp
														.toUpperCase()))
												{
													gotoPage = WebClientRuntime
															.getWebClientProperty(
																	"webclient.logoutpage",
																	"none");
													session.setAttribute(
															"signoutmessage",
															servletSession
																	.getMessage(
																			"jspmessages",
																			"passwdExpiredSysAdm"));
													session.setAttribute(
															"signoutfrom",
															WebClientRuntime
																	.getMaximoRequestURL(request));
												}
												url = WebClientRuntime
														.getMaximoRequestURL(request)
														+ "?event=loadapp&value="
														+ startapp
														+ "&"
														+ wcs.getUISessionUrlParameter();
												// The flag makes later GET requests repeat the
												// expired-password check above until the password is
												// no longer expired.
												session.setAttribute("isNewPasswordRequired", true);
											}
											else if (ssr.showPasswordWarning(
													username,
													servletSession.getUserInfo()))
											{
												Object[] p = { ssr.passwordWillExpire(
														username,
														servletSession
																.getUserInfo())
														+ "" };
												wcs.addWarning(new MXApplicationWarningException(
														"jspmessages",
														"passwdWillExpire", p));
											}
										}
									}
								}
							}
							catch (RemoteException re)
							{
								// Remote failures are wrapped as a system exception. Either kind
								// of failure is left in "loginexception", and the unconnected
								// session then leads to the login page below.
								session.setAttribute("loginexception",
										new MXSystemException(
												"system",
												"remoteexception",
												re));
							}
							catch (MXException e)
							{
								session.setAttribute("loginexception", e);
							}
						}
					}

					// A normal request that is still not connected goes to the login page. The
					// original query string is forwarded, except for self-registration.
					if (!servletSession.isConnected() && !hiddenFrame)
					{
						gotoPage = WebClientRuntime.getWebClientProperty("webclient.loginpage", request.getContextPath() + "/index.html");

						if (login == null || !login.equals("selfreg"))
						{
							queryString = request.getQueryString();
						}
					}
				}
			}
		}

		// No session and no target means no session could be created. A connection made in this
		// call is dropped, and the target is chosen from hiddenFrame, app server security and
		// whether any session exists.
		if (wcs == null && gotoPage == null)
		{
			try
			{
				if (madeConnection && servletSession.isConnected())
				{
					servletSession.disconnect();
				}
			}
			catch (MXException mxe)
			{
				mxe.printStackTrace();
			}

			// before sending the redirect - check to see if this is a hidden
			// frame call - then just return
			// an error to the main window.
			if (hiddenFrame)
			{
				gotoPage = WebClientRuntime.getWebClientProperty("webclient.logoutpage");
				queryString = "timeout=true";
			}

			else
			{
				// log the user out only when he has successfully attempted to
				// log on, and no more sessions are available
				if (WebAppEnv.useAppServerSecurity()
						&& (madeConnection || (wcsm == null || !wcsm
								.hasSessions())))
				{
					gotoPage = WebClientRuntime
							.getWebClientProperty("webclient.logoutpage");
				}
				else
				{
					gotoPage = WebClientRuntime.getWebClientProperty(
							"webclient.loginerrorpage");
				}
				queryString = "unavailable=true";
			}
		}

		// With app server security outside WebLogic, the LTPA token is invalidated on every call,
		// including successful ones. Failures are only logged as warnings.
		if ((WebAppEnv.useAppServerSecurity()) && !isRunningInWebLogic())
		{
			try {
				SecurityService secServ = (SecurityService) MXServer
						.getMXServer().lookup("SECURITY");
				secServ.invalidateLtpaToken(request);
			} catch (RemoteException | MXException e) {
				MXLoggerFactory.getLogger("maximo.webclient.uisession").warn(
						"Exception while updating LTPA Token", e);
			}
		}

		// Language and locale come from the logged-in user if there is one, or otherwise from the
		// request. They are stored in the session so the target page can show text in that
		// language.
		if (gotoPage != null || url != null)
		{
			String langcode = null;
			java.util.Locale locale = null;
			// if we can get langcode and locale from userinfo, that means that
			// there was a previous login.
			if (servletSession.getUserInfo() != null)
			{
				langcode = servletSession.getUserInfo().getLangCode();
				locale = servletSession.getUserInfo().getLocale();
			}
			else
			// if we can't, set this value for use in the logoutpage.
			{
				Object[] settings = WebClientRuntime.getLocaleFromRequest(request);
				if(settings[0] instanceof String) {
					langcode = (String)settings[0];
				}
				if(settings[1] instanceof Locale) {
					locale = (Locale)settings[1];
				}
			}

			if (langcode != null)
			{
				session.setAttribute("langcode", langcode);
			}
			if (locale != null)
			{
				session.setAttribute("_locale_", locale);
			}

			if (url == null)
			{
				// When the request came through mxlogin.jsp, "../" makes the relative target
				// resolve one directory up. java.net.URL resolves a relative gotoPage against the
				// Maximo request URL, and an absolute one replaces it; the query string is
				// appended after "?".
				if (request.getRequestURI().contains("mxlogin.jsp"))
				{
				    gotoPage = "../" + gotoPage;
				}
				url = new URL(new URL(WebClientRuntime.getMaximoRequestURL(request)),
								gotoPage).toString()
								+ (queryString == null ? "" : "?" + queryString);
			}
			// With no session available and no timeout, send503Error may answer with a 503 instead
			// of the redirect. When it returns false, the redirect below is still sent.
			if(!wcsAvailable &&  wcs == null)
            {
                if(!wcsTimeout)
                {
                    if(WebClientRuntime.send503Error(response, servletSession, userSessionsMaxed))
                        return null;
                }
            }
			// The client script reads the target from the redirect element of this XML. A normal
			// request gets a standard HTTP redirect.
			if (hiddenFrame)
			{
				// this will cause a redirect back to the index.html page and
				// will handle the case when the page is in a frame.

				response.setContentType("text/xml");
				response.getWriter().println("<?xml version=\"1.0\" ?>");
				response.getWriter().println("<server_response>");
				response.getWriter().println(
						"<redirect><![CDATA[" + url + "]]></redirect>");
				response.getWriter().println("</server_response>");
			}
			else
			{
				response.sendRedirect(url);
			}

			// return null so calling application will not continue.
			return null;
		}
		// Reached only when no redirect target was chosen; the session found or created above is
		// returned to the caller.
		return wcs;
	}

	/**
	 * This method is to determine if the current http request is an
	 * asynchronous request.
	 * 
	 * @param request
	 *            - the http request
	 * @return - true if this is an asynchronous request, otherwise false
	 */
	public static boolean isXHRRequest(HttpServletRequest request)
	{
		// Any value of the "events" parameter, even an empty one, marks the request as XHR.
		return request.getParameter(XHR_REQUEST) != null;
	}
	
	public static final String XHR_REQUEST = "events";
	public static final String RESPONSETYPE_PARAMETER = "responsetype";
	/**
	 * Class whose presence in the class loader is taken to mean the code is running on WebLogic.
	 */
	private static final String WEBLOGIC_CLASS = "weblogic.security.services.Authentication";
	private static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
	
	/**
	 * On WebLogic the session is returned unchanged. Otherwise the LTPA token is validated first;
	 * a remote failure is only logged, while an MXException propagates to the caller. When Botc is
	 * installed the session is also kept.
	 */
	private HttpSession secureSession(HttpSession oldSession, HttpServletRequest request) throws MXException  {
		if (isRunningInWebLogic()) {
			return oldSession;
		}
		// Synchronize LTPA to Websphere
		try {
			SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
			secServ.validateLtpaToken(request);
		} catch (RemoteException e) {
			MXLoggerFactory.getLogger("maximo.webclient.uisession").warn("Remote Exception while validating LTPA Token", e);
		} 
		
		if (MXServer.isBotcInstalled()) {
			return oldSession;
		}
		
		// Attributes must be read before invalidate, because an invalidated HttpSession throws
		// IllegalStateException on access. The map already holds the MXSession reference, so the
		// new session gets it back even though it is removed from the old one below.
		Map<String,Object> savedAttrs = new HashMap<String,Object>();
		Enumeration<String> attrNames = oldSession.getAttributeNames();
		while(attrNames.hasMoreElements()) {
			String attrName = attrNames.nextElement();
			savedAttrs.put(attrName, oldSession.getAttribute(attrName));
		}
		
		oldSession.removeAttribute("MXSession"); // MXSession is handled separately
		WebClientSessionManager wcsm = WebClientSessionManager.getWebClientSessionManager(oldSession);
		if (wcsm != null) {
			// The manager is asked to preserve its MXSession before the old session is
			// invalidated.
			wcsm.preserveMXSession();
		}
		oldSession.invalidate();
    	// getSession(true) after invalidate yields a new session with a new id. Every saved
    	// attribute, including the "checkSessionLock" object, is copied into it.
    	HttpSession newSession = request.getSession(true);
    	for(String attrKey : savedAttrs.keySet()) {
    		newSession.setAttribute(attrKey, savedAttrs.get(attrKey));
    	}
    	return newSession;
	}
	
	private boolean isRunningInWebLogic() {
		boolean inWebLogic = false;
		// The class is loaded and initialized through this class's own loader on every call; the
		// result is not cached. A ClassNotFoundException means the server is not WebLogic.
		ClassLoader currentClassLoader = getClass().getClassLoader();
		try {
			Class.forName(WEBLOGIC_CLASS, true, currentClassLoader);
			inWebLogic = true;
		} catch (ClassNotFoundException e) {
			inWebLogic = false;
		}

		MXLogger uiSessionLogger = MXLoggerFactory.getLogger("maximo.webclient.uisession");
		if (uiSessionLogger.isDebugEnabled()) {
			uiSessionLogger.debug("*** isRunningInWebLogic? " + inWebLogic);
		}

		return inWebLogic;
	}

}
