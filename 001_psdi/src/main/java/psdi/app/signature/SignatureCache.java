package psdi.app.signature;

import java.sql.SQLException;
import java.util.HashMap;

import psdi.mbo.MaximoCache;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The server's cache of security information ("SIGNATURE"): the apps of MAXAPPS.
 * <p>
 * Written by part G for the dynamic toolbar; it belongs to part E3, which completes it.
 */
public class SignatureCache implements MaximoCache
{
	private HashMap<String, MaxAppsInfo> apps;

	public String getName()
	{
		return "SIGNATURE";
	}

	public void init()
	{
	}

	public synchronized void reload()
	{
		apps = null;
	}

	public synchronized void reload(String key)
	{
		apps = null;
	}

	/**
	 * The app's information (null for an app MAXAPPS does not hold).
	 */
	public synchronized MaxAppsInfo getMaxAppsCache(String app) throws MXException
	{
		if (apps == null)
		{
			apps = new HashMap<String, MaxAppsInfo>();
			try
			{
				for (Object[] r : DBManager.query("select app, apptype, lockenabled from maxapps"))
				{
					apps.put(((String) r[0]).toUpperCase(), new MaxAppsInfo((String) r[0], (String) r[1], r[2] != null && ((Number) r[2]).intValue() == 1));
				}
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
		}
		return app == null ? null : apps.get(app.toUpperCase());
	}
}
