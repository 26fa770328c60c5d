/*
 * Tracks the UI sessions opened within one HTTP session. A table maps each UI session id to the id
 * under which WebClientSessionFactory holds the live WebClientSession; design-mode copies use the
 * id with a "_DM_" prefix. Requests are matched to a session by a UI session id read from a
 * request attribute or URL parameter, with a one-time fallback to a remembered lost id. The shared
 * MXSession is captured when a session is added. It is disconnected once no valid session remains,
 * and also when the manager is unbound from the HTTP session, unless preserveMXSession was called
 * after the last add.
 */
package psdi.webclient.system.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.filter.FilterActivationSwitch;
import psdi.webclient.system.runtime.WebClientRuntime;

// Keeps the UI sessions (WebClientSessions) of one HttpSession, keyed by UI session id,
// and the MXSession they share.
public class WebClientSessionManager implements HttpSessionBindingListener, Serializable {
	private static final long serialVersionUID = 9020438235045052092L;
	public static final String UISESSIONID = "uisessionid";
	public static final String DESIGN_MODE = "_DM_";
	public static final String HTTPSESSION_KEY = "_WCSM_";
	public static final String LOST_UISESSIONID = "lostcontext_uisessionid";
	public static final String USER_REFRESH = "user_refresh";
	public static final String MAX_UI_SESSION_PER_SESSION = "mxe.webclient.maxUISessionsPerHttpSession";
	public static final String CSRFTOKEN = "csrftoken";
	
	/**
	 * Returns null when no manager has been stored under HTTPSESSION_KEY in this HTTP session.
	 */
	public static WebClientSessionManager getWebClientSessionManager(HttpSession session) {
		return (WebClientSessionManager) session.getAttribute(HTTPSESSION_KEY);
	}
	
	/**
	 * Key is the UI session id, prefixed with DESIGN_MODE for design-mode sessions; value is the
	 * factory id. Created on the first add, so it is null until then.
	 */
	private Hashtable<String, String> sessionList;
	private boolean multiSession = true;
	private boolean urlDefinedIDAllowed = true;	
	/**
	 * Transient fields are not serialized, so after deserialization both are null; the constructor
	 * is not run again to set the logger.
	 */
	private transient MXSession mxSession;
	private transient MXLogger uiSessionLogger;
	
	/**
	 * idFromBookmakedURL holds the UI Session ID taken from the URL of a new session
	 * when URL defined UI Session IDs are not allowed.
	 */
	private String idFromBookmakedURL = null;
	
