package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;

/**
 * Compare a base table to a matching config table to find mismatches.
 * <p>
 * For instance, does maxmessages table contain values which do not match the values in maxmessagescfg?
 */
public abstract class ConfigTableCheck extends CheckTenantData {

	/** Base table such as maxmessages */
	private String baseTable = null;

	/** paired config table such as maxmessagescfg */
	private String configTable = null;

	/** single or composite key of table */
	private String[] tableKeys = null;

	/** tableKeys converted to lowercase */
	private String[] lowercaseTableKeys = null;

	/** Columns to not compare */
	private String[] ignoreColumns = null;

	/** key of the message reported for a mismatch */
	private String msgKey = "CONFIGMISMATCH";

	/**
	 * Constructor.
	 * 
	 * @param mdi
	 *            database information
	 * @param ic
	 *            information collector
	 * @param vl
	 *            Validation logger
	 */
	public ConfigTableCheck(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl) {
		super(mdi, ic, vl);
	}

	/**
	 * Inform check which tables to compare.
	 * 
	 * @param baseTable
	 *            name of base table for comparison
	 * @param tableKeys
	 *            field or fields which match rows between base and config table
	 */
	protected void setTableAndKeys(String baseTable, String... tableKeys) {
		// The base name is lowercased and the config name is that name plus "CFG" lowercased, so
		// "MAXMESSAGES" pairs with "maxmessagescfg". Both names go into SQL as they stand.
		this.baseTable = baseTable.toLowerCase();
		String cfgTable = baseTable + "CFG";
		configTable = cfgTable.toLowerCase();

		// Save the keys
		this.tableKeys = tableKeys;

		// Store lowercase version
		lowercaseTableKeys = new String[tableKeys.length];
		// tableKeys keeps the caller's case for removing keys from the column list and for labels
		// in messages. The lowercase copy is used in SQL aliases and storage lookups, so the two
		// arrays must stay index-aligned.
		for (int i = 0; i < tableKeys.length; ++i) {
			lowercaseTableKeys[i] = tableKeys[i].toLowerCase();
		}
	}

	/**
	 * Inform check which columns to ignore. Do not compare base table to config table for these columns.
	 * <p>
	 * If the subclass calls with null (or no parameters) or never calls, then only the keys are ignored.
	 * 
	 * @param ignoreColumns
	 *            columns for which to not compare
	 */
	protected void setColumnsToIgnore(String... ignoreColumns) {
		// A null or empty array means only the key columns are left out of the comparison.
		this.ignoreColumns = ignoreColumns;
	}

