package psdi.dbmanage.connection;

import com.ibm.tivoli.maximo.dbmanage.DatabaseType;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.connection.LoggingConnection;
import com.ibm.tivoli.maximo.dbmanage.connection.MTStorageType;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import psdi.configure.Util;
import psdi.dbmanage.FrameworkData;
import psdi.dbmanage.statement.AttributeInformation;
import psdi.dbmanage.statement.Script;
import psdi.dbmanage.statement.SpecifyIndexStatement;

/**
 * The connection the database change tools work through: it logs the SQL it runs (as its
 * LoggingConnection), knows the database (DatabaseInformation, the metadata in FrameworkData),
 * and makes the tables, columns, indexes and sequences the metadata describes.
 */
public class DatabaseConnection extends LoggingConnection
{
	/** A MAXSEQUENCE row. */
	public static final AttributeStorageDefinition SEQUENCE_ASD = new AttributeStorageDefinition(new String[] { "tbname", "name",
			"sequencename", "maxreserved" }, new AttributeClass[] { AttributeClass.String, AttributeClass.String, AttributeClass.String,
			AttributeClass.Long });

	/** MAXATTRIBUTE's columns and their classes (those the table has are used). */
	private static final Object[][] ATTRIBUTE_COLUMNS = { { "objectname", AttributeClass.String }, { "attributename", AttributeClass.String },
			{ "alias", AttributeClass.String }, { "attributeno", AttributeClass.Integer }, { "columnname", AttributeClass.String },
			{ "entityname", AttributeClass.String }, { "maxtype", AttributeClass.String }, { "length", AttributeClass.Integer },
			{ "scale", AttributeClass.Integer }, { "required", AttributeClass.Boolean }, { "persistent", AttributeClass.Boolean },
			{ "defaultvalue", AttributeClass.String }, { "domainid", AttributeClass.String }, { "classname", AttributeClass.String },
			{ "sameasobject", AttributeClass.String }, { "sameasattribute", AttributeClass.String }, { "title", AttributeClass.String },
			{ "remarks", AttributeClass.String }, { "isldowner", AttributeClass.Boolean }, { "mustbe", AttributeClass.Boolean },
			{ "ispositive", AttributeClass.Boolean }, { "userdefined", AttributeClass.Boolean }, { "canautonum", AttributeClass.Boolean },
			{ "autokeyname", AttributeClass.String }, { "searchtype", AttributeClass.String }, { "eauditenabled", AttributeClass.Boolean },
			{ "esigenabled", AttributeClass.Boolean }, { "mlsupported", AttributeClass.Boolean }, { "mlinuse", AttributeClass.Boolean },
			{ "localizable", AttributeClass.Boolean }, { "restricted", AttributeClass.Boolean }, { "primarykeycolseq", AttributeClass.Integer } };

	private FrameworkData fd = null;
	private DatabaseInformation di = null;
	private AttributeStorageDefinition completeAttributeDef = null;
	private HashMap<String, Boolean> columns = new HashMap<String, Boolean>();
	private Script script = null;
	private String context = null;

	public DatabaseConnection(Connection con) throws SQLException
	{
		// An existing LoggingConnection is unwrapped, so this wraps the underlying connection, not
		// another logging layer.
		super(con instanceof LoggingConnection ? ((LoggingConnection) con).getDelegate() : con);
		// With auto-commit off, work is kept only by the commits made here (scriptComplete,
		// unrulyStart, unrulyStop, rebuildTable) or by callers.
		delegate.setAutoCommit(false);
	}

	public FrameworkData getFrameworkData()
	{
		// Made at first use and kept for the connection's life.
		if (fd == null)
			fd = new FrameworkData(this);
		return fd;
	}

	public DatabaseInformation getDatabaseInformation()
	{
		if (di == null)
			di = new DatabaseInformation(this);
		return di;
	}

