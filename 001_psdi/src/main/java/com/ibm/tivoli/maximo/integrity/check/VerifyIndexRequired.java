package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.IntegrityCheck;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import psdi.util.MXException;

/**
 * Confirm that if there are unique id columns, then a unique required unique index exists.
 *
 */
public class VerifyIndexRequired extends IntegrityCheck {

	public VerifyIndexRequired(DatabaseInformation di, ReportCollector rc, ValidateLogger vl) {
		super(di, rc, vl);
    }

	public MXException getTitle() {
		return new MXExceptionWithDefault("integrity", "VerifyIndexRequired", "Verifying internal index settings.");
	}

	public boolean conditionsCheck() throws SQLException {
		return !di.isPreMerlin();
	}

	public boolean prerequisitesCheck() {
		return true;
	}
	
	@Override
	protected void check() throws Exception {
		Connection dc = di.getConnection();
		
		// Get a map of the table to unique column.
		TreeMap<String, String> tableUniqueIDMap = new TreeMap<>();
		AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "tablename", "uniquecolumnname" });
		// Only tables with a unique id column take part; rows with a null uniquecolumnname never
		// reach the map, so such tables are never checked.
		String query = "select " + asd.getSelectColumns() + " from maxtable where uniquecolumnname is not null order by tablename";
		List<AttributeStorage> list = SQLUtility.selectAll(dc, query, asd);

		for (AttributeStorage as : list) {
		    // Keyed by table name, so a repeated tablename row would keep only the last unique
		    // column read.
		    tableUniqueIDMap.put(as.getString("tablename"), as.getString("uniquecolumnname"));
		}

	    // Get, per table, the unique index that should be marked required (on DB2 the primary key index,
	    // otherwise the single column unique index on the unique id column)
		TreeMap<String, String> tableRequiredMap = new TreeMap<>();
		AttributeStorageDefinition asd1 = new AttributeStorageDefinition(new String[] { "tablename", "name" });
        String query1;
        // On DB2 the expected index is the primary key index from the catalog, in the current
        // schema only; other servers instead look for a unique index whose sole key column is the
        // unique id column.
        if (di.getServerType() == ServerType.DB2) {
            query1 = "select tabname as tablename, indname as name from syscat.indexes where uniquerule = 'P' and tabschema = current schema";
        }
        else {
            // The not exists clause rejects composite indexes: an index on (uniqueid, x) has a key
            // at colseq 2 and so is not counted.
            query1 = "select tablename, name from maxsysindexes i, maxtable t where i.tbname = t.tablename and i.uniquerule = 'U' and exists (select 1 from maxsyskeys where ixname = i.name and colseq = 1 and colname = t.uniquecolumnname) and not exists (select 1 from maxsyskeys where ixname = i.name and colseq > 1) ";
        }
        List<AttributeStorage> list1 = SQLUtility.selectAll(dc, query1, asd1);
        for (AttributeStorage as : list1) {
            // If a table has more than one qualifying index, only the last row read is kept as the
            // expected one.
            tableRequiredMap.put(as.getString("tablename"), as.getString("name"));
        }
		
		// Then get a list of all the required indexes per table from maxsysindexes
		TreeMap<String, List<String>> tableRequiredListMap = new TreeMap<>();
		String query2 = "select tbname, name from maxsysindexes where required = 1 ";
		AttributeStorageDefinition asd2 = new AttributeStorageDefinition(new String[] { "tbname", "name" });
		List<AttributeStorage> list2 = SQLUtility.selectAll(dc, query2, asd2);
		for (AttributeStorage as : list2) {
		    String tbname = as.getString("tbname");
		    String ixname = as.getString("name");
		    // Group every index flagged required by its table, so a table may list several.
		    List<String> tableList = tableRequiredListMap.get(tbname);
		    if (tableList == null) {
		        tableList = new LinkedList<>();
		        tableRequiredListMap.put(tbname, tableList);
		    }
		    tableList.add(ixname);
		}
		
		// Now for each unique column decide if its ok.
		List<String> tablesMissingReqd = new LinkedList<>();
		List<String> tablesReqdNotMarked = new LinkedList<>();
		List<String> tablesMismarkedReqd = new LinkedList<>();
		for (Map.Entry<String, String> entry : tableUniqueIDMap.entrySet()) {
		    String tableName = entry.getKey();
		    String correctReqdIndex = tableRequiredMap.get(tableName);
		    List<String> markedRequired = tableRequiredListMap.get(tableName);
		    if (correctReqdIndex == null) {
		        // table is missing a required index for the unique id
		        tablesMissingReqd.add(tableName);
		    }
		    else {
		        // table has the unique id index; remove it from the marked list so only mismarked ones remain
		        boolean requiredMarkedReqd = markedRequired != null && markedRequired.remove(correctReqdIndex);
		        if (!requiredMarkedReqd) {
		            // table has the required index but unique is not marked required - should be
		            tablesReqdNotMarked.add(tableName);
		        }
		    }
		    // Runs for a table in both branches: a table missing its index may still have other
		    // indexes flagged required.
		    if (markedRequired != null && !markedRequired.isEmpty()) {
		        tablesMismarkedReqd.add(tableName);
		    }
		}
		
		if (!tablesMissingReqd.isEmpty()) {
		    // One or more tables has unique column without a unique index.
		    // No automatic repair is offered.
		    MXException mxe = new MXExceptionWithDefault("integrity", "MissingReqdIndx", "The following tables lack the required index on the unique ID column.");
		    ICMessage icm = new ICMessage(mxe);
		    icm.addToList(tablesMissingReqd);
		    // No repair: creating the index needs a decision the check cannot make.
		    Repair r = null;
		    Report report = new Report(icm, di, r, vl);
		    reportProblem(report);
		}

		if (!tablesReqdNotMarked.isEmpty()) {
		    // Unique index ok, but not marked required. Reasonably easy solution.
		    MXException mxe = new MXExceptionWithDefault("integrity", "ReqdIndxNoMark", "In the following tables the required index is not marked required.");
		    ICMessage icm = new ICMessage(mxe);
		    MultiStepRepair msr = new MultiStepRepair();
		    for (String tableName : tablesReqdNotMarked) {
		        String ixname = tableRequiredMap.get(tableName);
		        icm.addToList(new MXExceptionWithDefault("integrity", "IndexOnTable", "index {0} on table {1}", new Object[] { ixname, tableName }));
		        // Table and index names are spliced into the SQL unquoted; a name containing a
		        // quote changes the statement.
		        msr.add(new RepairSQL(dc, "update maxsysindexes set required = 1 where tbname = '" + tableName + "' and name = '" + ixname + "' "));
		    }
		    Report report = new Report(icm, di, msr, vl);
		    reportProblem(report);
		}

		if (!tablesMismarkedReqd.isEmpty()) {
		    // Other indexes are marked required that should not be. Clear the flag.
		    MXException mxe = new MXExceptionWithDefault("integrity", "ReqdIndxMismark", "The following indexes on tables are incorrectly marked as required.");
		    ICMessage icm = new ICMessage(mxe);
		    MultiStepRepair msr = new MultiStepRepair();
		    for (String tableName : tablesMismarkedReqd) {
		        List<String> mismarkedReqd = tableRequiredListMap.get(tableName);
		        // Only the leftovers after the removal above, so the correct index keeps its flag.
		        for (String ixname : mismarkedReqd) {
                    icm.addToList(new MXExceptionWithDefault("integrity", "IndexOnTable", "index {0} on table {1}", new Object[] { ixname, tableName }));
                    msr.add(new RepairSQL(dc, "update maxsysindexes set required = 0 where tbname = '" + tableName + "' and name = '" + ixname + "' "));
		        }
		    }
		    Report report = new Report(icm, di, msr, vl);
		    reportProblem(report);
		}
	}
}
