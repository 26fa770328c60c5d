package psdi.webclient.system.websession;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import psdi.mbo.MboSetRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Electronic signatures: a user confirms an action on records by giving the password again.
 */
public class ESignature
{
	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.security");

	/**
	 * Whether the login and password are those of the user the set's records are changed by.
	 */
	public static boolean verifySignature(HttpServletRequest request, MboSetRemote msr, String username, String password, String reason)
			throws MXException, RemoteException
	{
		// Only MXAccessException, such as a wrong password, becomes false; any other failure
		// reaches the caller.
		try
		{
			UserInfo signer = ((SecurityService) MXServer.getMXServer().lookup("SECURITY")).authenticateUser(username, password);
			// The signer must be the set's user, compared ignoring case, so one user's password
			// cannot sign for another.
			return signer.getUserName().equalsIgnoreCase(msr.getUserInfo().getUserName());
		}
		catch (MXAccessException e)
		{
			return false;
		}
	}

	/**
	 * Records the attempt in the security log.
	 */
	public static void logSignatureVerification(MboSetRemote msr, String username, String reason, boolean authenticated) throws MXException, RemoteException
	{
		// The username and reason are logged as given, whether or not the signature was accepted.
		logger.info("Electronic signature of " + username + " on " + msr.getName() + " (" + reason + "): " + (authenticated ? "accepted" : "refused"));
	}
}