	public ServerType getServerType()
	{
		try
		{
			return getDatabaseInformation().getServerType();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Util getConfigureUtil()
	{
		return new Util(this, null, null);
	}

	public boolean isMultitenancyEnabled() throws SQLException
	{
		return false;
	}

	/**
	 * The script being run on the connection.
	 */
	public void setScript(Script script)
	{
		this.script = script;
	}

	public Script getScript()
	{
		return script;
	}

	/**
	 * The context (master, tenants, a tenant's code) the statements run in; null for none.
	 */
	public void setContext(String context) throws SQLException
	{
		this.context = context;
	}

	public String getContext()
	{
		return context;
	}

	/**
	 * The script is done: its work is committed.
	 */
	public void scriptComplete() throws SQLException
	{
		commit();
	}

	/**
	 * The statements from here to unrulyStop include DDL, which commits on its own: the work
	 * before them is committed first.
	 */
	public void unrulyStart() throws SQLException
	{
		commit();
	}

	/**
	 * Commits the DDL stretch, so the statements after it start a fresh transaction.
	 */
	public void unrulyStop() throws SQLException
	{
		commit();
	}

	public void doSql(String sql) throws SQLException
	{
		SQLUtility.doSql(this, sql);
	}

	/**
	 * With ignoreErrors a failing statement (dropping what is not there) is passed over.
	 */
	public void doSql(String sql, boolean ignoreErrors) throws SQLException
	{
		SQLUtility.doSql(this, sql, ignoreErrors);
	}

	public void doSql(List<String> sql) throws SQLException
	{
		for (String s : sql)
			doSql(s);
	}

	public boolean hasColumn(String table, String column) throws SQLException
	{
		// Keyed TABLE.COLUMN upper-cased, so the case of the names does not matter. Absence is
		// cached as well as presence. An entry must be removed when its column is added or
		// dropped, or it answers with the old state.
		String key = (table + "." + column).toUpperCase();
		Boolean has = columns.get(key);
		if (has == null)
		{
			has = Boolean.valueOf(getDatabaseInformation().hasTableColumn(table, column));
			columns.put(key, has);
		}
		return has.booleanValue();
	}

	/**
	 * The columns of MAXATTRIBUTE the tools read and write, as far as the table has them.
	 */
	public AttributeStorageDefinition getCompleteAttributeDef() throws SQLException
	{
		if (completeAttributeDef == null)
		{
			// Built once. Columns this database's MAXATTRIBUTE lacks are left out, so reads and
			// writes name only real columns.
			completeAttributeDef = new AttributeStorageDefinition(new String[0]);
			for (Object[] c : ATTRIBUTE_COLUMNS)
				if (hasColumn("MAXATTRIBUTE", (String) c[0]))
					completeAttributeDef.addDefinition((String) c[0], (AttributeClass) c[1]);
		}
		return completeAttributeDef;
	}

	public TextSearchModel getTextSearchModel(String objectName)
	{
		return new TextSearchModel(this, objectName);
	}

	/**
	 * The storage (tablespace) new tables and indexes go to; the platform's default.
	 */
	public String getDefaultStoragePartition()
	{
		return null;
	}

	public String getDefaultIndexPartition()
	{
		return null;
	}

	/**
	 * Makes MAXATTRIBUTESEQ give ids above those MAXATTRIBUTE holds.
	 */
	public void syncMaxAttrSeq() throws SQLException
	{
		if (!hasColumn("MAXATTRIBUTE", "MAXATTRIBUTEID"))
			return;
		// With MAXATTRIBUTE empty, max is null and the sequence starts at 1. With a highest id of
		// 41 it starts at 42.
		Long max = SQLUtility.selectFirstLong(this, "select max(maxattributeid) from maxattribute");
		// Errors are ignored, since the sequence may not exist yet.
		doSql("drop sequence maxattributeseq", true);
		doSql("create sequence maxattributeseq start with " + ((max == null ? 0 : max.longValue()) + 1));
	}

	private String columnDefinition(AttributeInformation attr) throws SQLException
	{
		return attr.getString("columnname").toLowerCase() + " "
				+ DatabaseType.getDatabaseType(attr.getString("maxtype"), attr.getIntegerObject("length"), attr.getIntegerObject("scale"), getDatabaseInformation());
	}

	/**
	 * Creates the table of the persistent attributes.
	 */
	public void doCreateTable(String table, boolean temporary, List<AttributeInformation> attributes, String uniqueColumn, String storagePartition,
			String indexPartition, String trigRoot, MTStorageType storageType) throws SQLException
	{
		List<String> cols = new ArrayList<String>();
		// Non-persistent attributes get no column.
		for (AttributeInformation attr : attributes)
			if (attr.getBoolean("persistent"))
				cols.add(columnDefinition(attr));
		doSql("create table " + table.toLowerCase() + " (" + String.join(", ", cols) + ")");
	}

	/**
	 * Adds the columns of the persistent attributes; false when the table must be rebuilt
	 * instead.
	 */
	public boolean addTableColumns(List<AttributeInformation> attributes) throws SQLException
	{
		for (AttributeInformation attr : attributes)
		{
			// Non-persistent attributes and columns the table already has are skipped.
			if (!attr.getBoolean("persistent") || hasColumn(attr.getString("objectname"), attr.getString("columnname")))
				continue;
			try
			{
				doSql("alter table " + attr.getString("objectname").toLowerCase() + " add " + columnDefinition(attr));
				// Removing the cached entry makes the next hasColumn ask the database again.
				columns.remove((attr.getString("objectname") + "." + attr.getString("columnname")).toUpperCase());
			}
			catch (SQLException e)
			{
				// Stops at the first failure, and the columns added before it stay. False tells
				// the caller to rebuild the table.
				return false;
			}
		}
		return true;
	}

	/**
	 * Changes the column to the new definition; false when the database cannot (the table must be
	 * rebuilt).
	 */
	public boolean alterTableColumn(AttributeInformation newDef, AttributeInformation oldDef) throws SQLException
	{
		try
		{
			// Any SQLException means the column could not be changed in place, and false leads to
			// a rebuild.
			doSql("alter table " + newDef.getString("objectname").toLowerCase() + " modify (" + columnDefinition(newDef) + ")");
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public boolean dropTableColumn(String table, String column) throws SQLException
	{
		try
		{
			// False also when the column is not there.
			doSql("alter table " + table.toLowerCase() + " drop column " + column.toLowerCase());
			columns.remove((table + "." + column).toUpperCase());
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Makes the table again from its persistent attributes in MAXATTRIBUTE, keeping the rows of
	 * the columns it still has, and its indexes in MAXSYSINDEXES (each key in its MAXSYSKEYS order).
	 */
	public void rebuildTable(String table, List<AttributeInformation> existing, List<AttributeInformation> modified,
			List<AttributeInformation> added) throws Exception
	{
		String t = table.toLowerCase();
		// For example, asset is copied to xxasset. A copy left by an earlier run is dropped first,
		// with errors ignored.
		String copy = "xx" + t;
		doSql("drop table " + copy, true);
		doSql("create table " + copy + " as select * from " + t);
		// The new shape comes from MAXATTRIBUTE, not from the lists passed in.
		List<AttributeInformation> attrs = getFrameworkData().getAttributeDefinitions("objectname = " + SQLUtility.bind(table.toUpperCase())
				+ " and persistent = 1");
		// Only columns both in the copy and still persistent carry rows over. New columns start
		// empty, and dropped ones are not copied.
		List<String> kept = new ArrayList<String>();
		for (AttributeInformation a : attrs)
			if (hasColumn(copy, a.getString("columnname")))
				kept.add(a.getString("columnname").toLowerCase());
		// Dropping the table drops its indexes too; they are remade after it.
		doSql("drop table " + t);
		// Every cached answer about the table is stale once it is gone.
		columns.clear();
		SQLException refused = null;
		try
		{
			doCreateTable(table, false, attrs, null, null, null, null, null);
			doSql("insert into " + t + " (" + String.join(", ", kept) + ") select " + String.join(", ", kept) + " from " + copy);
			doSql("drop table " + copy);
		}
		catch (SQLException e)
		{
			// the database refuses the new definition (a MAXTYPE that is none): the table is put back
			// as it was, with its rows
			refused = e;
			// Puts the old table back under its name, with its rows, whatever state the failed
			// create left.
			doSql("drop table " + t, true);
			doSql("alter table " + copy + " rename to " + t);
		}
		// Runs after both success and failure, since either way the table lost its indexes. Text
		// search indexes are not remade here. Each create ignores errors.
		for (String ix : SQLUtility.listAllStrings(this, "select name from maxsysindexes where tbname = ? and textsearch = 0", table.toUpperCase()))
		{
			// Keys in colseq order, DESC kept. For example, SITEID DESC then ASSETNUM gives
			// "siteid desc, assetnum".
			List<String> keys = SQLUtility.listAllStrings(this, "select colname || case when ordering = 'DESC' then ' desc' else '' end from maxsyskeys where ixname = ? order by colseq", ix);
			String rule = SQLUtility.selectFirstString(this, "select uniquerule from maxsysindexes where name = ?", ix);
			// Uniquerule D makes a plain index; any other rule makes a unique one.
			doSql("create " + ("D".equals(rule) ? "" : "unique ") + "index " + ix.toLowerCase() + " on " + t + " (" + String.join(", ", keys).toLowerCase() + ")", true);
		}
		// Thrown only after the indexes are back, so the old table is left whole.
		if (refused != null)
			throw refused;
		// Reached only when the new table took the rows.
		commit();
	}

	public void dropTable(String table) throws SQLException
	{
		doSql("drop table " + table.toLowerCase(), true);
		// Cleared whole, since any column of the table may be cached.
		columns.clear();
	}

	/**
	 * Creates the sequence a MAXSEQUENCE row names, starting after its maxreserved, and adds the
	 * row.
	 */
	public void createSequence(AttributeStorage def) throws SQLException
	{
		// For example, maxreserved 1000 starts the sequence at 1001, and the row records 1000.
		// Unset starts at 1, and the row records 0.
		long start = def.isSet("maxreserved") ? def.getLong("maxreserved").longValue() + 1 : 1;
		doSql("create sequence " + def.getString("sequencename").toLowerCase() + " start with " + start);
		PreparedStatement ps = prepareStatement("insert into maxsequence (tbname, name, sequencename, maxreserved) values (?, ?, ?, ?)");
		try
		{
			ps.setString(1, def.getString("tbname"));
			ps.setString(2, def.getString("name"));
			ps.setString(3, def.getString("sequencename"));
			ps.setLong(4, start - 1);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	public void dropTableSequence(String table, String sequence) throws SQLException
	{
		// Errors are ignored, so a missing sequence does not stop the drop.
		doSql("drop sequence " + sequence.toLowerCase(), true);
	}

	/**
	 * Drops the sequences MAXSEQUENCE gives the table, and their rows.
	 */
	public void dropTableSequences(String table) throws SQLException
	{
		// Table names are upper-cased to match MAXSEQUENCE. The sequences go before their rows,
		// which name them.
		for (String seq : SQLUtility.listAllStrings(this, "select sequencename from maxsequence where tbname = ?", table.toUpperCase()))
			dropTableSequence(table, seq);
		PreparedStatement ps = prepareStatement("delete from maxsequence where tbname = ?");
		try
		{
			ps.setString(1, table.toUpperCase());
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/**
	 * The unique index, marked required, of the table's unique id column.
	 */
	public void createUniqueAttrIndex(Script script, String table, String column) throws Exception
	{
		// No unique column, no index.
		if (column == null)
			return;
		// Built from no element and filled in here.
		SpecifyIndexStatement sis = new SpecifyIndexStatement(script, null);
		sis.set("object", table);
		sis.set("unique", Boolean.TRUE);
		sis.set("required", Boolean.TRUE);
		sis.set("keydef", column);
		sis.run();
	}
}
