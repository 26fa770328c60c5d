package psdi.app.signature;

import java.sql.SQLException;
import java.util.List;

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
			List<Object[]> rows = DBManager.query("select description from sigoption where app = ? and optionname = ?", app.toUpperCase(), optionName.toUpperCase());
			return rows.isEmpty() ? null : (String) rows.get(0)[0];
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
