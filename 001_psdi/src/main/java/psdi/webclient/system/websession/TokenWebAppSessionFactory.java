/*
 * Makes sessions that log in with a UI session's token instead of a password.
 */
package psdi.webclient.system.websession;

import psdi.util.MXSession;

/**
 * Makes token sessions.
 */
public class TokenWebAppSessionFactory
{
	/**
	 * Each call returns a new session without a token, so setSessionToken must be called before
	 * connect or connect refuses it.
	 */
	public MXSession getNewSession()
	{
		return new TokenWebAppSession();
	}
}
