/*
 * Validates the ancestor tables for the work order, PM, asset and person hierarchies. For each
 * ancestor table that exists, it checks two things. First, an empty ancestor table is allowed only
 * when its base table is empty too. Second, no key may repeat with the same ancestor or with the
 * same hierarchy level. A table that fails gets a CORRUPTANC report carrying a RefillAncestorTable
 * repair, which the collector may apply.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.RefillAncestorTable;

import java.sql.Connection;
import java.sql.SQLException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;

public class AncestorCheck extends CheckTenantData
{
    
    
    public AncestorCheck(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
    {
        super(mdi, ic, vl);
    }
    @Override
    public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
    {
        
        // Arguments are: base table, ancestor table, key column, parent column, children flag
        // column, then the qualifying columns that prefix the key.
        checkTable(dc,"workorder", "woancestor", "wonum", "parent", "haschildren", "siteid", "orgid");
        checkTable(dc,"pm", "pmancestor", "pmnum", "parent", "haschildren", "siteid", "orgid");
        checkTable(dc,"asset", "assetancestor", "assetnum", "parent", "children", "siteid", "orgid");
        // Person has no children flag and no qualifying columns, so its uniqueness groups are just
        // personid plus ancestor or hierarchylevels.
        checkTable(dc,"person", "personancestor", "personid", "supervisor", null);
        
    }
    private void checkTable(Connection dc, String baseTable, String ancTable, String key, String parent, String hasChildrenFlag, String... keyCol) throws Exception
    {
        // A database without this ancestor table is skipped silently, with no report.
        if (!di.hasTable(ancTable)) return;
        if (!validAncestorTable(dc, baseTable, ancTable, key, keyCol))
        {
            MXException mxe = new MXApplicationException("configdb", "CORRUPTANC", new Object[] {ancTable.toUpperCase()} );
            ICMessage icm = new ICMessage(mxe);
            RefillAncestorTable repair = new RefillAncestorTable(rc, di, dc, baseTable, ancTable, key, parent, hasChildrenFlag, keyCol);
            Report report = new Report(icm, di, repair, vl);
            reportProblem(report);
        }
    }
    /**
     * Returns true when the table is valid. For workorder, the first group is siteid, orgid,
     * wonum, ancestor. The second group replaces the last column with hierarchylevels. Any
     * duplicate in either group makes the table invalid.
     */
    private boolean validAncestorTable(Connection dc,String baseTable,String ancTable, String key, String... keyCol) throws SQLException
    {
        // check for no entries in the ancestor table:
        if (!SQLUtility.exists(dc, "select 1 from "+ancTable.toLowerCase()))
        {
            // ancestor table is empty: is the base table empty?  If so, then the ancestor table is valid.
            // If the base table is not empty, then the ancestor table is invalid.            
            return !SQLUtility.exists(dc, "select 1 from "+baseTable.toLowerCase());
        }

        int numKeys = keyCol.length;
        String[] columns = new String[numKeys+2];
        
        for (int i=0;i<numKeys;i++)
            columns[i] = keyCol[i];

        columns[numKeys] = key;
        columns[numKeys+1] = "ancestor";
        if (!checkUniqueness(dc,ancTable,columns)) return false;

        // The same array is reused, overwriting only the last slot, so the qualifying columns and
        // key stay in place.
        columns[numKeys+1] = "hierarchylevels";                             
        if (!checkUniqueness(dc,ancTable,columns)) return false;

        return true;
    }
    
    /**
     * Lower-cases the table and column names, groups rows by the given columns, and looks for any
     * group with more than one row. It returns true only when no such group exists.
     */
    private boolean checkUniqueness(Connection dc, String ancTable, String... keyColumns) throws SQLException
    {
        String colStr = StringUtility.createListString(",", keyColumns).toLowerCase();
        String query = "select "+colStr+" from "+ancTable.toLowerCase()+
                       " group by " + colStr +
                       " having count(*) > 1 ";
        
        return !SQLUtility.exists(dc,query);
    }
    
    @Override
    public MXException getTitle()
    {
        return new MXApplicationException("configdb", "CHECKINGANCESTORTABLES");
    }
    @Override
    public boolean conditionsCheck() throws SQLException
    {
        return !di.isPreMerlin();
    }
    @Override
    public boolean prerequisitesCheck() {
        return true;
    }

}
