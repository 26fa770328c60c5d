package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.DropGroupFromMaximo;
import com.ibm.tivoli.maximo.integrity.repair.DropGroupFromMaximoSecurity;
import com.ibm.tivoli.maximo.integrity.repair.DropUserFromMaximo;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Ensure that each group a user belongs to exists in the group table (MAXGROUPS before Merlin,
 * MAXGROUP otherwise).
 *
 */
public class MaxUserGroupsAreGroups extends CheckTenantData
{
  /**
   * Constructor.
   *
   * @param mdi
   *          database information
   * @param ic
   *          problem collector
   * @param vl
   *          validate log
   */
  public MaxUserGroupsAreGroups(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
  {
    super(mdi, ic, vl);
  }

  /**
   * For consistency, this check is run in any installed database condition.
   */
  @Override
  public boolean conditionsCheck() throws SQLException
  {
    return true;
  }

  /**
   * Find user and group associations whose group does not exist in the group table. Generate a
   * message for all users which have the missing group name, and offer a repair which drops the
   * missing groups.
   *
   * @param dc
   *          connection
   * @param vl
   *          validation logger
   * @throws Exception
   *           for connection or sql problems
   */
  @Override
  public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
  {
    LinkedList<String> groups = new LinkedList<String>();
    ICMessage msg = null;

    String sql = null;
    // Before Merlin, the membership and group tables and their column names differ. The aliases
    // make both queries return groupname and userid.
    if (di.isPreMerlin())
    {
      sql = "select grpname as groupname, usrname as userid from maxusergroups where grpname not in (select grpname from maxgroups) " + "order by 1, 2";
    }
    else
    {
      sql = "select groupname, userid from groupuser where groupname not in (select groupname from maxgroup) " + "order by 1, 2";
    }
    AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] { "groupname", "userid" });

    // Each row is one user whose group is missing, so the same group can appear for several users.
    List<AttributeStorage> problems = SQLUtility.selectAll(dc, sql, asd);
    if (!problems.isEmpty())
    {
      msg = new ICMessage(Level.ERROR, "USRGRPNOTMAXGRP");

      for (AttributeStorage as : problems)
      {
        // User belongs to a group that does not exist
        String groupName = as.getString("groupname");
        String userName = as.getString("userid");
        MXException mxe = new MXApplicationException("system", "validate01", new Object[] { userName, groupName });
        msg.addToList(mxe);
        // A group is added once per affected user, so the repair list can contain duplicates.
        groups.add(groupName);
      }
    }

    // Create repair list if problems found
    if (msg != null)
    {
      MultiStepRepair repair = new MultiStepRepair();
      // The three repair steps are added in this order and all receive the same list of group
      // names.
      repair.add(new DropGroupFromMaximo(groups, di, dc));
      repair.add(new DropUserFromMaximo(groups, di, dc));
      repair.add(new DropGroupFromMaximoSecurity(groups, di, dc));
      Report report = new Report(msg, di, repair, vl);
      reportProblem(report);
    }
  }

  /**
   * Get the name of this check.
   */
  @Override
  public MXException getTitle()
  {
    return new MXApplicationException("configdb", "mxusergroups");
  }

  /**
   * This check has no prerequisites.
   */
  @Override
  public boolean prerequisitesCheck()
  {
    return true;
  }

}