	public WebClientSessionManager() {
		// Defaults to true; when false, every request maps to the single empty UI session id.
		this.multiSession = Boolean.valueOf(WebClientRuntime.getWebClientProperty("webclient.multibrowsersupport", "true")).booleanValue();
		// Only the exact value "1" allows ids taken from the URL; the default is "1".
		this.urlDefinedIDAllowed = "1".equals(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.allowURLDefinedUISessionID", "1"));
		this.uiSessionLogger = MXLoggerFactory.getLogger("maximo.webclient.uisession");
	}
	
	/**
	 * The request attribute wins over the "uisessionid" parameter. In design mode the parameter is
	 * used as is. For a new session with URL ids disallowed, the URL id is kept in
	 * idFromBookmakedURL and dropped. The result can still be null, which callers treat as "no
	 * session yet".
	 */
	String getUISessionID(HttpServletRequest request, boolean newSession) {
		if (this.multiSession) {
			String uiSessionID = (String) request.getAttribute("uisessionid");
			if (uiSessionID == null) { // otherwise take it from the URL parameter
				uiSessionID = request.getParameter("uisessionid");
				if (Boolean.valueOf(request.getParameter("designmode")).booleanValue() || Boolean.valueOf((String)request.getAttribute("designmode")).booleanValue()) {
					;
				} else {
					if (newSession && !this.urlDefinedIDAllowed) {
						this.idFromBookmakedURL = uiSessionID;
						uiSessionID = null;
					}
					
					if (uiSessionID != null
							&& (this.lostSessionId == null || !uiSessionID.equals(this.idFromBookmakedURL))) {
						
						if (FilterActivationSwitch.cssSupportActivated) {
							// The id is decoded only while this filter switch is on; otherwise it
							// passes through unchanged.
							uiSessionID = WebClientRuntime.decodeSafevalue(uiSessionID);
						}
					} else { // use the lost session's ID if that session still exists
						WebClientSession wcs = getWebClientSession(this.lostSessionId);
						if (wcs != null) {
							uiSessionID = this.lostSessionId;
				
							// Storing the id on the request makes later calls for the same request
							// return it at the attribute check, skipping this fallback.
							request.setAttribute("uisessionid", uiSessionID);
							wcs.useLeftContextInterval(false);
							wcs.setInFrameset(false);
							
							request.setAttribute("user_refresh", "true");
						}
						
						// Cleared whether or not the session still exists, so the fallback applies
						// at most once per setLostSessionId call.
						this.lostSessionId = null;
					}
				}
			}
			return uiSessionID;
		} else {
			// Single UI session mode uses the empty UI session id
			return "";
		}
	}
	
	String getUISessionID(HttpServletRequest request) {
		return this.getUISessionID(request, false);
	}
	
	/**
	 * Counts sessions the factory still holds and reports as valid. Ids the factory no longer
	 * knows are neither counted nor removed. Invalid sessions are removed with closeSession true,
	 * so hasSessions and hasAvailableSessions can close sessions and even disconnect the
	 * MXSession. Example: one valid, one invalid and one unknown entry return 1 and remove the
	 * invalid one.
	 */
	private int getActiveSessionCount()
	{
		if ( this.sessionList == null || this.sessionList.isEmpty() )
		{
			return 0;
		}
		
		Iterator i = this.sessionList.values().iterator();
		int count = 0;
		List<WebClientSession> invalidSessions = new ArrayList<WebClientSession>();
		WebClientSessionFactory factory = WebClientSessionFactory.getWebClientSessionFactory();
		while ( i.hasNext() )
		{
			String wcsfId = (String)i.next();
			WebClientSession wcs =  factory.getWebClientSession(wcsfId);
			if ( wcs != null )
			{
				if ( wcs.isValid() )
				{
					++count;
				}
				else 
				{
					invalidSessions.add(wcs);
				}
			}
		}
		// removed after the loop so the session list is not changed while iterating
		for (WebClientSession invalid : invalidSessions)
		{
			// Removed after the loop, because removal changes sessionList and would disturb the
			// iterator.
			this.removeWebClientSession(invalid);
		}
		return count;
	}
	
	public boolean hasSessions()
	{
		return this.getActiveSessionCount() > 0;
	}
	
	public boolean hasMultipleSessions()
	{
		return this.getActiveSessionCount() > 1;
	}
	
	public WebClientSession getWebClientSession(String uisessionid) {
		if (uisessionid != null) {
			return WebClientSessionFactory.getWebClientSessionFactory().getWebClientSession(uisessionid);
		}
		
		return null;
	}
	
	/**
	 * Sorted copy of the keys, so design-mode entries appear with their "_DM_" prefix; null before
	 * the first add.
	 */
	public String[] getWebClientSessionIds() {
		if (this.sessionList != null) {
			List<String> ids = new ArrayList<String>(this.sessionList.keySet());
			Collections.sort(ids);
			return ids.toArray(new String[ids.size()]);
		}
		
		return null;
	}
	
	// get webclient session according to the request
	public WebClientSession getWebClientSession(HttpServletRequest request) throws MXException {

		// Returns null when the request has no id or no entry. When an entry exists but the
		// factory has lost the session, the stale entry is dropped and the MXSession may be
		// disconnected before uisession_timeout is thrown.
		String wcsid = null;
		// Boolean.valueOf is case-insensitive and yields false for null, so either source reading
		// "true" turns design mode on.
		boolean designMode = Boolean.valueOf(request.getParameter("designmode")).booleanValue() || Boolean.valueOf((String)request.getAttribute("designmode")).booleanValue();
		String uisessionid = getUISessionID(request);
		if (uisessionid != null && this.sessionList != null) {
			wcsid = this.sessionList.get((designMode ? DESIGN_MODE : "") + uisessionid);
		}
		
		// get session if wcsid is not null, otherwise return null
		if (wcsid != null) {
			WebClientSession wcs = WebClientSessionFactory.getWebClientSessionFactory().getWebClientSession(wcsid);
			if (wcs == null) {
				// Removes the key that was looked up, with the design-mode prefix in design mode.
				this.sessionList.remove((designMode ? DESIGN_MODE : "") + uisessionid);
				
				this.checkCloseMXSession();
				
				throw new psdi.util.MXApplicationException("jspmessages", "uisession_timeout");
			} else {
				return wcs;
			}

		}

		return null;
	}

	void addWebClientSession(String factoryId, WebClientSession wcs) {
		HttpServletRequest request = wcs.getRequest();
		boolean designMode = Boolean.valueOf(request.getParameter("designmode")).booleanValue() || Boolean.valueOf((String)request.getAttribute("designmode")).booleanValue();
		// Without an id from the request, the factory id becomes the UI session id. If that is
		// already a key, the current time in milliseconds is used instead. The chosen id is stored
		// on the request so later lookups for this request find it.
		String uisessionid = getUISessionID(request, true);
		if (uisessionid == null) {
			if(this.sessionList != null && this.sessionList.containsKey(factoryId))
				uisessionid = Long.toString( System.currentTimeMillis() );
			else
				uisessionid = factoryId;
			wcs.getRequest().setAttribute("uisessionid", uisessionid);
		}
		wcs.setUISessionID(uisessionid);
		
		if(designMode)
		{
			wcs.setDesignmode(designMode);
			// The design-mode session is linked to the normal session under the same id, looked up
			// without the prefix, and copies its web replay setting. Non-design sessions are their
			// own original.
			String origId = this.sessionList != null ? this.sessionList.get(uisessionid) : null;
			WebClientSession origSession = this.getWebClientSession(origId);
			if(origSession != null)
			{
				wcs.setOriginalSession(origSession);
				origSession.setDesignModeWebClientSession(wcs);
				wcs.setShowWebReplay(origSession.getShowWebReplay());
			}
		}
		else
			wcs.setOriginalSession(wcs);
		
		boolean automation = Boolean.valueOf(request.getParameter("automation")).booleanValue();
		if (automation)
			wcs.turnAutomationOn();
		
		if (this.sessionList == null)
			this.sessionList = new Hashtable<String, String>();
		
		// obtain the MXSession
		this.setMXSession(wcs.getMXSession());
		
		// The prefix lets a design copy and its normal session coexist under one UI session id.
		this.sessionList.put(designMode ? DESIGN_MODE + uisessionid : uisessionid, factoryId);
		// Reset so getSessionInvalidated reports only a disconnect that happens after this add.
		this.sessionInvalidated = false;
	}
	
	/**
	 * Under multi-tenancy the tenant context is set before disconnecting. A failure is only
	 * printed, leaving mxSession and the flag unchanged.
	 */
	private void checkCloseMXSession()
	{
		// When no WebClientSessions are left in this HttpSession, the
		// associated MXSession is closed and its resources released.
		
		if ( !this.hasSessions() && this.mxSession != null )
		{
			try
			{
				if(WebClientRuntime.isMTEnabled())
					MXServer.setTenantContext(this.mxSession.getUserInfo());

				this.mxSession.disconnect();
				this.sessionInvalidated = true;
				this.mxSession = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean removeWebClientSession(WebClientSession wcs)
	{
		return this.removeWebClientSession(wcs,true);
	}

	public boolean removeWebClientSession(WebClientSession wcs, boolean closeSession)
	{
		boolean removed = false;
		
		if ( wcs != null )
		{
			boolean designMode = wcs.getDesignmode();
			// The factory session is closed only when the object the factory returns for this
			// entry is the one passed in.
			if(wcs == WebClientSessionFactory.getWebClientSessionFactory().removeWebClientSession(this.sessionList.remove((designMode ? DESIGN_MODE : "") + wcs.getUISessionID())))
			{
				wcs.close();
				removed = true;
			}
			
			// Passing false lets a caller drop a UI session without the chance of disconnecting
			// the shared MXSession.
			if ( closeSession )
			{
				this.checkCloseMXSession();
			}
		}
		
		return removed;
	}

	// session value binding listener
	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 * Called by the servlet container when the manager is removed from the HTTP session or the
	 * session ends. It closes every registered UI session and clears the table. The MXSession is
	 * disconnected unless preserveMXSession was called after the last setMXSession. The flag is
	 * then reset so a later unbind disconnects again.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		if (this.mxSession != null && WebClientRuntime.isMTEnabled() && this.mxSession.getUserInfo() != null) {
			MXServer.setTenantContext(this.mxSession.getUserInfo());
		}
		
		if (this.sessionList != null && !this.sessionList.isEmpty()) {
			Iterator i = this.sessionList.values().iterator();
			WebClientSessionFactory factory = WebClientSessionFactory.getWebClientSessionFactory();
			while (i.hasNext()) {
				WebClientSession wcs = factory.removeWebClientSession((String) i.next());
				if (wcs != null)
					wcs.close();
			}

			// clear
			this.sessionList.clear();
		}
		
		// if the mxsession hasn't been taken over, then disconnect it
		if (this.closeMXSession && this.mxSession != null) {
			// end mxsession
			try {
				this.mxSession.disconnect();
				this.mxSession = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.closeMXSession = true;
	}

	// cleared by preserveMXSession so that valueUnbound leaves the MXSession connected
	private boolean closeMXSession = true;

	/**
	 * This only holds if called after the last addWebClientSession, since setMXSession sets the
	 * flag back to true.
	 */
	public void preserveMXSession()
	{
		this.closeMXSession = false;
	}

	void setMXSession(MXSession mxSession)
	{
		this.mxSession = mxSession;
		this.closeMXSession = true;
	}

	public boolean hasAvailableSessions() 
	{
		// The limit defaults to 10; a bad property value is logged and the default is kept. Below
		// 1 means no limit. Example: with a limit of 3, two active sessions give true and three
		// give false.
		int maxSessions = 10;
		
		try
		{
			String temp = MXServer.getMXServer().getProperty( MAX_UI_SESSION_PER_SESSION);
			if ( temp != null )
			{
				maxSessions = Integer.valueOf(temp).intValue();
			}
		}
		catch (Exception e)
		{
			if (this.uiSessionLogger.isErrorEnabled()) {
				this.uiSessionLogger.error("Error obtaining " + MAX_UI_SESSION_PER_SESSION + "the default of 10 is used.", e);
			}
		}
		
		return maxSessions < 1 ? true : this.getActiveSessionCount() < maxSessions;
	}
	
	public int getWebClientSessionCount() 
	{
		// Counts every entry, including design-mode entries and sessions no longer valid, unlike
		// getActiveSessionCount.
		return this.sessionList.size();
	}

	private boolean sessionInvalidated;

	/**
	 * Reports once whether checkCloseMXSession disconnected the MXSession; reading it clears the
	 * flag. While sessions remain it returns false and leaves the flag untouched.
	 */
	public boolean getSessionInvalidated() 
	{
		if ( !this.hasSessions() )
		{
			boolean temp = this.sessionInvalidated;
			this.sessionInvalidated = false;
			return temp;
		}
		else
		{
			return false;
		}
	}
	
	// UI session id to fall back to when the request brings none of its own
	private String lostSessionId;
	
	/**
	 * Used by the next getUISessionID call that finds no id of its own.
	 */
	public void setLostSessionId(String lostSessionId)
	{
		this.lostSessionId = lostSessionId;
	}
	
}
