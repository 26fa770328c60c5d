package psdi.configure;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;

import psdi.util.MXProperties;
import psdi.xlate.TDTLogAppender;

/**
 * The upgrade shell: it connects to the database that maximo.properties names and runs upgrade
 * steps (UpgTemplate classes) in the order given, each through its process(). Its messages go to
 * a TDTLogAppender.
 * <p>
 * Usage: CommonShell [-k&lt;properties directory&gt;] [-f&lt;properties file&gt;] class...
 */
public class CommonShell
{
	private Connection con;
	private TDTLogAppender log;

	public CommonShell(Connection con, PrintStream out)
	{
		this.con = con;
		this.log = new TDTLogAppender(out);
	}

	public Connection getConnection()
	{
		return con;
	}

	public void doSql(String sql) throws Exception
	{
		// Only a bare "commit", in any case, commits; every other statement goes to the database.
		if (sql.trim().equalsIgnoreCase("commit"))
			con.commit();
		else
			SQLUtility.doSql(con, sql);
	}

	public void showMsg(String msg)
	{
		log.info("TDToolkit.comment", msg);
	}

	/**
	 * Runs the named upgrade step; false when it did not complete.
	 */
	public boolean runStep(String className) throws Exception
	{
		// Each step class needs a public constructor that takes the shell.
		UpgTemplate step = (UpgTemplate) Class.forName(className).getConstructor(CommonShell.class).newInstance(this);
		showMsg("Running " + className);
		try
		{
			boolean done = step.process();
			// Each step is committed on its own, so a later failure does not undo earlier steps. A
			// step that returns false is still committed.
			con.commit();
			return done;
		}
		catch (Exception e)
		{
			log.error("TDToolkit.comment", e);
			// An exception rolls back only this step's uncommitted work, and the remaining steps
			// still run.
			con.rollback();
			return false;
		}
	}

	public static void main(String[] args)
	{
		String propdir = ".";
		String propfile = "maximo.properties";
		int exit = 0;
		try
		{
			java.util.List<String> steps = new java.util.ArrayList<String>();
			for (String arg : args)
			{
				if (arg.startsWith("-k"))
					propdir = arg.substring(2);
				else if (arg.startsWith("-f"))
					propfile = arg.substring(2);
				else
					steps.add(arg);
			}
			Properties properties = MXProperties.loadProperties(new FileInputStream(propdir + File.separator + propfile), false);
			Connection con = ScriptDBConnect.getConnection(properties);
			CommonShell shell = new CommonShell(con, System.out);
			for (String step : steps)
				if (!shell.runStep(step))
					exit = 1;
			con.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exit = 1;
		}
		System.exit(exit);
	}
}
