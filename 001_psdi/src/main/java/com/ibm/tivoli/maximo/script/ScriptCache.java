package com.ibm.tivoli.maximo.script;

import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import psdi.mbo.NonPersistentMboSet;
import psdi.server.DBManager;
import psdi.util.HTML;

/**
 * The automation scripts (AUTOSCRIPT) with their launch points (SCRIPTLAUNCHPOINT), read when
 * asked for.
 */
public class ScriptCache
{
	private static final ScriptCache instance = new ScriptCache();

	public static ScriptCache getInstance()
	{
		return instance;
	}

	/**
	 * The script of this name, or null.
	 */
	public ScriptInfo getScriptInfo(String name)
	{
		// Read from the database on every call and never kept, so an edited script takes effect on
		// its next run. Names match regardless of case, and the map is keyed in upper case to
		// match.
		Map<String, ScriptInfo> scripts = load("select autoscript, scriptlanguage, cast(source as varchar2(1000000)), loglevel from autoscript where upper(autoscript) = ?", name.toUpperCase());
		return scripts.get(name.toUpperCase());
	}

	public Map<String, ScriptInfo> getAllScripts()
	{
		// A map sorted by upper-case name, since load builds a TreeMap.
		return load("select autoscript, scriptlanguage, cast(source as varchar2(1000000)), loglevel from autoscript");
	}

	private static Map<String, ScriptInfo> load(String sql, Object... values)
	{
		Map<String, ScriptInfo> scripts = new TreeMap<String, ScriptInfo>();
		try
		{
			for (Object[] row : DBManager.query(sql, values))
			{
				String name = ((String) row[0]).toUpperCase();
				List<String> launchPoints = new ArrayList<String>();
				// One launch point query per script row.
				for (Object[] lp : DBManager.query("select launchpointname from scriptlaunchpoint where upper(autoscript) = ?", name))
					launchPoints.add((String) lp[0]);
				// the script editor (AceEditorBean) keeps the source HTML-encoded: it runs decoded
				scripts.put(name, new ScriptInfo(name, (String) row[1], HTML.decode(text(row[2])), (String) row[3], launchPoints));
			}
		}
		catch (SQLException | java.io.IOException e)
		{
			// Database and read failures surface unchecked to the caller.
			throw new IllegalStateException(e);
		}
		return scripts;
	}

	private static String text(Object value) throws SQLException, java.io.IOException
	{
		if (value instanceof Clob)
		{
			StringBuilder sb = new StringBuilder();
			try (Reader r = ((Clob) value).getCharacterStream())
			{
				char[] buf = new char[4096];
				int n;
				// Reads until end of stream (-1). A Clob source of any length is read whole.
				while ((n = r.read(buf)) > 0)
					sb.append(buf, 0, n);
			}
			return sb.toString();
		}
		// Drivers that return the source as a string give it as is. A null source stays null.
		return value == null ? null : value.toString();
	}

	/**
	 * Runs the scripts launched when a non-persistent set is set up, which fill its records; the
	 * launch points name no such event here, so the set keeps what its own class put in it.
	 */
	public void fireNPSetupEvent(NonPersistentMboSet mboSet)
	{
	}
	/**
	 * Runs the scripts launched on the non-persistent set's object before the set is executed; the
	 * script gets the set as mboset.
	 */
	public void fireNPExecuteEvent(NonPersistentMboSet mboSet) throws psdi.util.MXException, java.rmi.RemoteException
	{
		try
		{
			// Every script with a launch point on the set's object runs, once per launch point
			// row, in the order the database returns them.
			for (Object[] row : DBManager.query("select autoscript from scriptlaunchpoint where upper(objectname) = ?", mboSet.getName().toUpperCase()))
			{
				// A fresh context per script, so variables never leak from one script to the next.
				Map<String, Object> context = new java.util.HashMap<String, Object>();
				context.put("mboset", mboSet);
				// A new driver is built for every script run.
				ScriptDriverFactory.getInstance().getScriptDriver((String) row[0]).runScript((String) row[0], context);
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
