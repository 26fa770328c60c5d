/*
 * Drops a view from the database, then deletes every metadata row naming it: the view's own rows
 * and those of the object of the same name. The name is uppercased to match the metadata and
 * lowercased in the drop.
 */
package psdi.dbmanage.statement;

import org.jdom.Element;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * drop_view: drops a view and its metadata (the view's rows and its object's).
 */
public class DropViewStatement extends ChangeStatement
{
	public DropViewStatement(Script script, Element fromElement)
	{
		super("drop_view", script, fromElement);
	}

	public void run() throws Exception
	{
		DatabaseConnection dc = getConnection();
		String view = getString("name").toUpperCase();
		dc.doSql("drop view " + view.toLowerCase(), true);
		String[][] rows = { { "maxview", "viewname" }, { "maxviewcfg", "viewname" }, { "maxviewcolumn", "viewname" }, { "maxviewcolumncfg", "viewname" },
				{ "maxattribute", "objectname" }, { "maxattributecfg", "objectname" }, { "maxobject", "objectname" }, { "maxobjectcfg", "objectname" } };
		// A table of the list that this database lacks is skipped, so a delete runs only where its
		// table exists.
		for (String[] r : rows)
			if (dc.getDatabaseInformation().hasTable(r[0]))
			{
				WhereSql ws = new WhereSql(" where ");
				ws.addColumnStringValue(r[1], view);
				dc.doSql("delete from " + r[0] + ws.generateWhereSql());
			}
	}
}
