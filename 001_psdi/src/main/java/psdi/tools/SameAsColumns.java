/*
 * The constructor runs one query that loads the persistent columns defined as the same as the root
 * column. The result is offered as a column set or as the set of their tables, and pruneTables
 * narrows it in place.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import psdi.util.DoubleUcaseKey;

/**
 * The persistent columns defined as the same as a root column (MAXATTRIBUTE SAMEASOBJECT and
 * SAMEASATTRIBUTE), and the objects they are in.
 */
public class SameAsColumns
{
	/**
	 * Sorted and deduplicated by toString, so two keys with equal strings count as one column.
	 */
	private Set<DoubleUcaseKey> columns = new TreeSet<DoubleUcaseKey>((a, b) -> a.toString().compareTo(b.toString()));

	public SameAsColumns(Connection con, DoubleUcaseKey root) throws SQLException
	{
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "objectname", "attributename" });
		String sql = "select objectname, attributename from maxattribute where persistent = 1 and sameasobject = ? and sameasattribute = ?";
		// The root's first key binds to SAMEASOBJECT and its second to SAMEASATTRIBUTE, compared
		// as stored, with no case folding in the query.
		for (AttributeStorage as : SQLUtility.selectAll(con, sql, asd, root.getFirstKey(), root.getSecondKey()))
			columns.add(new DoubleUcaseKey(as.getString("objectname"), as.getString("attributename")));
	}

	public Set<String> getTableSet()
	{
		// Each table appears once, in sorted order, however many of its columns match.
		Set<String> tables = new TreeSet<String>();
		for (DoubleUcaseKey c : columns)
			tables.add(c.getFirstKey());
		return tables;
	}

	public Set<DoubleUcaseKey> getColumnSet()
	{
		// Returns the field itself, so later pruneTables calls change what the caller holds.
		return columns;
	}

	/**
	 * Keeps only the columns of the tables.
	 */
	public void pruneTables(Set<String> tables)
	{
		for (Iterator<DoubleUcaseKey> i = columns.iterator(); i.hasNext();)
			if (!tables.contains(i.next().getFirstKey()))
				i.remove();
	}

	public boolean isEmpty()
	{
		return columns.isEmpty();
	}
}
