package psdi.script;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;

import psdi.configure.UpgConstants;
import psdi.configure.Util;
import psdi.dbmanage.ScriptRun;

/**
 * An update script written as a class (psdi/&lt;product&gt;/en/&lt;name&gt;): the update tools
 * construct it with the connection, and the construction runs it: init() names the script,
 * process() does the work (by default its master script, a .dbc file of the script's name beside
 * the class, when there is one).
 */
public class AutoUpgradeTemplate implements UpgConstants
{
	protected Connection con;
	protected HashMap params;
	protected PrintStream out;
	protected Util util;
	/** The platform: ORACLE, SQLSERVER or DB2. */
	protected int dbIn;
	protected String scriptFileName = null;

	public AutoUpgradeTemplate(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		this.con = con;
		this.params = params;
		// A null stream means System.out.
		this.out = ps == null ? System.out : ps;
		this.util = new Util(con, out, null);
		ServerType st = ServerType.findServerType(con);
		// Any server type other than SQL Server or DB2 counts as ORACLE.
		dbIn = st == ServerType.SQLServer ? SQLSERVER : st == ServerType.DB2 ? DB2 : ORACLE;
		// init and process run inside this constructor, before a subclass's field initializers. An
		// exception from either one skips the commit and is thrown from the constructor.
		init();
		process();
		con.commit();
	}

	public AutoUpgradeTemplate(Connection con, PrintStream ps) throws Exception
	{
		// Runs with no parameters.
		this(con, null, ps);
	}

	public AutoUpgradeTemplate(Connection con) throws Exception
	{
		this(con, null, null);
	}

	/**
	 * Sets the script's name (scriptFileName).
	 */
	public void init() throws Exception
	{
	}

	protected void process() throws Exception
	{
		doMasterScript();
	}

	/**
	 * Runs scriptFileName.dbc from the class's package, when there is one.
	 */
	protected void doMasterScript() throws Exception
	{
		if (scriptFileName == null)
			return;
		URL master = getClass().getResource(scriptFileName + ".dbc");
		// Only a master script found as a plain file runs. One inside an archive is skipped
		// without a message.
		if (master == null || !"file".equals(master.getProtocol()))
			return;
		out.println("Running master script " + master.getPath());
		ScriptRun run = new ScriptRun();
		run.setConnection(con);
		run.giveScriptFile(new File(master.toURI()));
		run.run();
	}

	/**
	 * Runs one statement, printing it; "commit" commits.
	 */
	protected void executeSql(String sql) throws Exception
	{
		out.println(sql);
		// Only a statement that is exactly "commit", ignoring case and surrounding spaces,
		// commits; every statement is printed first.
		if (sql.trim().equalsIgnoreCase("commit"))
			con.commit();
		else
			SQLUtility.doSql(con, sql);
	}
}
