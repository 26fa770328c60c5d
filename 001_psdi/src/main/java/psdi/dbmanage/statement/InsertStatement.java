/*
 * Runs an insert part: each insertrow becomes one parameterised insert, its columnvalue children
 * giving the columns and typed values. When MAXTABLE names a unique id column the table really has
 * and a row leaves that column out, MaxSequence supplies the value.
 */
package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.mbo.MaxSequence;

/**
 * insert: inserts the rows (insertrow parts, a columnvalue each column) into a table, as
 * GenInsertDbc writes them. The table's unique id column (MAXTABLE) gets a new value from its
 * sequence; with ignore_duplicates a row that breaks a unique index is passed over.
 */
public class InsertStatement extends ChangeStatement
{
	public InsertStatement(Script script, Element fromElement)
	{
		super("insert", script, fromElement);
	}

	public void run() throws Exception
	{
		DatabaseConnection dc = getConnection();
		String table = getString("table").toUpperCase();
		// uid ends up null when MAXTABLE has no row for the table or the column is absent, and
		// then no key is generated.
		String uid = SQLUtility.selectFirstString(dc, "select uniquecolumnname from maxtable where tablename = ?", table);
		if (uid != null && !dc.hasColumn(table, uid))
			uid = null;
		for (StatementElement row : getChildren())
		{
			List<String> columns = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for (StatementElement cv : row.getChildren())
			{
				columns.add(cv.getString("column").toLowerCase());
				values.add(value(cv));
			}
			// A row that supplies the unique id keeps its own value; columns are lowercased, hence
			// the lowercase compare.
			if (uid != null && !columns.contains(uid.toLowerCase()))
			{
				columns.add(uid.toLowerCase());
				values.add(Long.valueOf(MaxSequence.generateKey(dc, table, uid)));
			}
			// One mark per column, so three columnvalues give "insert into t (a, b, c) values (?,
			// ?, ?)".
			StringBuilder sql = new StringBuilder("insert into " + table.toLowerCase() + " (" + String.join(", ", columns) + ") values (");
			for (int i = 0; i < columns.size(); i++)
				sql.append(i == 0 ? "?" : ", ?");
			PreparedStatement ps = dc.prepareStatement(sql.append(")").toString());
			try
			{
				for (int i = 0; i < values.size(); i++)
					ps.setObject(i + 1, values.get(i));
				ps.executeUpdate();
			}
			catch (SQLIntegrityConstraintViolationException e)
			{
				// Only constraint violations are swallowed, and only with ignore_duplicates; the
				// finally closes the statement either way.
				if (!getBoolean("ignore_duplicates"))
					throw e;
			}
			finally
			{
				ps.close();
			}
		}
	}

	/**
	 * Checks the kinds in the order number, date, boolean, string. An empty number, date or
	 * boolean becomes SQL null, and a boolean is stored as 1 or 0.
	 */
	private static Object value(StatementElement cv)
	{
		String v;
		if ((v = cv.getString("number")) != null)
			return v.length() == 0 ? null : new BigDecimal(v);
		if ((v = cv.getString("date")) != null)
			return v.length() == 0 ? null : AttributeClass.DateTime.convert(v);
		if ((v = cv.getString("boolean")) != null)
			return v.length() == 0 ? null : Integer.valueOf(cv.getBoolean("boolean") ? 1 : 0);
		return cv.getString("string");
	}
}
