package psdi.dbmanage.connection;

import com.ibm.tivoli.maximo.dbmanage.DatabaseType;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.util.LinkedHashSet;
import java.util.Set;

import psdi.dbmanage.statement.AttributeInformation;
import psdi.dbmanage.statement.Script;
import psdi.dbmanage.statement.SpecifyIndexStatement;

/**
 * The text search of one object's table: its search types, which of its columns are searched as
 * text (search type TEXT), and their text search indexes in MAXSYSINDEXES.
 */
public class TextSearchModel
{
	private DatabaseConnection dc;
	private String objectName;
	/**
	 * Defaults to true, and only addedAttribute consults it.
	 */
	private boolean persistent = true;
	/**
	 * Upper-case column names in the order the changes arrive, with one entry per column.
	 */
	private Set<String> added = new LinkedHashSet<String>();
	private Set<String> dropped = new LinkedHashSet<String>();

	public TextSearchModel(DatabaseConnection dc, String objectName)
	{
		this.dc = dc;
		this.objectName = objectName;
	}

	public void setTablePersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * The search type a new attribute gets when it names none: NONE for values that cannot be
	 * searched (not persistent, encrypted, binary), TEXT for long descriptions, WILDCARD for
	 * character columns, EXACT for the rest.
	 */
	public String getNewAttributeSearchType(AttributeInformation attr)
	{
		if (attr.isSet("searchtype"))
			return attr.getString("searchtype").toUpperCase();
		String name = attr.getString("attribute");
		String maxtype = attr.getString("maxtype");
		// This is tested before persistence, so even a non-persistent long description gets TEXT.
		if (name != null && (name.endsWith("LONGDESCRIPTION") || name.equals("LDTEXT")))
			return "TEXT";
		if (!attr.getBoolean("persistent") || maxtype.startsWith("CRYPTO") || maxtype.equals("BLOB"))
			return "NONE";
		return DatabaseType.STRINGTYPES.contains(maxtype) ? "WILDCARD" : "EXACT";
	}

	private static boolean isText(AttributeInformation attr)
	{
		// Only a persistent column can be text searched, whatever its search type.
		return attr.getBoolean("persistent") && "TEXT".equalsIgnoreCase(attr.getString("searchtype"));
	}

	public void addedAttribute(AttributeInformation attr)
	{
		// On a non-persistent table, new attributes are never recorded.
		if (persistent && isText(attr))
			added.add(attr.getString("attribute").toUpperCase());
	}

	public void modifiedAttribute(AttributeInformation newDef, AttributeInformation oldDef)
	{
		// Only a change across TEXT counts. A column that stays TEXT, or stays non-TEXT, records
		// nothing.
		if (isText(newDef) && !isText(oldDef))
			added.add(newDef.getString("attribute").toUpperCase());
		else if (!isText(newDef) && isText(oldDef))
			dropped.add(newDef.getString("attribute").toUpperCase());
	}

	public void droppedAttribute(String attribute)
	{
		// Recorded whatever its search type; the deletes simply match no rows when the column had
		// no text index.
		dropped.add(attribute.toUpperCase());
	}

	/**
	 * A text searched column needs the language of its text: true when the attribute will be one.
	 */
	public boolean isLangCodeNeeded(AttributeInformation attr)
	{
		return isText(attr);
	}

	public boolean textSearchOnTableChanged()
	{
		return !added.isEmpty() || !dropped.isEmpty();
	}

	/**
	 * True when a column of the table is (or is about to be) searched as text.
	 */
	public boolean hasTableTextSearchColumns() throws Exception
	{
		if (!added.isEmpty())
			return true;
		// Otherwise only the indexes already stored count.
		return SQLUtility.exists(dc, "select 1 from maxsysindexes where tbname = ? and textsearch = 1", objectName);
	}

	/**
	 * Records the text search indexes of the columns that became text searched.
	 */
	public void executeUpdates(Script script) throws Exception
	{
		for (String column : added)
		{
			// One single-column text search index per added column.
			SpecifyIndexStatement sis = new SpecifyIndexStatement(script, null);
			sis.set("object", objectName);
			sis.set("textsearch", Boolean.TRUE);
			sis.set("keydef", column);
			sis.run();
		}
		// Cleared so a second call does not record the indexes again. Drops run after the adds.
		added.clear();
		executeDrops(script);
	}

	/**
	 * Removes the text search indexes of the columns that are no longer text searched.
	 */
	public void executeDrops(Script script) throws Exception
	{
		for (String column : dropped)
		{
			// Index rows go first, so the key delete then finds this column's keys left without an
			// index.
			String where = " where textsearch = 1 and tbname = ? and name in (select ixname from maxsyskeys where colname = ?)";
			SQLUtility.doSql(dc, "delete from maxsysindexes" + where, objectName, column);
			SQLUtility.doSql(dc, "delete from maxsyskeys where colname = ? and ixname not in (select name from maxsysindexes)", column);
		}
		dropped.clear();
	}

	/**
	 * The table is being dropped: its text search indexes go.
	 */
	public void dropTable() throws Exception
	{
		String where = " where textsearch = 1 and tbname = ?";
		// Keys go first, while the index rows still identify them. Deleting the indexes first
		// would leave the keys unmatched.
		SQLUtility.doSql(dc, "delete from maxsyskeys where ixname in (select name from maxsysindexes" + where + ")", objectName);
		SQLUtility.doSql(dc, "delete from maxsysindexes" + where, objectName);
	}
}