	/**
	 * Set the key for the message in the appropriate properties files. Note that
	 * the message will receive these arguments:
	 * <p>
	 * arg1 = baseTable arg2 = configTable arg3 = key values concatenated arg4 =
	 * column name with values that do not match arg5 = value in basetable arg6 =
	 * value in config table
	 * 
	 * @param msgKey
	 *            key such as "configMisMatch"
	 */
	protected void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
	}

	/**
	 * Compare every defined column in base table with every defined column in
	 * config table. The columns which are in the primary key are ignored.
	 * Note, also check that every row in the config table is present in the
	 * base table.
	 * 
	 * @param dc
	 *            database connection
	 * @param vl
	 *            logger
	 */
	@Override
	public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception {
		// List all base columns which are maximo
		String query = StringUtility.replaceAll("select attributename from maxattribute where objectname = '<table>' and persistent = 1 order by attributeno",
				new Object[] { "<table>", baseTable.toUpperCase() });
		// Column names come back exactly as stored in maxattribute. The removals below match keys
		// and ignored columns case-sensitively against these names, so they must be given in the
		// same case.
		List<String> baseTableColumns = SQLUtility.listAllStrings(dc, query);

		// Remove all key columns
		for (String keyCol : tableKeys)
			baseTableColumns.remove(keyCol);

		// Remove all ignore columns
		if (ignoreColumns != null)
			for (String ignCol : ignoreColumns)
				baseTableColumns.remove(ignCol);

		// The report will contain
		// 1) The base table value
		// 2) The config table value
		// 3) the key of the base table

		// Diff between base and config table for this column
		StringBuilder template = new StringBuilder();
		// <column> is a placeholder that is filled in once per compared column in the loop below.
		template.append("select b.<column> as basevalue, c.<column> as cfgvalue");

		// Setup the key columns in select fields
		for (String keyCol : lowercaseTableKeys)
			template.append(", b.").append(keyCol).append(" as ").append(keyCol);

		// Both tables are joined with an implicit comma join. The key equalities appended below
		// supply the join condition, so at least one key is needed or every row pairs with every
		// row.
		template.append(" from ").append(baseTable.toLowerCase()).append(" b, ").append(configTable.toLowerCase()).append(" c where ");

		// Add NULL check
		template.append(" (b.<column> is null and c.<column> is not null or b.<column> is not null and c.<column> is null or b.<column> <> c.<column>)");

		// Join by keys
		for (String keyCol : lowercaseTableKeys) {
			template.append(" and b.").append(keyCol).append(" = c.").append(keyCol);
		}

		// basevalue and cfgvalue are declared without a class, and the key columns are read as
		// strings.
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "basevalue", "cfgvalue" });

		// Add in key column string columns
		for (String keyCol : lowercaseTableKeys)
			asd.addDefinition(keyCol, AttributeClass.String);

		// Restrict configuration data to current tenant
		template.append(getTenantClause("c"));

		// Finally run the query for each base column
		for (String column : baseTableColumns) {
			// Each base column produces its own query and result list, so a row that differs in
			// several columns is reported once per column.
			String select = StringUtility.replaceAll(template.toString(), new Object[] { "<column>", column.toLowerCase() });
			List<AttributeStorage> diffList = SQLUtility.selectAll(dc, select, asd);
			for (AttributeStorage as : diffList) {
				// The six arguments follow the order documented on setMsgKey. The key values are
				// joined with "." to form one argument, for example "EN.BMXAA1234".
				Object[] param = new Object[6];
				param[0] = baseTable;
				param[1] = configTable;
				List<String> keyValues = new ArrayList<String>(tableKeys.length);
				for (String keyCol : lowercaseTableKeys) {
					keyValues.add(as.getString(keyCol));
				}
				param[2] = StringUtility.createListString(".", keyValues.toArray(new String[keyValues.size()]));
				param[3] = column;
				param[4] = as.getString("basevalue");
				param[5] = as.getString("cfgvalue");
				MXException mxe = new MXApplicationException("configdb", msgKey, param);
				ICMessage icm = new ICMessage(mxe);
				Report report = new Report(icm, di, null, vl);
				reportProblem(report);
			}
		}

		// This runs after the per-column diffs, because config rows with no base row never appear
		// in the joined query above.
		unmatchedRowsCheck(dc);
	}

	/**
	 * Verify that no rows in the config table exist which do not have the same
	 * key values as a row in the base table.
	 * 
	 * @param dc
	 *            connection
	 * @throws Exception
	 *             for connection or sql problems
	 */
	private void unmatchedRowsCheck(Connection dc) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("select ");

		// Add in key columns for selection
		sql.append(StringUtility.createCommaString(lowercaseTableKeys));
		// The subquery refers to the base table without an alias and qualifies only the config
		// side by its full name, which keeps each key comparison unambiguous.
		sql.append(" from ").append(configTable);
		sql.append(" where not exists (select 1 from ").append(baseTable).append(" where ");

		// Create the clause to join keys
		String[] keyClauses = new String[tableKeys.length];
		for (int i = 0; i < tableKeys.length; ++i) {
			String keyCol = lowercaseTableKeys[i];
			String clause = keyCol + " = " + configTable + "." + keyCol;
			keyClauses[i] = clause;
		}

		// With two keys the condition is "k1 = cfg.k1 and k2 = cfg.k2". The query is only valid
		// with at least one key.
		sql.append(StringUtility.createListString(" and ", keyClauses));
		sql.append(")");

		// Build storage for string columns
		AttributeStorageDefinition asd = new AttributeStorageDefinition(lowercaseTableKeys);

		List<AttributeStorage> extraList = SQLUtility.selectAll(dc, sql.toString(), asd);
		for (AttributeStorage as : extraList) {
			List<String> keyValues = new ArrayList<String>(tableKeys.length);
			for (int i = 0; i < tableKeys.length; ++i) {
				// Each key value is labelled with its caller-cased column name, for example "APP
				// WOTRACK".
				keyValues.add(tableKeys[i] + " " + as.getString(lowercaseTableKeys[i]));
			}
			String keyParam = StringUtility.createListString(", ", keyValues.toArray(new String[keyValues.size()]));
			MXException mxe = new MXExceptionWithDefault("configdb", "extraCFGrow",
					"The {0} table contains a row that does not have a corresponding column in the paired " +
							"table {1}. {2}. If database configuration changes are pending, run the ConfigDB utility. " +
							" If no configuration changes are pending, delete this row from the maxviewcolumn table by using an SQL utility.",
					new Object[] { configTable, baseTable, keyParam });
			ICMessage icm = new ICMessage(mxe);
			reportProblem(new Report(icm, di, null, vl));
		}
	}

	/**
	 * Get the title of this check.
	 */
	@Override
	public abstract MXException getTitle();

	/**
	 * The check can be run in all states.
	 */
	@Override
	public boolean conditionsCheck() throws SQLException {
		// Returning true lets this check run in every database state.
		return true;
	}

	/**
	 * Success for this check does not depend on any other checks
	 */
	@Override
	public boolean prerequisitesCheck() {
		return true;
	}
}
