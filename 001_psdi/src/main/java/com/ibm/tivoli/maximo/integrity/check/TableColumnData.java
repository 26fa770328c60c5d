/*
 * Builds a map of the tables listed in MAXTABLE and fills each entry with its persistent
 * attributes. The platform subclass then adds what the database holds, and each column is sorted
 * into one of four problem lists, each reported on its own. The map is built fresh on every
 * check() call and is shared with loadDatabaseDefinitions, which must run after the metadata is
 * loaded. The check runs only on databases that are not pre-Merlin and have no pending
 * configuration changes.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.DatabaseType;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.IntegrityCheck;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Compares the columns the metadata (MAXATTRIBUTE) gives each table with the columns the database
 * holds: columns on one side only, columns of another kind, and character columns shorter than
 * their attribute. A subclass reads the database's side for its platform.
 */
public abstract class TableColumnData extends IntegrityCheck
{
	/** The tables of MAXTABLE, by name, each with the columns of both sides. */
	protected Map<String, TableData> tableColumnData;

	public TableColumnData(DatabaseInformation di, ReportCollector rc, ValidateLogger vl)
	{
		super(di, rc, vl);
	}

	/**
	 * Adds the database's definition of every column of the tables in tableColumnData.
	 */
	protected abstract void loadDatabaseDefinitions() throws SQLException;

	public MXException getTitle()
	{
		return new MXApplicationException("configdb", "verifycolumns");
	}

	public boolean conditionsCheck() throws Exception
	{
		return !di.isPreMerlin();
	}

	public boolean prerequisitesCheck()
	{
		return !di.hasPendingChanges();
	}

	protected void check() throws Exception
	{
		tableColumnData = new TreeMap<String, TableData>();
		// Only tables named in MAXTABLE get an entry, so attributes of any other entity find no
		// TableData below and are dropped.
		for (String tbname : SQLUtility.listAllStrings(di.getConnection(), "select tablename from maxtable"))
			tableColumnData.put(tbname, new TableData(tbname));
		// Only persistent attributes with a column name are loaded, so non-persistent attributes
		// are never reported as missing from the database.
		List<AttributeStorage> defs = SQLUtility.selectAll(di.getConnection(), "select " + TableData.MAXTYPEDEF.getSelectColumns()
				+ " from maxattribute where persistent = 1 and columnname is not null", TableData.MAXTYPEDEF);
		for (AttributeStorage as : defs)
		{
			TableData td = tableColumnData.get(as.getString("entityname"));
			if (td != null)
				td.addMaximoDefinition(as.getString("columnname"), as.getString("maxtype"), as.getInt("length"), as.getInt("scale"),
						as.getBoolean("required"), as.getInt("attributeno"));
		}
		// Must follow the metadata load, since the subclass adds its definitions to the TableData
		// entries created above.
		loadDatabaseDefinitions();

		List<String> notInDatabase = new LinkedList<String>();
		List<String> notInMaximo = new LinkedList<String>();
		List<String> wrongKind = new LinkedList<String>();
		List<String> tooShort = new LinkedList<String>();
		for (TableData td : tableColumnData.values())
		{
			// For a paired table the one-side tests are skipped and every column goes straight to
			// the type comparison.
			if (td.columnDataPaired())
			{
				for (ColumnData cd : td.getColumnData())
					compare(cd, wrongKind, tooShort);
				continue;
			}
			for (ColumnData cd : td.getColumnData())
			{
				String name = cd.getTableName() + "." + cd.getColumnName();
				// A column with no database definition is listed as missing from the database
				// before anything else is tested; one with only a database definition is listed as
				// unknown to the metadata.
				if (!cd.hasDatabaseDef())
					notInDatabase.add(name);
				else if (!cd.hasMaximoDef())
					notInMaximo.add(name);
				else
					compare(cd, wrongKind, tooShort);
			}
		}
		// Columns found only in the database are a warning, while the other three lists are
		// errors; an empty list produces no report.
		report("COLUMNNOTINDB", Level.ERROR, notInDatabase);
		report("COLUMNNOTINMAXIMO", Level.WARN, notInMaximo);
		report("COLUMNWRONGTYPE", Level.ERROR, wrongKind);
		report("COLUMNTOOSHORT", Level.ERROR, tooShort);
	}

	/**
	 * The kind of a type: character, whole number, decimal, binary, or the type itself.
	 */
	private static String kind(String maxtype)
	{
		// The sets are tested in this order, so a type in more than one set takes the first kind
		// that matches; YORN counts as a whole number.
		if (DatabaseType.STRINGTYPES.contains(maxtype))
			return "ALN";
		if (DatabaseType.INTEGERTYPES.contains(maxtype) || "YORN".equals(maxtype))
			return "INTEGER";
		if (DatabaseType.DECIMALTYPES.contains(maxtype))
			return "DECIMAL";
		if (DatabaseType.CRYPTOTYPES.contains(maxtype))
			return "CRYPTO";
		return maxtype;
	}

	private void compare(ColumnData cd, List<String> wrongKind, List<String> tooShort) throws SQLException
	{
		// The database's type, length and scale are mapped back to a metadata type; when nothing
		// maps, the column is skipped rather than reported.
		AttributeStorage dbDef = DatabaseType.getMaxDef(di, cd.getDbType(), cd.getDbLength(), cd.getDbScale());
		if (dbDef == null || dbDef.getString("maxtype") == null)
			return;
		String name = cd.getTableName() + "." + cd.getColumnName();
		String maxKind = kind(cd.getMaxType());
		String dbKind = kind(dbDef.getString("maxtype"));
		// An INTEGER attribute in a DECIMAL column passes, but a DECIMAL attribute in an integer
		// column does not. Length is compared only for character kinds: an ALN(50) attribute in a
		// column that maps to length 30 is too short, and if either length is null nothing is
		// reported.
		if (!maxKind.equals(dbKind) && !(maxKind.equals("INTEGER") && dbKind.equals("DECIMAL")))
			wrongKind.add(name + " " + cd.getMaxType() + " / " + cd.getDbDefinition());
		else if (maxKind.equals("ALN") && cd.getMaxLength() != null && dbDef.getInt("length") != null
				&& dbDef.getInt("length").intValue() < cd.getMaxLength().intValue())
			tooShort.add(name + " " + cd.getMaxType() + "(" + cd.getMaxLength() + ") / " + cd.getDbDefinition());
	}

	private void report(String key, Level level, List<String> items) throws Exception
	{
		if (items.isEmpty())
			return;
		// All items of one problem kind go into a single message with no repair attached.
		ICMessage icm = new ICMessage(level, new MXApplicationException("configdb", key));
		icm.addToList(items);
		reportProblem(new Report(icm, di, null, vl));
	}
}
