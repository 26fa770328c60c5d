package psdi.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The MAXVARS variable that records the last update script a product ran (e.g. MAXUPG =
 * V7613-05).
 */
public class MaxUpgUtil
{
	/**
	 * Sets the variable to the value, adding it when it is not there.
	 */
	public static void updateMaxvarUpg(Connection con, String value, String varName) throws SQLException
	{
		// The update binds value then name; the insert below binds the reverse.
		PreparedStatement ps = con.prepareStatement("update maxvars set varvalue = ? where varname = ?");
		try
		{
			ps.setString(1, value);
			ps.setString(2, varName);
			// A row updated means the variable exists; otherwise it is inserted.
			if (ps.executeUpdate() > 0)
				return;
		}
		finally
		{
			ps.close();
		}
		// The id comes from the MAXVARSSEQ sequence.
		ps = con.prepareStatement("insert into maxvars (varname, varvalue, maxvarsid) values (?, ?, maxvarsseq.nextval)");
		try
		{
			ps.setString(1, varName);
			ps.setString(2, value);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
