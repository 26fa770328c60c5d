/*
 * Records the persistent columns dropped from one table. executeUpdate then deletes the matching
 * view-column rows, so dropAttribute calls must come before executeUpdate.
 */
package psdi.dbmanage;

import java.sql.PreparedStatement;
import java.util.LinkedHashSet;
import java.util.Set;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.statement.MboChangeListener;

/**
 * Keeps the view metadata of a table in step when its columns are dropped: the views' columns
 * taken from them (MAXVIEWCOLUMN and MAXVIEWCOLUMNCFG) are removed.
 */
public class TableViewsUpdate implements MboChangeListener
{
	private String table;
	private DatabaseConnection dc;
	/**
	 * Names are kept upper-cased; dropping the same column twice records it once, and drop order
	 * is kept.
	 */
	private Set<String> dropped = new LinkedHashSet<String>();

	public TableViewsUpdate(String table, DatabaseConnection dc)
	{
		this.table = table;
		this.dc = dc;
	}

	public void addAttribute(String attribute, boolean persistent)
	{
	}

	public void dropAttribute(String attribute, boolean persistent)
	{
		// Attributes that are not persistent have no column, so nothing is recorded for them.
		if (persistent)
			dropped.add(attribute.toUpperCase());
	}

	public void onTableRebuild()
	{
	}

	public void executeUpdate() throws Exception
	{
		for (String t : new String[] { "maxviewcolumn", "maxviewcolumncfg" })
		{
			// A view-column table that this schema lacks is skipped instead of making the delete
			// fail.
			if (!dc.getDatabaseInformation().hasTable(t))
				continue;
			PreparedStatement ps = dc.prepareStatement("delete from " + t + " where tablename = ? and tablecolumnname = ?");
			try
			{
				for (String column : dropped)
				{
					// The table name is bound as given, not upper-cased like the column names.
					ps.setString(1, table);
					ps.setString(2, column);
					ps.executeUpdate();
				}
			}
			finally
			{
				ps.close();
			}
		}
		// Cleared only after both tables are processed; if a delete throws, the recorded drops
		// remain.
		dropped.clear();
	}
}
