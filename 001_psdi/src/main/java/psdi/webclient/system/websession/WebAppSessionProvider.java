package psdi.webclient.system.websession;

import psdi.util.MXSession;

/**
 * Makes the sessions of the web apps with the server.
 */
public class WebAppSessionProvider
{
	public static MXSession getNewWebAppSession()
	{
		// Each call gets a session from MXSession.getSession; nothing here connects it.
		return MXSession.getSession();
	}
}
