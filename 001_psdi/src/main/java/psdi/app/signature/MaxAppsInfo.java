package psdi.app.signature;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * What the server keeps of an app (MAXAPPS): its type and whether its records are locked while
 * a user edits them.
 */
public class MaxAppsInfo implements Serializable
{
	private String app;
	private String appType;
	private boolean lockEnabled;
	private String description;
	private String custAppType;
	private long maxAppsId;

	/**
	 * This constructor leaves the description and custom type null and the id 0.
	 */
	public MaxAppsInfo(String app, String appType, boolean lockEnabled)
	{
		this.app = app;
		this.appType = appType;
		this.lockEnabled = lockEnabled;
	}

	/**
	 * An app with its description, its custom type (of a work center) and its unique id.
	 */
	public MaxAppsInfo(String app, String appType, boolean lockEnabled, String description, String custAppType, long maxAppsId)
	{
		this(app, appType, lockEnabled);
		this.description = description;
		this.custAppType = custAppType;
		this.maxAppsId = maxAppsId;
	}

	public String getDescription(UserInfo userInfo)
	{
		return description;
	}

	public String getCustAppType()
	{
		return custAppType;
	}

	/**
	 * The long description of the app (LONGDESCRIPTION of MAXAPPS.DESCRIPTION), or null.
	 */
	public String getLongDescription(UserInfo userInfo) throws MXException
	{
		try
		{
			// The row is found by maxAppsId, which only the six-argument constructor sets. Only
			// the first row is read.
			List<Object[]> rows = DBManager.query("select cast(ldtext as varchar) from longdescription where ldownertable = 'MAXAPPS' and ldownercol = 'DESCRIPTION' and ldkey = ?", maxAppsId);
			return rows.isEmpty() ? null : (String) rows.get(0)[0];
		}
		catch (SQLException e)
		{
			// SQL errors surface as an MXSystemException with group "system" and key "sql".
			throw new MXSystemException("system", "sql", e);
		}
	}

	public String getApp()
	{
		return app;
	}

	public String getAppType()
	{
		return appType;
	}

	public boolean isLockEnabled()
	{
		return lockEnabled;
	}
}
