/*
 * Finds attributes flagged persistent whose owning object is flagged non-persistent. In a
 * multitenant database the search is limited to the current tenant. All offending attributes are
 * gathered into a single ERROR report listing objectname.attributename entries, in object and
 * attribute-number order. The check runs only on databases that are not pre-Merlin.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class AllPersistentColumnsHaveTables extends CheckTenantData
{
    public AllPersistentColumnsHaveTables(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
    {
        super(mdi, ic, vl);
    }
    @Override
    public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
    {
        StringBuffer query = new StringBuffer();
        query.append("select objectname, attributename from maxattribute ")
                .append("where persistent = 1 and ") //$NON-NLS-1$
                .append("\texists (select 1 from maxobject where maxattribute.objectname = objectname and persistent = 0) "); //$NON-NLS-1$
        // The tenant filter must be appended before the order by clause, which has to stay last in
        // the statement.
        if (di.isMTEnabled())
        {
            query.append(" and tenantid = ").append(currentTenant.getTenantID());
        }
        query.append(" order by objectname, attributeno "); //$NON-NLS-1$
        AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"objectname","attributename"});
        List<AttributeStorage> list = SQLUtility.selectAll(dc, query.toString(), asd);
        
        // An empty result produces no report. Otherwise one message carries every match rather
        // than one report per attribute.
        if ( !list.isEmpty())
        {
            ICMessage icm = new ICMessage(Level.ERROR, "PERSISTENTCOLUMNWOTABLE");
            for (AttributeStorage attribute : list)
            {
                icm.addToList(attribute.getString("objectname")+"."+attribute.getString("attributename"));
            }
            Report rpt = new Report(icm, di, null, vl);
            reportProblem(rpt);
        }
    }
    @Override
    public MXException getTitle()
    {
        return new MXApplicationException("configdb", "chkmxcols");
    }
    @Override
    public boolean conditionsCheck() throws SQLException
    {
        // Older pre-Merlin databases skip this check entirely.
        return !di.isPreMerlin();
    }
    @Override
    public boolean prerequisitesCheck() {
        return true;
    }
}
