/*
 * Reads application signature options straight from SIGOPTION on every call, upper-casing the app
 * and option names before it binds them. It holds no state beyond its single shared instance. A
 * caller gets either one option's description or all of an app's options as a map keyed by option
 * name.
 */
package psdi.app.signature;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The signature options of the applications (SIGOPTION).
 */
public class SigOptionCache
{
	private static final SigOptionCache instance = new SigOptionCache();

	public static SigOptionCache getInstance()
	{
		return instance;
	}

	/**
	 * The description of an application's option, or null when there is no such option.
	 */
	public String getOptionDescription(String app, String optionName, UserInfo userInfo) throws MXException
	{
		try
		{
			// Only the first row counts, and no row gives null.
			List<Object[]> rows = DBManager.query("select description from sigoption where app = ? and optionname = ?", app.toUpperCase(), optionName.toUpperCase());
			return rows.isEmpty() ? null : (String) rows.get(0)[0];
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * The options of an application by option name.
	 */
	public Map<String, SigOptionInfo> getSigoCache(String app) throws MXException
	{
		try
		{
			Map<String, SigOptionInfo> options = new HashMap<String, SigOptionInfo>();
			// esigenabled counts as true for any non-zero number and false when it is null or 0.
			// Option names are used as stored, so a repeated name keeps the last row read.
			for (Object[] r : DBManager.query("select optionname, description, esigenabled from sigoption where app = ?", app.toUpperCase()))
				options.put((String) r[0], new SigOptionInfo((String) r[0], (String) r[1], r[2] != null && ((Number) r[2]).intValue() != 0));
			return options;
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
