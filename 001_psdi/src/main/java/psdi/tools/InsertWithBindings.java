package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts rows into a table through one prepared statement: the values of each row bound to the
 * columns, in the columns' classes.
 */
public class InsertWithBindings
{
	private PreparedStatement ps;
	private AttributeClass[] classes;

	public InsertWithBindings(Connection con, String table, String[] columns, AttributeClass[] classes) throws SQLException
	{
		this.classes = classes;
		// For example columns A, B give insert into T (A, B) values (?, ?).
		StringBuilder sql = new StringBuilder("insert into " + table + " (" + String.join(", ", columns) + ") values (");
		for (int i = 0; i < columns.length; i++)
			sql.append(i == 0 ? "?" : ", ?");
		ps = con.prepareStatement(sql.append(")").toString());
	}

	public void insert(Object[] values) throws SQLException
	{
		// values[i] goes to column i, converted by classes[i]; JDBC parameters count from 1.
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, classes[i].convert(values[i]));
		// The statement stays open for the next row until close.
		ps.executeUpdate();
	}

	public void close() throws SQLException
	{
		ps.close();
	}
}
