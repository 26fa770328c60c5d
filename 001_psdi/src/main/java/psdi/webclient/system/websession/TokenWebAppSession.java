package psdi.webclient.system.websession;

import java.rmi.RemoteException;

import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.session.WebClientSessionFactory;

/**
 * A session that logs in with the token of a UI session instead of a password: the token must
 * be the one a valid UI session of the same user hands its pages (its CSRF token).
 */
public class TokenWebAppSession extends MXSession
{
	private String sessionToken;

	public String getSessionToken()
	{
		return sessionToken;
	}

	public void setSessionToken(String sessionToken)
	{
		this.sessionToken = sessionToken;
	}

	@Override
	public void connect() throws MXException, RemoteException
	{
		// A missing token is refused without scanning the UI sessions; otherwise the token must
		// belong to a valid session of this user name.
		if (sessionToken == null || !WebClientSessionFactory.getWebClientSessionFactory().isSessionToken(sessionToken, getUserName()))
		{
			throw new MXAccessException("access", "invaliduser");
		}
		// Connects by user name alone, with no password check.
		connectTrusted(getUserName());
	}
}
