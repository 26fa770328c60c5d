package psdi.iface.util;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The users that integration work runs as.
 */
public class SecurityUtil
{
	/**
	 * A new UserInfo of the system user.
	 */
	public static UserInfo getNewUserInfo() throws MXException, RemoteException
	{
		return MXServer.getMXServer().getSystemUserInfo();
	}

	/**
	 * A new UserInfo of the user of this login id, with no password asked.
	 */
	public static UserInfo getNewUserInfo(String loginId) throws MXException, RemoteException
	{
		SecurityService security = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
		return security.authenticateUser(loginId, true);
	}

	/**
	 * Logs the client out of the session its single sign-on opened. No sign-on service stands
	 * behind this server, so the HTTP session is what ends.
	 */
	public static void invalidateSSOSession(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		if (session != null)
			session.invalidate();
	}
}
