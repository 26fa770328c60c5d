package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.connection.MaximoIndex;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * drop_index: drops the index named, or the indexes of the object whose keys are exactly the
 * columns of the indexkey parts, and their MAXSYSINDEXES and MAXSYSKEYS rows.
 */
public class DropIndexStatement extends ChangeStatement
{
	public DropIndexStatement(Script script, Element fromElement)
	{
		super("drop_index", script, fromElement);
	}

	/**
	 * Names are kept in upper case for the metadata rows and lower-cased only in the drop SQL.
	 */
	public void run() throws Exception
	{
		DatabaseConnection dc = getConnection();
		List<String> names = new ArrayList<String>();
		if (isSet("name"))
			names.add(getString("name").toUpperCase());
		else
		{
			List<String> columns = new ArrayList<String>();
			for (StatementElement key : getChildren())
				columns.add(key.getString("column"));
			// When no index on the object has those columns the list stays empty and nothing is
			// dropped.
			names.addAll(SQLUtility.listAllStrings(dc, "select name from ("
					+ MaximoIndex.findIndexQuery(getString("object"), false, columns) + ") ix"));
		}
		for (String name : names)
		{
			// The index goes before its MAXSYSKEYS and MAXSYSINDEXES rows, so those rows are
			// removed only after the drop SQL has run.
			dc.doSql("drop index " + name.toLowerCase(), true);
			SQLUtility.doSql(dc, "delete from maxsyskeys where ixname = ?", name);
			SQLUtility.doSql(dc, "delete from maxsysindexes where name = ?", name);
		}
	}
}
