package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Checks for proper values in the extends values of the maxobject table.
 * 
 */
public class ValidExtends extends CheckTenantData
{

  /**
   * Constructor.
   * 
   * @param mdi database information
   * @param ic problem collector
   * @param vl validate log
   */
  public ValidExtends(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
  {
    super(mdi, ic, vl);
  }

  /**
   * No other checks to rely on.
   */
  @Override
  public boolean prerequisitesCheck()
  {
    return true;
  }

  /**
   * Check only in databases which are not pre-Merlin.
   */
  @Override
  public boolean conditionsCheck() throws SQLException
  {
    return !di.isPreMerlin();
  }

  /**
   * Check for missing or incorrect values of the extends object value in the maxobject table.
   * 
   * @param dc database connection
   * @param vl logger
   */
  @Override
  public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
  {
    // One tenant clause is shared by both queries and by the repair updates, so all of them cover
    // the same tenant.
    String tenantClause = "";
    if (di.isMTEnabled())
      tenantClause = " and tenantid = " + currentTenant.getTenantID();

    // View objects must have an extends object at this point
    StringBuffer query = new StringBuffer();

    // View, user defined, not imported, extends object is null
    query.append("select objectname from maxobject where isview = 1 and userdefined = 1 and imported = 0 and extendsobject is null ");
    query.append(tenantClause);
    query.append(" order by objectname");

    List<String> badViews = SQLUtility.listAllStrings(dc, query.toString());
    if (!badViews.isEmpty())
    {
      for (String view : badViews)
      {
        MXException mxe = new MXSystemException("configure", "NoExtendsObj", new Object[] { view });
        ICMessage icm = new ICMessage(Level.ERROR, mxe);
        Report report = new Report(icm, di, null, vl);
        reportProblem(report);
      }
    }

    // Objects which are not views must have a null extends object
    query = new StringBuffer();
    // Two columns are selected, but listAllStrings returns a single list of strings. What ends up
    // in the list depends on that utility.
    query.append("select objectname, extendsobject from maxobject where isview = 0 and extendsobject is not null ");
    query.append(tenantClause);
    query.append(" order by objectname");

    List<String> badTables = SQLUtility.listAllStrings(dc, query.toString());
    if (!badTables.isEmpty())
    {
      MXException mxe = new MXExceptionWithDefault("configure", "ExtendsObjProblem", "BMXAA8088E - Extends Object should be null if object is not a view.");
      ICMessage icm = new ICMessage(Level.WARN, mxe);
      for (String table : badTables)
        icm.addToList(table);

      MultiStepRepair repair = new MultiStepRepair();
      // The repair clears extendsobject on every non-view object in scope, not only the rows
      // listed. The base table and its config table are updated in this order.
      repair.add(new RepairSQL(dc, "update maxobject set extendsobject = null where isview = 0" + tenantClause));
      repair.add(new RepairSQL(dc, "update maxobjectcfg set extendsobject = null where isview = 0" + tenantClause));

      reportProblem(new Report(icm, di, repair, vl));
    }
  }

  /**
   * Get the name of this check.
   */
  @Override
  public MXException getTitle()
  {
    return new MXExceptionWithDefault("integrity", "checkExtends", "Checking object extends values.");
  }
}
