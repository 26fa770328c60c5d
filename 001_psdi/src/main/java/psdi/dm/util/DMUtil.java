package psdi.dm.util;

import java.util.HashMap;

import psdi.iface.mic.IntegrationContext;
import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Helpers of the migration manager's processing of integration messages.
 */
public class DMUtil
{
	/** The integration context property holding the values a migration package deploys. */
	public static final String NEWDEPLOYVALUES = "DMNEWDEPLOYVALUES";

	public static MXLogger getDMLogger(UserInfo userInfo)
	{
		return MXLoggerFactory.getLogger("maximo.dm");
	}

	/**
	 * The values (by object name) the migration package being deployed on this thread brings;
	 * null when none is.
	 */
	public static HashMap getNewDeployValues()
	{
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		// Null both when the thread has no integration context and when the property was never
		// set.
		return ctx == null ? null : (HashMap) ctx.getProperty(NEWDEPLOYVALUES);
	}

	/**
	 * True while this thread processes an inbound integration message (not a REST API call).
	 */
	public static boolean inMEATransaction()
	{
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		// False with no context on the thread; a REST API call (API property 1) is excluded too.
		return ctx != null && !ctx.isAPICall();
	}
}
