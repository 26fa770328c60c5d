package psdi.configure;

import java.sql.Connection;

/**
 * An upgrade step run by the upgrade shell (CommonShell): process() does its work over the
 * shell's connection.
 */
public abstract class UpgTemplate
{
	protected CommonShell shell;

	/**
	 * The shell builds steps by reflection through this constructor, so subclasses must keep one
	 * with this signature.
	 */
	public UpgTemplate(CommonShell shell) throws Exception
	{
		this.shell = shell;
	}

	/**
	 * Does the step; false when it did not complete.
	 */
	public abstract boolean process() throws Exception;

	public Connection getDbConnection()
	{
		return shell.getConnection();
	}

	/**
	 * Runs one statement on the shell's connection; "commit" commits.
	 */
	public void doSql(String sql) throws Exception
	{
		shell.doSql(sql);
	}

	public void showMsg(String msg)
	{
		shell.showMsg(msg);
	}
}
