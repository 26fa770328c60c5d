/*
 * Upgrade script with three constructors that pass their arguments to AutoUpgradeTemplate. init
 * sets the script name, and doMasterScript is overridden with an empty body, so that step does
 * nothing here.
 */
package psdi.script.en;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import psdi.configure.UpgConstants;
import psdi.script.AutoUpgradeTemplate;

public class HF7612_50 extends AutoUpgradeTemplate implements UpgConstants
{

	public HF7612_50(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		super(con, params, ps);
	}
	
	@Override
	public void init() throws Exception
	{
		this.scriptFileName="HF7612_50";
	}

	public HF7612_50(Connection con, PrintStream ps) throws Exception
	{
		super(con, ps);
	}

	public HF7612_50(Connection con) throws Exception
	{
		super(con);
	}

	/**
	 * The script does not have a master script
	 */
	protected void doMasterScript() throws Exception
	{
	}
}
