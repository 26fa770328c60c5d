package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Verify that the main table is named for each application.
 * 
 */
public class MaxAppsHaveTables extends CheckTenantData
{

  /**
   * Constructor.
   * 
   * @param mdi database information
   * @param ic problem collector
   * @param vl validation logger
   */
  public MaxAppsHaveTables(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
  {
    super(mdi, ic, vl);
  }

  /**
   * Get the name of this check.
   */
  @Override
  public MXException getTitle()
  {
    // The title is looked up from the configdb message group.
    return new MXApplicationException("configdb", "verifyapp");
  }

  /**
   * Conditional check always allows execution.
   */
  @Override
  public boolean conditionsCheck() throws SQLException
  {
    return true;
  }

  /**
   * This check has no dependencies.
   */
  @Override
  public boolean prerequisitesCheck()
  {
    return true;
  }

  /**
   * Verify that a main table name is stored in the maxapps table for every MAXAPPS record whose
   * app type is not OS, WC or APP.
   * 
   * @param dc database connection
   * @param vl logger
   */
  @Override
  public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
  {

    // Missing table names
    String sql = "select app From maxapps Where maintbname is null and apptype not in ('OS', 'WC', 'APP') " + "order By app";

    // OS, WC and APP app types are exempt and may have no main table name.
    List<String> noMain = SQLUtility.listAllStrings(dc, sql);

    // Report missing tablenames
    if (!noMain.isEmpty())
    {
      MXException mxe = new MXApplicationException("configdb", "NOAPPMAINTABLE");
      ICMessage icm = new ICMessage(mxe);
      for (String app : noMain)
      {
        icm.addToList(app);
      }
      Report report = new Report(icm, di, null, vl);
      reportProblem(report);
    }
  }

}
