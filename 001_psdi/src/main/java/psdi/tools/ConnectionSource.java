package psdi.tools;

import java.sql.Connection;

/**
 * Gives a tool a new database connection when a script has closed the one it had.
 */
public interface ConnectionSource
{
	/**
	 * Called after the previous connection was closed, so it must not hand back that one.
	 */
	public Connection getConnection() throws Exception;
}
