package psdi.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * The rows of a query, read one at a time as they are asked for, so a large table is never held
 * whole.
 */
public class SelectThread
{
	private Statement s;
	private ResultSet rs;
	private AttributeStorageDefinition asd;

	public SelectThread(DatabaseConnection dc, String query, AttributeStorageDefinition asd) throws SQLException
	{
		this.asd = asd;
		s = dc.createStatement();
		rs = s.executeQuery(query);
	}

	/**
	 * The next row; null (and the query closed) after the last.
	 */
	public AttributeStorage next() throws SQLException
	{
		if (rs == null)
			return null;
		// Past the last row the statement is closed and rs cleared, so later calls return null
		// without touching the closed result set. Closing the statement closes rs with it.
		if (!rs.next())
		{
			s.close();
			rs = null;
			return null;
		}
		AttributeStorage as = new AttributeStorage(asd);
		as.loadFromResultSet(rs);
		return as;
	}
}
