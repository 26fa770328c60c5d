package psdi.webclient.system.session;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.server.MXServer;

/**
 * Makes and keeps the UI sessions of the server, by factory id; at most mxe.webclient.maxUISessions
 * (0: no limit) at a time.
 */
public class WebClientSessionFactory
{
	/**
	 * One factory per class loader, created when the class loads; every caller shares its session
	 * map and id counter.
	 */
	private static WebClientSessionFactory factory = new WebClientSessionFactory();

	private Map<String, WebClientSession> sessions = new HashMap<String, WebClientSession>();
	private int nextId;

	public static WebClientSessionFactory getWebClientSessionFactory()
	{
		return factory;
	}

	/**
	 * A new UI session for the request's HTTP session (whose MXSession is connected), added to
	 * the HTTP session's manager; null when the limit is reached.
	 */
	public synchronized WebClientSession createSession(HttpServletRequest request, HttpServletResponse response)
	{
		// The server-wide limit is checked before the HTTP session's own limit, so a refusal
		// creates no manager.
		if (!hasAvailableSessions())
		{
			return null;
		}
		HttpSession httpSession = request.getSession();
		WebClientSessionManager wcsm = WebClientSessionManager.getWebClientSessionManager(httpSession);
		if (wcsm == null)
		{
			wcsm = new WebClientSessionManager();
			httpSession.setAttribute(WebClientSessionManager.HTTPSESSION_KEY, wcsm);
		}
		if (!wcsm.hasAvailableSessions())
		{
			return null;
		}
		// The salt is made only once per HTTP session, so every UI session in it shares the same
		// 16 random bytes.
		if (httpSession.getAttribute("randomSalt") == null)
		{
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			httpSession.setAttribute("randomSalt", salt);
		}
		// Pre-increment makes ids "1", "2", and so on; the lock keeps two requests from taking the
		// same number.
		String id = Integer.toString(++nextId);
		WebClientSession wcs = new WebClientSession(id, request, response);
		sessions.put(id, wcs);
		wcsm.addWebClientSession(id, wcs);
		return wcs;
	}

	/**
	 * A UI session of the request that is not kept: the user of its HTTP session, if any, and the
	 * messages, for a request that names no UI session of its HTTP session.
	 */
	public WebClientSession getRequestSession(HttpServletRequest request)
	{
		// The null id and null response keep this session out of the map, so the token and cleanup
		// checks never see it.
		return new WebClientSession(null, request, null);
	}

	public synchronized WebClientSession getWebClientSession(String id)
	{
		return id == null ? null : sessions.get(id);
	}

	public synchronized WebClientSession removeWebClientSession(String id)
	{
		return id == null ? null : sessions.remove(id);
	}

	/**
	 * Whether the token is the one a valid UI session of the user (its login id) hands its pages.
	 */
	public synchronized boolean isSessionToken(String token, String loginId)
	{
		// The token must not be null. The login id is compared ignoring case, and only valid
		// sessions with a user count.
		for (WebClientSession wcs : sessions.values())
		{
			if (wcs.isValid() && token.equals(wcs.getCSRFToken()) && wcs.getUserInfo() != null && wcs.getUserInfo().getLoginID().equalsIgnoreCase(loginId))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized boolean hasAvailableSessions()
	{
		// Read on every call. A value of 0 or below means no limit, and a non-numeric value throws
		// NumberFormatException.
		int max = Integer.parseInt(MXServer.getMXServer().getProperty("mxe.webclient.maxUISessions", "0"));
		return max <= 0 || sessions.size() < max;
	}

	/**
	 * Drops the sessions that were closed or timed out.
	 */
	public synchronized void cleanupDiscardedSessions()
	{
		for (Iterator<WebClientSession> i = sessions.values().iterator(); i.hasNext();)
		{
			WebClientSession wcs = i.next();
			// Removing through the iterator avoids ConcurrentModificationException. If close
			// throws, the rest of the sessions go unchecked.
			if (!wcs.isValid())
			{
				i.remove();
				wcs.close();
			}
		}
	}
}
