/*
 * Authenticates each OSLC REST request and returns the Maximo session that will serve it.
 * authenticateRequest picks one of several paths: reuse a connected session (after validateSession
 * checks it still belongs to this caller), authenticate an API key or client certificate into a
 * UserInfo with no session, or build and connect a new session from credentials, token headers or
 * application-server security. Credentials come from getLoginIdPassFromRequest, and setUserLocale
 * applies language, locale and time zone from the request. Every path then records tenant,
 * logging, public URI, interactive and user-info state on the current thread's IntegrationContext
 * for later request handling.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.rest.BaseResourceRequest;
import com.ibm.tivoli.oslc.BaseHttpHeaders;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import psdi.app.signature.SignatureServiceRemote;
import psdi.app.ticket.GuestTrustCache;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboSetRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.util.logging.MXCorrelator;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.websession.ESignature;
import psdi.webclient.system.websession.TokenWebAppSession;
import psdi.webclient.system.websession.TokenWebAppSessionFactory;
import psdi.webclient.system.websession.WebAppEnv;
import psdi.webclient.system.websession.WebAppSessionProvider;

public class MaximoAuthenticatorImpl implements MaximoAuthenticator{
	/**
	 * Shared debug logger for every authentication path in this class.
	 */
	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.oslc");
	public static final String OSLC_CONTEXT = "oslc";
	/**
	 * Builds the key "OSLC." plus the user name, for example "OSLC.WILSON", and looks it up in
	 * ThreadLoggerCache; only when a LogInfo is registered under that key does it create a logger
	 * context carrying the session id, otherwise thread logging is left as it was.
	 */
	private void setThreadLogging(MXSession mxSession)
	{
		// Set the logging level for this thread (if applicable)
		UserInfo userInfo = mxSession.getUserInfo();
		String key = "OSLC." + userInfo.getUserName();
		ThreadLoggerCache tlc = ThreadLoggerCache.getInstance();
		LogInfo logInfo = tlc.getLogInfo(key);
		if (logInfo != null)
		{
			MaxLoggerContext.createCurrentContext( logInfo,
					mxSession.getUserInfo().getMaxSessionID() + "",
					userInfo );
		}
	}

	/**
	 * Runs only for an already connected session. It first rejects a non-registration request that
	 * has reached a session owned by the registration user. Then, only when
	 * mxe.oslc.validatesession is true, it compares the session's login id (and tenant, if
	 * multitenant) with what this request presents, and cleans up the REST session on a mismatch
	 * instead of throwing.
	 */
	private void validateSession(OslcRequest request) throws MXException, RemoteException {			
		logger.debug("validateSession...");
		String loginId = null;
		MXSession mxSession = request.getMXSession();
		String regUser = MicUtil.getProperty("mxe.system.reguser");

		// The comparison ignores case, and a session without a login id skips this check; the
		// session is disconnected before the exception so it cannot be reused.
		if(!request.isRegUserSession() && mxSession.getUserInfo().getLoginID() != null && mxSession.getUserInfo().getLoginID().equalsIgnoreCase(regUser)) {
			mxSession.disconnect();
			throw new MXAccessException("access", "notauthorized");
		}

		if(MicUtil.getBooleanProperty("mxe.oslc.validatesession", false)) {
			// Without application-server security the login id comes from MAXAUTH, _lid/_lpwd or
			// the cluster cookie; with it, from the servlet principal.
			if(!WebAppEnv.useAppServerSecurity()) {
					String[] loginPass = getLoginIdPassFromRequest(request);
					if(loginPass != null)
						loginId = loginPass[0];
			} else {
				loginId = request.getPrincipal().getName();
			}
				// A request that presents no login id leaves the session untouched.
				if (loginId != null) {
					boolean needReAuthenticate = false;
					// With mxe.convertloginid set to "1" the stored login id is compared exactly
					// against the uppercased request id, so "jdoe" matches only "JDOE"; otherwise
					// the match ignores case.
					if ("1".equals(MXServer.getMXServer().getProperty("mxe.convertloginid")))
					{
						if (!mxSession.getUserInfo().getLoginID().equals(loginId.toUpperCase()))
							needReAuthenticate = true;
					}
					else
					{
						if (!mxSession.getUserInfo().getLoginID().equalsIgnoreCase(loginId))
							needReAuthenticate = true;
					}
					// When BOTC is installed a case-insensitive match clears the flag even if the
					// exact comparison above set it; the tenant checks below can still set it
					// again.
					if (MXServer.isBotcInstalled() && mxSession.getUserInfo().getLoginID().equalsIgnoreCase(loginId)) {
						needReAuthenticate = false;
					}
					if(MXServer.isMTEnabled()) {
						// A tenant mismatch, or a session with no tenant while the request names
						// one, forces the session to be discarded.
						if(mxSession.getTenant() != null && !mxSession.getTenant().equals(request.getRequestTenantCode()))
							needReAuthenticate = true;
						if(mxSession.getTenant() == null && request.getRequestTenantCode() != null)
							needReAuthenticate = true;
					}

					if (needReAuthenticate) {
						request.getRESTSession().cleanup();
					}
				}
			} 	
	}

	@Override
	public MXSession authenticateRequest(OslcRequest request) throws MXException, RemoteException {
		String loginid = null;        
		String password = null;

		String forUser = null;
		String authTok = null;
		String authUser = null;
		
		MXSession mxSession = request.getMXSession();
		// A registration-user request must always open a fresh session, so arriving on a connected
		// one is refused.
		if (mxSession != null && mxSession.isConnected()) {
			if(request.isRegUserSession()) {
				throw new MXAccessException("access", "notauthorized");
			} else {
				validateSession(request);
			}
		}

		boolean newSession = false;
		boolean useAppServerSecurity = false;
		// Tested again after validateSession because its cleanup can leave this session no longer
		// connected, which sends the request down the new-session path.
		if (mxSession != null && mxSession.isConnected())
		{
			if (isTokenBasedSession(request) && mxSession instanceof TokenWebAppSession) {
				TokenWebAppSession tokenWebAppSession = (TokenWebAppSession)mxSession;
				// Headers win over query parameters; __mxuser must be present alongside __mxtoken,
				// but only the token value is read here.
				if (request.getHeaderParams() != null && request.getHeaderParams().containsHeader("__mxtoken") &&
						request.getHeaderParams().containsHeader("__mxuser")) {
					if (logger.isDebugEnabled()) {
						logger.debug("request contains __mxtoken and __mxuser headers");
					}
					authTok = request.getHeaderParams().getHeader("__mxtoken").get(0);
				} else if (request.getQueryParams() != null && 
						request.getQueryParams().containsKey("__mxtoken") &&
						request.getQueryParams().containsKey("__mxuser")) {
					if (logger.isDebugEnabled()) {
						logger.debug("request contains __mxtoken and __mxuser query params");
					}
					authTok = request.getQueryParams().get("__mxtoken")[0];
				}
				// A missing token leaves authTok null, which also counts as different. The tenant
				// code is read before disconnect and set again before connect, so the reconnected
				// session keeps the same tenant.
				if (!tokenWebAppSession.getSessionToken().equals(authTok)) {
					String tenantCode = tokenWebAppSession.getTenant();
					tokenWebAppSession.disconnect();
					tokenWebAppSession.setSessionToken(authTok); 
					tokenWebAppSession.setTenant(tenantCode);
					tokenWebAppSession.connect();
				}else {
					setTenantContext(tokenWebAppSession);
				}	
			} else {
				setTenantContext(mxSession);
			}
			
			// Checked after any reconnect so a session ended by an administrator is disconnected
			// and refused.
			if(mxSession.hasAdminLogout()) {
				mxSession.disconnect();
				throw new MXAccessException("signature", "LoggedOutByAdmin");
			}

			if (MXServer.isBotcInstalled()) {
				MicUtil.setDefaultSite(mxSession.getUserInfo());
			}
		}
		else
		{
			if (logger.isDebugEnabled()) {
				logger.debug("before creating session........");
			}
			// An API session from an earlier call already holds its authenticated UserInfo, so no
			// MXSession is made and mxSession stays null.
			if (request.getRESTSession() != null && request.getRESTSession().isApiSession()) {
				setTenantContext(request.getRESTSession().getApiUserInfo());
				request.setProcessUserInfo(request.getRESTSession().getApiUserInfo());
			}else if (request.isApiCall()) {
				String apiKey = request.getApiKey();
				String tenantCode = request.getRequestTenantCode();

				// Without an API key, the subject DN of the client certificate stands in for it,
				// and client_cert=1 marks that on the integration context.
				if (apiKey == null || apiKey.isEmpty()) {
					X509Certificate clientCert = extractCertificate( request.getHttpServletRequest() );
					if ( clientCert != null )
					{
						IntegrationContext.getCurrentContext().setProperty("client_cert", "1" );
						apiKey = clientCert.getSubjectDN().getName();	
					}
				}
				
				if (apiKey ==null) {
					throw new MXApplicationException("system", "invalidapikey");
				}
				// A key with an underscore after its first character is split into tenant and key,
				// for example "T1_abc" gives tenant "T1" and key "abc"; a leading underscore is
				// not split, and text after a second underscore is dropped.
				if (apiKey.indexOf('_') > 0) {
					String[] tokens = apiKey.split("_");
					tenantCode = tokens[0];
					apiKey = tokens[1];
				}
				IntegrationContext.getCurrentContext().setProperty("apikey", apiKey);
				
				SecurityService ssr = (SecurityService)MXServer.getMXServer().lookup("SECURITY");
				UserInfo userInfo = null;
				// Multitenant requests authenticate against a tenant, optionally as the user named
				// in the asuser query parameter, under the request's own tenant code.
				if (tenantCode != null && MXServer.isMTEnabled()) {
					String asUser = request.getQueryParam("asuser");
					if (asUser != null) {
						userInfo = ssr.authenticateApiKey(request.getRequestTenantCode(), asUser);
					}else {
						userInfo = ssr.authenticateApiKey(tenantCode);
					}
				} else {
					userInfo = ssr.authenticateApiKey();
				}
				// A guest id must pass GuestTrustCache; the error message includes the
				// administrator email only when mxe.adminEmail is set and not blank.
				if (request.getGuestId() != null) {
					boolean valid = GuestTrustCache.getInstance().validate(request.getGuestId());
					if (!valid) {
						String adminEmail = MXServer.getMXServer().getProperty("mxe.adminEmail");
						if (adminEmail != null && !adminEmail.trim().isEmpty()) {
							throw new MXApplicationException("oslc", "guestisnotvalidAdminMail", new String[] {adminEmail});
						}else {
							throw new MXApplicationException("oslc", "guestisnotvalid");
						}
					}
				}
				// With no session, the locale goes onto the UserInfo; mxSession is set to null so
				// this path returns null and the session-based steps below are skipped.
				setUserLocale(null, userInfo, request);
				request.setProcessUserInfo(userInfo);

				request.getRESTSession().setApiUserInfo(userInfo);
				mxSession = null;		
			}else {
				// Marks a freshly built session so the _rl locale step below applies only here.
				newSession = true;
				
				String[] loginPass = null;
				if (!WebAppEnv.useAppServerSecurity())
				{
					loginPass = getLoginIdPassFromRequest(request);

					// Incomplete credentials fall back to __mxtoken and __mxuser, taken from
					// headers first, then query parameters.
					if (loginPass == null || loginPass.length < 2 || loginPass[0] == null || loginPass[1] == null) {
						if (request.getHeaderParams() != null && request.getHeaderParams().containsHeader("__mxtoken") &&
								request.getHeaderParams().containsHeader("__mxuser")) {
							if (logger.isDebugEnabled()) {
								logger.debug("request contains __mxtoken and __mxuser headers");
							}
							authTok = request.getHeaderParams().getHeader("__mxtoken").get(0);
							authUser = request.getHeaderParams().getHeader("__mxuser").get(0);
						} else if (request.getQueryParams() != null && 
								request.getQueryParams().containsKey("__mxtoken") &&
								request.getQueryParams().containsKey("__mxuser")) {
							if (logger.isDebugEnabled()) {
								logger.debug("request contains __mxtoken and __mxuser query params");
							}
							authTok = request.getQueryParams().get("__mxtoken")[0];
							authUser = request.getQueryParams().get("__mxuser")[0];
						} 
					} else {
						loginid = loginPass[0];
						password = loginPass[1];
						// A third array element (the for-user) exists only for registration-user
						// requests in multitenant mode.
						if(request.isRegUserSession() && MXServer.isMTEnabled() && loginPass.length > 2) {
							forUser = loginPass[2];
						}
						
						if (logger.isDebugEnabled()) {
							logger.debug("authenticateRequest loginid="+loginid);
						}
					}				

					// A login id takes priority over a token; with neither, the request fails with
					// invaliduser.
					if (loginid != null) {
						String regUser = MicUtil.getProperty("mxe.system.reguser");
						// Only registration-user requests may log in with the registration user's
						// id.
						if(!request.isRegUserSession() && loginid.equalsIgnoreCase(regUser)) {
							throw new MXAccessException("access", "notauthorized");							
						} else {  			
							mxSession = WebAppSessionProvider.getNewWebAppSession();
							mxSession.setUserName(loginid);
							mxSession.setPassword(password);
							if(request.isRegUserSession() && MXServer.isMTEnabled() && forUser != null) {
								mxSession.setForUser(forUser);
							}
							setClientHostAndAddress(mxSession, request);
						}
					} else if (authTok != null && authUser != null){
						// Builds a token session for the named user; it is connected further down
						// like any other new session.
						TokenWebAppSessionFactory factory = new TokenWebAppSessionFactory();
						TokenWebAppSession tokenWebAppSession = (TokenWebAppSession) factory.getNewSession();
						tokenWebAppSession.setUserName(authUser);
						tokenWebAppSession.setSessionToken(authTok);
						mxSession = (MXSession)tokenWebAppSession;
						setClientHostAndAddress(mxSession, request);
					} else {
						throw new MXSystemException("access", "invaliduser");
					}
				}
				else
				{
					// Under application-server security no user name or password is set; the flag
					// below enables the CSRF check near the end.
					mxSession = WebAppSessionProvider.getNewWebAppSession();
					setClientHostAndAddress(mxSession, request);
					useAppServerSecurity = true;
				}

				// The tenant must be set before connect so the session authenticates within that
				// tenant.
				if(MXServer.isMTEnabled() && request.getRequestTenantCode() != null) {
					mxSession.setTenant(request.getRequestTenantCode());
				}

				if (mxSession != null) {
					// Set up the system session
					if (logger.isDebugEnabled()) {
						logger.debug("after creating session........"+mxSession);
					}
					// Locale and time zone go onto the session before connect, using the request's
					// _tz, _lang or accept-language.
					setUserLocale(mxSession, null, request);
					if (logger.isDebugEnabled()) {
						logger.debug("after setting user locale........"+mxSession);
					}

					if (request != null && request.isWhoAmIApi()) {
						IntegrationContext ic = IntegrationContext.getCurrentContext();
						if (ic!= null)
							ic.setProperty("whoamiapi",true);
					}
					
					// Failures from connect are not caught and propagate to the caller.
					mxSession.connect();
					if (useAppServerSecurity)
						IntegrationContext.getCurrentContext().setProperty("appserversecurity", "1");
					
					// The session is kept on the REST session and in the HTTP session attribute
					// "MXSession", which is where request.getMXSession finds it on later calls.
					request.getRESTSession().setMXSession(mxSession);
					if (mxSession instanceof TokenWebAppSession && IntegrationContext.getCurrentContext().getAPICsrfToken()!=null) {
						((OslcSession)request.getRESTSession()).setCsrfToken(IntegrationContext.getCurrentContext().getAPICsrfToken());
					}
					request.getHttpServletRequest().getSession().setAttribute("MXSession", mxSession);
					
					// The registration user's login is read from the properties, never from this cookie.
					if (MicUtil.getBooleanProperty("mxe.oslc.prefclustermode", false) && loginPass != null && !request.isRegUserSession()){
						// Stores "loginid|password" in an HttpOnly cookie, marked secure when the
						// request is; getLoginIdPassFromRequest splits it on '|' when no MAXAUTH
						// or _lid/_lpwd is present.
						Cookie cred = new Cookie("cred", loginPass[0]+'|'+loginPass[1]);
						cred.setPath("/");
						cred.setHttpOnly(true);
						cred.setSecure(request.getHttpServletRequest().isSecure());
						request.getHttpServletResponse().addCookie(cred);
					}

 					// The expiry check is skipped for a PATCH whose PATCHTYPE header contains
 					// CHPWD, and for change-password sessions, so a user with an expired password
 					// can still change it; application-server security also skips it.
 					if (!request.isPATCH() || (!request.getHeaderParams().containsHeader("PATCHTYPE") || !request.getHeaderParams().getHeader("PATCHTYPE").contains("CHPWD")))
 					{
 						if (!request.isChangePasswordSession() && !WebAppEnv.useAppServerSecurity())
 						{
 							SignatureServiceRemote ssr = (SignatureServiceRemote)MXServer.getMXServer().lookup("SIGNATURE");
 							if (ssr.hasPasswordExpired(mxSession.getUserName(), mxSession.getUserInfo()))
 								throw new MXApplicationException("jspmessages", "passwdExpired");
 						}
 					}     

					if (logger.isDebugEnabled()) {
						logger.debug("after connect session........"+mxSession);
					}
				}                                        
			}        	
		}
		MXCorrelator c = MXCorrelator.getCorrelator();
		// loginid is non-null only on the credential path, so API-key and token logins add no
		// LoginID correlation data.
		if ((c != null) && (loginid != null)) {
			c.addCorrelationData("LoginID", loginid);
		} 
		// For new sessions, the _rl query parameter applies the request's locale again after
		// connect.
		if ((mxSession != null) && newSession && request.getQueryParams()!=null && request.getQueryParams().containsKey("_rl")) {
			setUserLocale(mxSession, null, request);
		}
		if(mxSession != null) {
			setThreadLogging(mxSession);
		}

		// These steps run on every path, including the API-key path where mxSession is null.
		setPublicURIFromRequest(request);
		setInteractiveThread(request);
		setAuthUserInfoToThread(request);
		if (mxSession != null) {
			// For an apiinitrequest on a non-token session, __mxtoken holds whatever setMXToken
			// returns.
			if (!(mxSession instanceof TokenWebAppSession)&& IntegrationContext.getCurrentContext() != null && "1".equals(IntegrationContext.getCurrentContext().getProperty("apiinitrequest")))
			{
				String mxToken = setMXToken(mxSession);
				IntegrationContext.getCurrentContext().setProperty("__mxtoken", mxToken);
			}
			String requestCSRFToken = request.getCsrfTokenFromRequest();
			// useAppServerSecurity is only set in the new-session branch, so a CSRF token is
			// validated and stored only when this call created an app-server-secured session.
			if (requestCSRFToken != null && !request.isCsrfSession() && useAppServerSecurity) {
				OslcUtils.validateCSRFToken(request.getUserInfo(), requestCSRFToken);
				IntegrationContext.getCurrentContext().setAPICsrfToken(requestCSRFToken);
				((OslcSession)request.getRESTSession()).setCsrfToken(requestCSRFToken);
			}
		}
		return mxSession;
	}
    /**
     * Reads the client chain that servlet containers place under the standard attribute and
     * returns its first entry, or null when there is no chain or it is empty.
     */
    protected X509Certificate extractCertificate(HttpServletRequest req)
    {
        final String CERT_ATTRIBUTE = "javax.servlet.request.X509Certificate";
        final X509Certificate[] certs = (X509Certificate[]) req.getAttribute( CERT_ATTRIBUTE );
        if ( null != certs && certs.length > 0 )
        {
            return certs[0];
        }
        return null;
    }


	/**
	 * A x-wl-device-id header replaces the client host name when present; the client address
	 * always comes from the request.
	 */
	private void setClientHostAndAddress(MXSession mxSession, OslcRequest request) {
		String deviceID = request.getHeader("x-wl-device-id");
		mxSession.setClientAddr(request.getClientAddr());
		if(deviceID != null)
			mxSession.setClientHost(deviceID);
		else
			mxSession.setClientHost(request.getClientHost());
		
	}
	public String setMXToken(MXSession mxSession) throws RemoteException, MXException {
		return null;
	}
	
	/**
	 * Only a non-empty public URI is stored, so an earlier value on the session survives a request
	 * without one.
	 */
	private void setPublicURIFromRequest(OslcRequest request) {
		OslcSession oslcSession = (OslcSession)request.getRESTSession();
		String publicURI = request.getRequestPublicURI();
		if (oslcSession != null && publicURI != null && !publicURI.isEmpty()) {
			oslcSession.setPublicURI(publicURI);
		}
		
	}
	/**
	 * Records interactive as 1 or 0 on the integration context when one exists, and always marks
	 * the request's UserInfo as a REST user.
	 */
	private void setInteractiveThread(OslcRequest request) throws MXException, RemoteException {
		if (IntegrationContext.getCurrentContext()!= null) {
			if (request.isInteractiveRequest()) {
				IntegrationContext.getCurrentContext().setIntegerProperty("interactive", 1);
			}else {
				IntegrationContext.getCurrentContext().setIntegerProperty("interactive", 0);
			}
		}
		request.getUserInfo().setRestUser(true);
	}
	private void setTenantContext(MXSession mxSession) {
		MXServer.setTenantContext(mxSession.getUserInfo());
	}
	private void setTenantContext(UserInfo userInfo) {
		MXServer.setTenantContext(userInfo);
	}

	/**
	 * Token and user must both come from headers or both from query parameters; a header token
	 * with a query user does not count.
	 */
	private boolean isTokenBasedSession(BaseResourceRequest request) {
		if ((request.getHeaderParams() != null && request.getHeaderParams().containsHeader("__mxtoken") && request.getHeaderParams().containsHeader("__mxuser")) ||
				(request.getQueryParams() != null && request.getQueryParams().containsKey("__mxtoken") && request.getQueryParams().containsKey("__mxuser"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Order of sources: registration-user properties, then the base64 MAXAUTH header, then _lid
	 * and _lpwd, then the cluster cookie. When none applies, it returns a two-element array of
	 * nulls rather than null, which callers treat as missing credentials.
	 */
	private String[] getLoginIdPassFromRequest(OslcRequest request) throws MXException, RemoteException {
		String maxAuth = null;
		String loginid = null;
		String password = null;

		// Registration requests always use the configured credentials, with the request's for-user
		// added as a third element in multitenant mode.
		if (request.isRegUserSession()) {
			loginid = MXServer.getMXServer().getProperty("mxe.system.reguser");
			password = MXServer.getMXServer().getProperty("mxe.system.regpassword");
			if (!MXServer.isMTEnabled())
				return new String[] { loginid, password };
			else
				return new String[] { loginid, password, request.getForUser() };
		}

		if (request.getHeaderParams() != null) {
			BaseHttpHeaders headerParams = (BaseHttpHeaders)request.getHeaderParams();
			if ( headerParams.containsHeader("MAXAUTH"))
			{
				maxAuth = headerParams.getHeader("MAXAUTH").get(0);
			}
		}
		// MAXAUTH is base64 of "loginid:password", for example "user:pw" gives loginid "user" and
		// password "pw"; undecodable text fails with base64parseauthtok and a missing part with
		// invalidauthtok.
		if (maxAuth != null && maxAuth.trim().length() > 0) {
			logger.debug("request contains maxauth header");
			String authToken = null;
			try {
				authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth), "UTF-8");
			}catch(Exception e) {
				throw new MXApplicationException("oslc", "base64parseauthtok");
			}
			StringTokenizer strtk = new StringTokenizer(authToken, ":");
			if (strtk.hasMoreTokens()) {
				loginid = strtk.nextToken();
				if (strtk.hasMoreTokens()) {
					password = strtk.nextToken();
				}
			}
			if(loginid == null || password == null)
				throw new MXApplicationException("oslc", "invalidauthtok");
		} else if (request.getQueryParams() != null && request.getQueryParams().containsKey("_lid") && request.getQueryParams().containsKey("_lpwd")) {
			logger.debug("request contains _lid and _lpwd query params");
			loginid = request.getQueryParams().get("_lid")[0];
			password = request.getQueryParams().get("_lpwd")[0];
		} else if(MicUtil.getBooleanProperty("mxe.oslc.prefclustermode", false)){
			Cookie[] cooks= request.getHttpServletRequest().getCookies();
			if(cooks!=null){
				for(Cookie cook:cooks){
					String name=cook.getName();
					if(name.equalsIgnoreCase("cred") ){
						String value=cook.getValue();
						if(value!=null){
							String[] userpass=value.split("\\|");
							loginid=userpass[0];
							password=userpass[1];
							break;
						}
					}
				}			
			}
		}
		return new String[] { loginid, password };
	}
	/**
	 * Exactly one target is written: the session when mxSession is given, otherwise the UserInfo,
	 * where each value is set only if the user has no stored default. _tz is applied on its own;
	 * _lang, when present, decides language and locale and returns, so accept-language is read
	 * only without it.
	 */
	private void setUserLocale(MXSession mxSession, UserInfo userInfo, BaseResourceRequest request) {
		String langcode = null;
		String countryCode = null;
		TimeZone tz = null;          
		if (request.getQueryParams() != null && request.getQueryParams().containsKey("_tz") && request.getQueryParams().get("_tz")!=null) {
			String tzcode = request.getQueryParams().get("_tz")[0];
			tz = TimeZone.getTimeZone(tzcode);
			if (mxSession == null) {
				if (userInfo.getDefaultTZStr()==null || userInfo.getDefaultTZStr().isEmpty()) {
					userInfo.setTimeZone(tz);
				}
			}else {
				mxSession.setTimeZone(tz);
			}
		}
		if (request.getQueryParams() != null && request.getQueryParams().containsKey("_lang")) {
			String querylangcode = request.getQueryParams().get("_lang")[0];
			// "en-US" gives language "EN" and country "US"; "en" keeps "en" as given and is
			// uppercased only for the language code; "eng" gives "EN" with no country.
			if(querylangcode.length() > 2) {
				langcode = querylangcode.substring(0, 2).toUpperCase();
				if (querylangcode.length()>=5 & querylangcode.substring(2,3).equals("-")){
					countryCode = querylangcode.substring(3,5).toUpperCase();
				}
			} else
				langcode = querylangcode;

			if (langcode != null) {
				if (mxSession == null) {
					if (userInfo.getDefaultLang()==null || userInfo.getDefaultLang().isEmpty()) {
						userInfo.setLangCode(langcode.toUpperCase());
					}
				}else {
					mxSession.setLangCode(langcode.toUpperCase());
				}
				if (mxSession == null) {
					if (userInfo.getDefaultLocaleStr()==null || userInfo.getDefaultLocaleStr().isEmpty()) {
						if (countryCode != null) {
							userInfo.setLocale( new Locale(langcode, countryCode));
						}else {
							userInfo.setLocale( new Locale(langcode));
						}
					}
				}else {
					if(countryCode != null)
						mxSession.setLocale( new Locale(langcode, countryCode));
					else
						mxSession.setLocale( new Locale(langcode));
				}                   		
			}
			return;
		} else if (request.getHeaderParams() != null && request.getHeaderParams().getHeader("accept-language") != null) {
			String acceptLang = request.getHeaderParams().getHeader("accept-language").get(0);
			if (logger.isDebugEnabled()) {
				logger.debug("request accept-language="+acceptLang);
			}
			if(acceptLang != null) {
				if(acceptLang.length() > 2) {
					langcode = acceptLang.substring(0, 2).toUpperCase();
					if (acceptLang.length()>=5 & acceptLang.substring(2,3).equals("-")){
						countryCode = acceptLang.substring(3,5).toUpperCase();
					}
				} else
					langcode = acceptLang.toUpperCase();

				if (langcode != null) {
					if (mxSession == null) {
						if (userInfo.getDefaultLang()==null || userInfo.getDefaultLang().isEmpty()) {
							if (isSupportedLangCode(langcode.toUpperCase())) {
								userInfo.setLangCode(langcode.toUpperCase());
							}
						}
						if (userInfo.getDefaultLocaleStr()==null || userInfo.getDefaultLocaleStr().isEmpty()) {
							if (countryCode != null) {
								userInfo.setLocale( new Locale(langcode, countryCode));
							}else {
								userInfo.setLocale( new Locale(langcode));
							}
						}
					}else {
						mxSession.setLangCode(langcode.toUpperCase());
						if(countryCode != null)
							mxSession.setLocale( new Locale(langcode, countryCode));
						else
							mxSession.setLocale( new Locale(langcode));
					}                   		
				}
			}
		}
	}

	/**
	 * Compares the trimmed code, ignoring case, with the first column of the server's language
	 * list; a lookup failure returns false.
	 */
	public boolean isSupportedLangCode(String langCode) {
		try {
			String[][] supported = MXServer.getMXServer().getLanguageList();
			for (int i=0; i<supported.length;i++)
			{
				if (langCode.trim().equalsIgnoreCase(supported[i][0]))
				{
					return true;
				}
			}
			return false;
		}catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Delegates signature checks and their logging to ESignature so OSLC callers share the web
	 * client's behaviour.
	 */
	public boolean verifySignature(HttpServletRequest request, MboSetRemote msr, String username, String password, String reason)
			throws MXException, RemoteException {

		return ESignature.verifySignature(request, msr, username, password, reason);

	}

	public void logSignatureVerification(MboSetRemote msr, String username, String reason, boolean authenticated) throws MXException, RemoteException {
		ESignature.logSignatureVerification(msr, username, reason, authenticated);

	}
	/**
	 * Publishes the request's UserInfo as apiuserinfo on the integration context for later request
	 * handling.
	 */
	private void setAuthUserInfoToThread(OslcRequest request) throws MXException, RemoteException{
		if (IntegrationContext.getCurrentContext() != null) {
			IntegrationContext.getCurrentContext().setProperty("apiuserinfo", request.getUserInfo());
		}
	}
}
