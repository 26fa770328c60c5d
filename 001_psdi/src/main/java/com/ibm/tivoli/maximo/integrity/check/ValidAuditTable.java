package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * If eaudit is turned on for an object, then the eaudittbname in maxtable table must not be null.
 * 
 */
public class ValidAuditTable extends CheckTenantData
{

  /**
   * Constructor.
   * 
   * @param mdi database information
   * @param ic problem collector
   * @param vl validate log
   */
  public ValidAuditTable(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
  {
    super(mdi, ic, vl);
  }

  /**
   * No prerequisite checks to rely on.
   */
  @Override
  public boolean prerequisitesCheck()
  {
    return true;
  }

  /**
   * Run only in databases which are not pre-Merlin.
   */
  @Override
  public boolean conditionsCheck() throws SQLException
  {
    // Checks that read maxobject.eauditenabled and eaudittbname run only on databases that are not
    // pre-Merlin.
    return !di.isPreMerlin();
  }

  /**
   * Check for non-view objects which have eaudittbname which is null. Produce an error message for
   * each such object, informing that the audit table name should be set.
   * 
   * @param dc database connection
   * @param vl logger
   */
  @Override
  public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
  {
    // If audit is enabled, then audit table name is required
    StringBuffer query = new StringBuffer();
    // The unqualified objectname in the subquery resolves to maxobject, which correlates each
    // object with its maxtable row.
    query.append("select objectname from maxobject where isview = 0 and eauditenabled = 1 and exists ");

    // Where there is no eaudittbname
    query.append("(select 1 from maxtable where tablename = objectname and eaudittbname is null)");

    // In multi-tenant databases the outer query is restricted to the current tenant. The tenant id
    // is appended into the SQL as it stands.
    if (di.isMTEnabled())
      query.append(" and tenantid = ").append(currentTenant.getTenantID());

    query.append(" order by objectname");

    List<String> auditUnspecified = SQLUtility.listAllStrings(dc, query.toString());
    if (!auditUnspecified.isEmpty())
    {
      for (String table : auditUnspecified)
      {
        // One report is produced per object, not one grouped report.
        MXException mxe = new MXSystemException("configure", "NoEauditTbname", new Object[] { table });
        ICMessage icm = new ICMessage(Level.ERROR, mxe);
        Report report = new Report(icm, di, null, vl);
        reportProblem(report);
      }
    }
  }

  /**
   * Get the name of this check.
   */
  @Override
  public MXException getTitle()
  {
    return new MXExceptionWithDefault("integrity", "checkEAudit", "Checking for missing audit table names.");
  }
}
