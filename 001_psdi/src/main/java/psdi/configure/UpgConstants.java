package psdi.configure;

/**
 * The database platform numbers the upgrade scripts compare against.
 */
public interface UpgConstants
{
	/**
	 * Scripts compare against these numbers by value, so they must stay fixed.
	 */
	public static final int ORACLE = 1;
	public static final int SQLSERVER = 2;
	public static final int DB2 = 3;
}
