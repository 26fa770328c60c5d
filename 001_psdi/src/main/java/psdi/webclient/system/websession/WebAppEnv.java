package psdi.webclient.system.websession;

import psdi.server.MXServer;

/**
 * The web app's environment: whether the application server authenticates users
 * (mxe.useAppServerSecurity=1) instead of the login page.
 */
public class WebAppEnv
{
	public static boolean useAppServerSecurity()
	{
		// Read on every call; only the exact value "1" turns it on.
		return "1".equals(MXServer.getMXServer().getProperty("mxe.useAppServerSecurity", "0"));
	}
}
