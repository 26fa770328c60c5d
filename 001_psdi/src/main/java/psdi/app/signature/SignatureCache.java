package psdi.app.signature;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import psdi.mbo.MaximoCache;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The server's cache of security information ("SIGNATURE"): the apps of MAXAPPS.
 */
public class SignatureCache implements MaximoCache
{
	/**
	 * All three fields stay null until first read, and reload sets them back to null.
	 */
	private HashMap<String, MaxAppsInfo> apps;
	private Map<String, Map<Integer, MaxMenuInfo>> moduleMenus;
	private Map<String, MaxMenuInfo> modules;

	public String getName()
	{
		return "SIGNATURE";
	}

	public void init()
	{
	}

	public synchronized void reload()
	{
		// Every cache is rebuilt on its next read, not here.
		apps = null;
		moduleMenus = null;
		modules = null;
	}

	public synchronized void reload(String key)
	{
		// Any key drops the whole cache.
		reload();
	}

	/**
	 * The app's information (null for an app MAXAPPS does not hold).
	 */
	public synchronized MaxAppsInfo getMaxAppsCache(String app) throws MXException
	{
		if (apps == null)
		{
			HashMap<String, MaxAppsInfo> all = new HashMap<String, MaxAppsInfo>();
			try
			{
				for (Object[] r : DBManager.query("select app, apptype, lockenabled, description, custapptype, maxappsid from maxapps"))
				{
					// Names are stored uppercased, so lookups ignore case. Only a lockenabled of 1
					// counts as locked. A null id becomes 0.
					all.put(((String) r[0]).toUpperCase(), new MaxAppsInfo((String) r[0], (String) r[1], r[2] != null && ((Number) r[2]).intValue() == 1,
							(String) r[3], (String) r[4], r[5] == null ? 0 : ((Number) r[5]).longValue()));
				}
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
			// The map is published only after the whole query succeeds, so a failed load leaves
			// apps null and the next call retries.
			apps = all;
		}
		// A null app only triggers the load; the no-argument overload relies on this.
		return app == null ? null : apps.get(app.toUpperCase());
	}

	/**
	 * Every app of MAXAPPS, by name.
	 */
	public synchronized Map<String, MaxAppsInfo> getMaxAppsCache() throws MXException
	{
		getMaxAppsCache(null);
		// This is the cache's own map. A reload replaces the field, but a map already handed out
		// keeps its contents.
		return apps;
	}

	/**
	 * The module menus (MAXMENU rows of type MODULE) by module, each in the order of its
	 * positions and sub positions.
	 */
	public synchronized Map<String, Map<Integer, MaxMenuInfo>> getModuleMenuCache() throws MXException
	{
		if (moduleMenus == null)
		{
			Map<String, Map<Integer, MaxMenuInfo>> menus = new LinkedHashMap<String, Map<Integer, MaxMenuInfo>>();
			Map<String, MaxMenuInfo> mods = new HashMap<String, MaxMenuInfo>();
			try
			{
				for (Object[] r : DBManager.query("select moduleapp, elementtype, keyvalue, headerdescription, position, subposition from maxmenu"
						+ " where menutype = 'MODULE' and visible = 1 order by moduleapp, position, subposition"))
				{
					String module = (String) r[0];
					MaxMenuInfo info = new MaxMenuInfo((String) r[1], (String) r[2], (String) r[3], r[4] == null ? 0 : ((Number) r[4]).intValue(),
							r[5] == null ? 0 : ((Number) r[5]).intValue());
					// Modules keep query order. Entries are keyed 0, 1, 2 in arrival order, which
					// is position then subposition, not by their position value.
					Map<Integer, MaxMenuInfo> menu = menus.computeIfAbsent(module, k -> new TreeMap<Integer, MaxMenuInfo>());
					menu.put(menu.size(), info);
					// Only entries of element type MODULE with a key value are indexed by name.
					if ("MODULE".equals(info.getElementType()) && info.getKeyValue() != null)
						mods.put(info.getKeyValue(), info);
				}
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
			// Both maps are published together, so modules is never null once moduleMenus is set.
			moduleMenus = menus;
			modules = mods;
		}
		return moduleMenus;
	}

	/**
	 * The module entry of the module of this name (its description is the module's), or null.
	 */
	public synchronized MaxMenuInfo getMaxModuleCache(String module) throws MXException
	{
		getModuleMenuCache();
		return modules.get(module);
	}
}
