package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.LogSQL;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Properties;

import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.SummaryLogAppender;
import psdi.util.MXProperties;

/**
 * Brings a product's database up to date: reads the last script run from its MAXVARS variable
 * (e.g. MAXUPG = V7613-04, version V7613, script 4) and runs, through RunScripts, the scripts of
 * that version that follow, V7613_05, V7613_06, ... as long as they exist in the product's script
 * folder (en/&lt;product folder&gt; under the tools' root, or classes psdi.&lt;folder&gt;.en).
 * <p>
 * Options: -k properties folder (default "."), -f properties file, -c product folder (default
 * script), -m variable (default MAXUPG), -t last script number, -x debug (queries logged too).
 */
public class UpdateDB extends CommandLineApp implements ConnectionSource
{
	/** Set by -x: the logs include the queries. */
	public static boolean debugMode = false;

	private String productDir = "script";
	private String varName = "MAXUPG";
	private Integer lastScript = null;
	private Properties properties;

	public UpdateDB() throws Exception
	{
	}

	protected void processArguements(String[] argv) throws Exception
	{
		// The base reads -k, -f and -o; this loop ignores those, and the base ignores the options
		// below.
		super.processArguements(argv);
		for (String arg : argv)
		{
			// Unlike the base, an argument shorter than two characters is compared whole and
			// matches no option.
			String name = arg.length() < 2 ? arg : arg.substring(0, 2).toLowerCase();
			String value = arg.length() < 2 ? "" : arg.substring(2);
			if (name.equals("-c"))
				productDir = value;
			else if (name.equals("-m"))
				varName = value;
			else if (name.equals("-t"))
				lastScript = Integer.valueOf(value);
			else if (name.equals("-x"))
				debugMode = true;
		}
	}

	public Connection getConnection() throws Exception
	{
		// Read once and reused for later connections.
		if (properties == null)
			properties = MXProperties.loadProperties(new FileInputStream(getPropertiesFile()), false);
		return ScriptDBConnect.getConnection(properties);
	}

	/**
	 * Runs the scripts after the variable's; the number of the last script run.
	 */
	public int update() throws Exception
	{
		String logName = getScriptErrorFileName("UpdateDB");
		PrintStream log = new PrintStream(new FileOutputStream(ScriptFileUtility.openLogFile(getOutdir(), logName)));
		SummaryLogAppender summary = new SummaryLogAppender(getOutdir(), logName, "UpdateDB", log);
		summary.setIncludingQueries(debugMode);
		// Read again on each update, so the file's current contents are used; getConnection then
		// reuses them.
		properties = MXProperties.loadProperties(new FileInputStream(getPropertiesFile()), false);
		Connection con = ScriptDBConnect.getConnection(properties, new LogSQL(log, debugMode));
		try
		{
			String current = SQLUtility.selectFirstString(con, "select varvalue from maxvars where varname = ?", varName);
			// Null when the variable is missing.
			if (current == null || current.indexOf('-') < 0)
				throw new Exception("MAXVARS " + varName + " does not hold a version (such as V7613-04): " + current);
			// Only the first word: V7613-04 extra gives V7613-04.
			current = current.trim().split(" ")[0];
			// Split at the first '-': V7613-04 gives version V7613 and from 4.
			String version = current.substring(0, current.indexOf('-'));
			int from = Integer.parseInt(current.substring(current.indexOf('-') + 1));
			// -t skips the scan; when no script follows from, to equals from.
			int to = lastScript != null ? lastScript.intValue() : lastScriptFound(con, version, from);
			System.out.println("Updating " + varName + " from " + current + " to " + version + "-" + to);
			RunScripts rs = new RunScripts(this, new HashMap<String, String>(), productDir, getRootDirectory() + File.separator);
			rs.setLogAppender(summary);
			rs.setOutPrintStream(log);
			rs.run(varName, from, to, version, con, varName, productDir);
			return to;
		}
		finally
		{
			// In finally so the summary is closed even when a script fails.
			summary.info("scriptapp.close", "close");
			// A script may already have closed the connection.
			if (!con.isClosed())
				con.close();
		}
	}

	/**
	 * The number of the last script of the version that follows from on without a gap.
	 */
	private int lastScriptFound(Connection con, String version, int from) throws Exception
	{
		int n = from;
		while (true)
		{
			// Numbers below 10 get a leading zero: from 4 checks V7613_05, then V7613_06; from 9
			// checks V7613_10.
			String name = version + (n + 1 < 10 ? "_0" : "_") + (n + 1);
			if (ScriptExecutionInfo.getScriptExecutionInfo(getRootDirectory() + File.separator, productDir, name,
					DatabaseConnectionFactory.getDatabaseConnection(con)).scriptNotFound())
				return n;
			n++;
		}
	}

	public static void main(String[] argv)
	{
		try
		{
			UpdateDB u = new UpdateDB();
			u.processArguements(argv);
			u.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Exit status 1 tells a calling script the update failed.
			System.exit(1);
		}
		System.exit(0);
	}
}
