/*
 * Keeps the craft and labor resource rows of a scheduling project in the skdresource table up to
 * date, and loads names and scheduling properties into Gantt resources. populateResources runs a
 * fixed series of SQL phases on one pooled connection and commits each phase before the next. It
 * refreshes changed craft rows, inserts new craft rows and optionally deletes stale ones; in
 * assignment modes it then inserts labor rows under craft parents and deletes labor rows that no
 * longer qualify. resourceRecordCount counts the rows a craft select returns. loadResource and its
 * helpers read lookup data once per thread into a shared map stored under the CACHEKEY constants.
 */
package com.ibm.tivoli.maximo.skd.objservice;

import com.ibm.tivoli.maximo.skd.common.SKDCommon;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.service.AbstractResourceDataManager;
import com.ibm.tivoli.maximo.skd.service.DataManagerThreadLocalMapProvider;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDDD;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.SQLValidator;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvResource;
import ilog.views.gantt.model.general.IlvGeneralResource;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.mbo.MaximoDD;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.BidiUtils;
import psdi.util.logging.MXLogger;

public class WOResourceDataManager extends AbstractResourceDataManager
{

   /**
    * USEWITH value for one of the two assignment modes. In this mode populateResources takes
    * crafts from assignment rows rather than planned labor and adds labor rows beneath their
    * crafts.
    */
   public static final String GRAPHASSIGN = "GRPASSIGN";
   /**
    * Separator placed between skill level, vendor and contract number when
    * loadDefaultAndExtraSkills joins them into one string, so a reader can split the three fields
    * back apart.
    */
   protected static final String QBE_SEPARATOR_TOKEN = "\u00A7";
   /*
    * Cache Constants
    */
   public static final String CACHEKEY_RESOURCECRAFTDATA_LOADED = "WOResourceDataManager-CraftDataLoaded";
   /**
    * Read and written both by getResourceShiftAvailableData (a map of craftid to shift counts) and
    * by loadCraftSkillRank (a map of craft code to skill ranks).
    */
   public static final String CACHEKEY_RESOURCECRAFTDATA = "WOResourceDataManager-CraftData";
   /**
    * Holds the non-work hours map built by getResourceNonWorkData, keyed by "date/shift" and then
    * by craftid.
    */
   public static final String CACHEKEY_RESOURCENONWORKDATA_LOADED = "WOResourceDataManager-NonWorkDataLoaded";
   public static final String CACHEKEY_RESOURCENONWORKDATA = "WOResourceDataManager-NonWorkData";
   /**
    * Flag and map for work hours built by getResourceWorkData, with the same "date/shift" then
    * craftid layout as the non-work data.
    */
   public static final String CACHEKEY_RESOURCEWORKDATA_LOADED = "WOResourceDataManager-WorkDataLoaded";
   public static final String CACHEKEY_RESOURCEWORKDATA = "WOResourceDataManager-WorkData";
   /**
    * Person display names keyed by personid, filled on the first LABOR resource that loadResource
    * sees in the thread.
    */
   private static final String CACHEKEY_RESOURCEPERSONDATA = "WOResourceDataManager-PersonData";
   /**
    * Shift and calendar numbers per personid, taken from PERSONCAL by setShiftAndCalnum.
    */
   private static final String CACHEKEY_RESOURCEPERSONCALDATA = "WOResourceDataManager-PersonCalData";
   /**
    * Labor craft rate data per labor code: default skill, vendor and contract, plus every craft's
    * skill entries, built by loadDefaultAndExtraSkills.
    */
   private static final String CACHEKEY_RESOURCECRAFTRATEDATA = "WOResourceDataManager-CraftRateData";
   

   
   
   /**
    * No per-resource setup is done here; all resource properties are set in loadResource.
    */
   public void initializeResource(MXResource resource, String objectName, MboRemote mboObject) throws SchedulerException
   {

   }

   /**
    * Counts the craft rows that a select finds for the project. It combines crafts used on the
    * project's work order labor plans (wplabor) with crafts matching the user's craft access
    * restriction and the given queries, and leaves out crafts already stored as CRAFT resources.
    * It fetches and iterates every row rather than running a SQL count. It returns 0 when USEWITH
    * holds a value outside the four accepted modes. A null USEWITH is accepted. Any failure is
    * rethrown as a SchedulerException.
    */
   public int resourceRecordCount(ArrayList<String> queries) throws SchedulerException
   {
      int count = 0;
      Statement stmt = null;
      ResultSet rs = null;
      UserInfo userInfo = getUserInfo();
      DBManager dbManager = null;
      Connection connection = null;
      MXLogger sqlLogger = getSqlLogger();
      try
      {
         // The project's unique id is turned into text and placed straight into the SQL as a
         // numeric literal.
         String projectId = new Long(getProjectMbo().getUniqueIDValue()).toString();
         String useWith = getProjectMbo().getString("USEWITH");
         // A null USEWITH is not rejected here; only a non-null value outside GRPASSIGN,
         // SCHEDULER, RLASSIGN and SCHEDACM makes the method return 0 without opening a
         // connection.
         if (useWith != null && !useWith.equals(GRAPHASSIGN) && !useWith.equals("SCHEDULER") && !useWith.equals("RLASSIGN") && !useWith.equals("SCHEDACM"))
         {
            return count;
         }
         MXServer mxServer = MXServer.getMXServer();
         int dbType = mxServer.getDBPlatform();
         String objectName = getObjectName();
         dbManager = mxServer.getDBManager();
         // The pooled connection is fetched with the user's connection key and handed back in
         // finally with that same key.
         connection = dbManager.getConnection(userInfo.getConnectionKey());
         /*
          * We need to get the complete where clause from the craft
          * table. If this is empty then it means that the user has no
          * restriction on the crafts that can be assigned to resources
          */
         MboSetRemote msrCraft = mxServer.getMboSet("CRAFT", userInfo);
         // The complete where clause of a CRAFT set opened for this user gives the user's craft
         // access restriction; an empty string means no restriction.
         String allCraftsAccessWhere = msrCraft.getCompleteWhere();
         String skdOrgid = getProjectMbo().getString("orgid");
         String woOrgQuery = null;
         String craftOrgQuery = null;
         // When the project has an orgid, it is escaped with SqlFormat.getSQLString and quoted.
         // Two filters are built from it: for orgid ORG1 the labor filter is " and wl.orgid =
         // 'ORG1'" and the craft filter is " and craft.orgid = 'ORG1'".
         if (skdOrgid != null && skdOrgid.trim().length() > 0)
         {
            skdOrgid = ("\'" + SqlFormat.getSQLString(skdOrgid) + "\'");
            woOrgQuery = " and wl.orgid = " + skdOrgid;
            craftOrgQuery = " and craft.orgid = " + skdOrgid;
         }

         // User Query Logic 
         // priority to allcrafts excluded/included craft restrictions.
         // these restrictions can be on between multiple sites/orgids... so add if any.
         StringBuffer tmpAccessBuf = new StringBuffer();
         StringBuffer tmpQueryBuf = new StringBuffer();

         // The access clause is wrapped as "(access) " and followed by " and " only when queries
         // exist. The parenthesised query group added later then completes the expression; with no
         // queries the union branch that uses it is not added.
         if (allCraftsAccessWhere.trim().length() > 0)
         {
            tmpAccessBuf.append("(");
            tmpAccessBuf.append(allCraftsAccessWhere);
            tmpAccessBuf.append(") ");
            if (queries.size() > 0)
            {
               tmpAccessBuf.append(" and ");
            }

         }
         // build the query for all queries passed in.

         // There is no restrictions on access, or in passed in queries
         // mark the query to fail by selecting for 
         int craftQueriesListSize = queries.size();
         // With no access restriction and no queries, the query group becomes " 1=2 ", which no
         // row satisfies. In this method the union branch that would use it is only added when
         // queries exist.
         if ((allCraftsAccessWhere.trim().length() == 0) && (craftQueriesListSize == 0))
         {
            tmpQueryBuf.append(" 1=2 ");
         }

         // restrictions were found on the queries
         else
         {
            // The queries are OR-ed, each in its own parentheses. For example, ["craft='A'",
            // "craft='B'"] becomes "(craft='A') or (craft='B')", which SqlFormat then formats
            // against the CRAFT set info.
            for (int i = 0; i < craftQueriesListSize; i++)
            {
               if (i > 0)
               {
                  tmpQueryBuf.append(" or ");
               }
               tmpQueryBuf.append("(");
               tmpQueryBuf.append(queries.get(i));
               tmpQueryBuf.append(")");
            }

         }
         // format it using the CRAFT set as we don't really need specialized access on the where as this query will be used against the
         // craft table exclusively.
         tmpQueryBuf = new StringBuffer(new SqlFormat(tmpQueryBuf.toString()).format(msrCraft.getMboSetInfo(), msrCraft));
         
         StringBuffer queryBufCreate = new StringBuffer();
         
         // SQL Server needs "alias = expression" columns and + for string joining; every other
         // platform uses "expression as alias" and ||.
         if ( dbType == DBManager.DBSQLSERVER)
         {
        	 // Each resource id is the object name, the craft and the orgid joined by underscores.
        	 // Object name CRAFT, craft ELECT and org ORG1 give CRAFT_ELECT_ORG1, the same
        	 // "CRAFT_" form that the labor code later builds as parent ids.
        	 queryBufCreate.append("(select id  = ('");
             queryBufCreate.append(objectName);
             queryBufCreate.append("'+ '_'  + c.craft + '_' + c.orgid),  0, name =  c.description, ");
             queryBufCreate.append(projectId);
             queryBufCreate.append(" , objectid = c.craftid , 'CRAFT', 'CRAFT', objrowstamp  = c.rowstamp   ");
             queryBufCreate.append("from wplabor wl, craft c ");
             queryBufCreate.append("where wl.craft is not null ");
             if (woOrgQuery != null)
             {
            	 queryBufCreate.append(woOrgQuery);
             }
             // Labor plans only count if their work order is a WORKORDER activity of this project.
             queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
             queryBufCreate.append(" workorder ");
             queryBufCreate.append(" wo, skdactivity act ");
             queryBufCreate.append("where wo.workorderid = act.objectid and act.objectname = '");
             queryBufCreate.append("WORKORDER");
             queryBufCreate.append("' and act.skdprojectid = ");
             queryBufCreate.append(projectId);
             queryBufCreate.append(" ) ");
             queryBufCreate.append("and wl.craft = c.craft and wl.orgid = c.orgid ");
             // Crafts that already have a CRAFT row in this project are left out, so only crafts
             // still to be added are counted.
             queryBufCreate.append("and c.craftid not in (select objectid from skdresource where skdprojectid = ");
             queryBufCreate.append(projectId);
             queryBufCreate.append(" and objectname = 'CRAFT') ");
             // Grouping by the craft's columns folds many labor plan rows of one craft into a
             // single row.
             queryBufCreate.append("group by c.craft, c.description, c.craftid, c.orgid, c.rowstamp) ");
             // The second branch adds crafts chosen by access rules and queries regardless of work
             // orders. UNION removes rows that match both branches.
             if (queries != null && queries.size() > 0)
             {
            	 queryBufCreate.append(" union ");
            	 queryBufCreate.append("(select id = ('");
            	 queryBufCreate.append(objectName);
            	 queryBufCreate.append("_' + craft + '_' + orgid), 0, name=description, ");
            	 queryBufCreate.append(projectId);
            	 queryBufCreate.append(", objectid=craftid, 'CRAFT', 'CRAFT', objrowstamp=rowstamp from craft");
            	 queryBufCreate.append(" where ( ");
            	 queryBufCreate.append(tmpAccessBuf);
            	 queryBufCreate.append("(");
            	 queryBufCreate.append(tmpQueryBuf);
            	 queryBufCreate.append(" )");
            	 queryBufCreate.append(") ");
            	 queryBufCreate.append("and craftid not in ((select objectid from skdresource where skdprojectid = ");
            	 queryBufCreate.append(projectId);
            	 queryBufCreate.append(" and objectname = 'CRAFT' ");
            	 queryBufCreate.append(")) ");
            	 queryBufCreate.append(")");
             }
         }
         else
         {	 
        	 // Other platforms build the same rows with || and "as" aliases.
        	 queryBufCreate.append("(select ('");
             queryBufCreate.append(objectName);
             queryBufCreate.append("_' || c.craft || '_' || c.orgid) as id,0, c.description as name, "+ projectId +",c.craftid as objectid,'CRAFT', 'CRAFT', c.rowstamp as objrowstamp ");
             queryBufCreate.append("from wplabor wl, craft c ");
             queryBufCreate.append("where wl.CRAFT is not null ");
             if (woOrgQuery != null)
             {
            	 queryBufCreate.append(woOrgQuery);
             }
             queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
             queryBufCreate.append(" workorder ");
             queryBufCreate.append(" wo, skdactivity act ");
             queryBufCreate.append("where wo.workorderid = act.objectid and act.objectname = '");
             queryBufCreate.append("WORKORDER");
             queryBufCreate.append("' and act.skdprojectid = ");
             queryBufCreate.append(projectId);
             queryBufCreate.append(" ) ");
             queryBufCreate.append("and wl.craft = c.craft and wl.orgid = c.orgid ");
             queryBufCreate.append("and c.craftid not in (select objectid from skdresource where skdprojectid = ");
             queryBufCreate.append(projectId);
             queryBufCreate.append(" and objectname = 'CRAFT') ");
             queryBufCreate.append("group by c.craft, c.description, c.craftid, c.orgid, c.rowstamp) ");
             if (queries != null && queries.size() > 0)
             {
            	 queryBufCreate.append(" union ");
            	 // The query-based branch is wrapped in a derived table with explicit column
            	 // names. Unlike the SQL Server branch, it also applies the craft orgid filter.
            	 queryBufCreate.append("(select id, initialized, name, skdprojectid," + "");
            	 queryBufCreate.append(" objectid, objectname, refobjname, objrowstamp from ");
            	 queryBufCreate.append("( ");
            	 queryBufCreate.append("(select ('");
            	 queryBufCreate.append(objectName);
            	 queryBufCreate.append("_' || craft || '_' || orgid) as id, 0 as initialized, description as name, ");
            	 queryBufCreate.append(projectId);
            	 queryBufCreate.append(" as skdprojectid, craftid as objectid, 'CRAFT' as objectname, 'CRAFT' as refobjname, rowstamp as objrowstamp from craft ");
            	 queryBufCreate.append("where ( ");
            	 queryBufCreate.append(tmpAccessBuf);
            	 queryBufCreate.append("(");
            	 queryBufCreate.append(tmpQueryBuf);
            	 queryBufCreate.append(" )");
            	 queryBufCreate.append(") ");
            	 if (craftOrgQuery != null)
            	 {
            		 queryBufCreate.append(craftOrgQuery);
            	 }
            	 queryBufCreate.append("and craftid not in ((select objectid from skdresource where skdprojectid = ");
            	 queryBufCreate.append(projectId);
            	 queryBufCreate.append(" and objectname = 'CRAFT' ");
            	 queryBufCreate.append(")) ");
            	 queryBufCreate.append("))");
            	 queryBufCreate.append(")");
             }
         
         }

         stmt = connection.createStatement();
         if (sqlLogger.isInfoEnabled())
         {
            sqlLogger.info(queryBufCreate.toString());
         }
         long startTime = System.currentTimeMillis();
         // The count is the number of rows the cursor returns, taken by stepping through the
         // result.
         rs = stmt.executeQuery(queryBufCreate.toString());

         while (rs.next())
         {
            count++;
         }
         long endTime = System.currentTimeMillis();
         long timeTaken = endTime - startTime;
         if (sqlLogger.isInfoEnabled())
         {
            // The log parameters are login name, connection SPID, project id, elapsed milliseconds
            // and the row count, passed under the "rescreate" message key.
            Object[] params = new Object[]{userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, count};
            SKDAppService.logDebugStatementForInfo(sqlLogger, "rescreate", params);
         }

         SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufCreate.toString());
      }
      catch (Exception ex)
      {
         // Every failure, including SQL and remote errors, is wrapped with the message key
         // failedtopopulateresources.
         throw new SchedulerException("failedtopopulateresources", ex);
      }
      finally
      {
         // Errors while closing are swallowed so that they cannot replace the exception already
         // being thrown.
         try
         {
            if (stmt != null)
               stmt.close();
         }
         catch (Exception e)
         {
         }

         // The connection is released by the user's connection key, not by the Connection object
         // itself.
         if (connection != null)
         {
            dbManager.freeConnection(userInfo.getConnectionKey());
         }
      }
      return count;
   }

   /**
    * Adds a resource to the Gantt model under its parent. Both arguments must be
    * IlvGeneralResource; any other type throws ClassCastException at the cast.
    */
   protected void addObjectToModel(IlvGanttModel model, Object object, Object parentObject)
   {

      IlvGeneralResource generalResource = (IlvGeneralResource) object;
      IlvGeneralResource parentResource = (IlvGeneralResource) parentObject;
      model.addResource(generalResource, parentResource);
   }

   /**
    * Synchronises the project's skdresource rows with current data. In RLASSIGN mode it first
    * deletes labor rows that are not under their default craft, along with those rows'
    * reservations. It then updates changed craft rows and inserts new craft rows. Unless
    * preserveskddata is set, it deletes stale craft rows and refreshes craft resource use. In the
    * two assignment modes it then inserts labor rows under crafts and removes labor rows that no
    * longer qualify. Each phase is committed on its own, so a later failure rolls back only the
    * phase in progress. A non-null USEWITH outside the four modes makes it return at once.
    */
   public void populateResources(ArrayList<String> queries) throws SchedulerException
   {
      UserInfo userInfo = getUserInfo();
      DBManager dbManager = null;
      Connection connection = null;
      String objectName = getObjectName();
      String useWith = null;
      MXLogger sqlLogger = getSqlLogger();
      Statement stmt = null, stmt1 = null, stmt2 = null, stmt3 = null, stmt4 = null, stmt5 = null;
      PreparedStatement pstmt = null, pstmt1 = null;
      ResultSet rs = null;
      try
      {
         String projectId = new Long(getProjectMbo().getUniqueIDValue()).toString();
         // When preserveskddata is true, the stale-craft delete and the CRAFT resource-use refresh
         // are skipped; updates, inserts and the labor phases still run.
         boolean preserveSkdData = getProjectMbo().getBoolean("preserveskddata");
         useWith = getProjectMbo().getString("USEWITH");
         if (useWith != null && !useWith.equals("GRPASSIGN") && !useWith.equals("SCHEDULER") && !useWith.equals("RLASSIGN") && !useWith.equals("SCHEDACM"))
            return;
         MXServer mxServer = MXServer.getMXServer();
         int dbType = mxServer.getDBPlatform();
         dbManager = mxServer.getDBManager();
         connection = dbManager.getConnection(userInfo.getConnectionKey());
         // The concatenation operator used by the hand-built labor SQL: || on most platforms and +
         // on SQL Server.
         String STRING_CONCATENATION_CHAR="||";
         if ( dbType == DBManager.DBSQLSERVER)
         STRING_CONCATENATION_CHAR="+";
         /*
          * We need to get the complete where clause from the craft table. If this is empty then it means that the user has no
          * restriction on the crafts that can be assigned to resources
          */
         MboSetRemote msrCraft = mxServer.getMboSet("CRAFT", userInfo);
         // This is the same access and query preparation as in resourceRecordCount. The formatted
         // query group is used again below in the stale-craft delete.
         String allCraftsAccessWhere = msrCraft.getCompleteWhere();

         String skdOrgid = getProjectMbo().getString("orgid");
         String woOrgQuery = null;
         String craftOrgQuery = null;
         if (skdOrgid != null && skdOrgid.trim().length() > 0)
         {
            skdOrgid = ("\'" + SqlFormat.getSQLString(skdOrgid) + "\'");
            woOrgQuery = " and wl.orgid = " + skdOrgid;
            craftOrgQuery = " and craft.orgid = " + skdOrgid;
         }
         // User Query Logic 
         // priority to allcrafts excluded/included craft restrictions.
         // these restrictions can be on between multiple sites/orgids... so add if any.
         StringBuffer tmpAccessBuf = new StringBuffer();
         StringBuffer tmpQueryBuf = new StringBuffer();

         if (allCraftsAccessWhere.trim().length() > 0)
         {
            tmpAccessBuf.append("(");
            tmpAccessBuf.append(allCraftsAccessWhere);
            tmpAccessBuf.append(") ");
            if (queries.size() > 0)
            {
               tmpAccessBuf.append(" and ");
            }

         }
         // build the query for all queries passed in.

         // There is no restrictions on access, or in passed in queries
         // mark the query to fail by selecting for 
         int craftQueriesListSize = queries.size();
         if ((allCraftsAccessWhere.trim().length() == 0) && (craftQueriesListSize == 0))
         {
            tmpQueryBuf.append(" 1=2 ");
         }

         // restrictions were found on the queries
         else
         {
            for (int i = 0; i < craftQueriesListSize; i++)
            {
               if (i > 0)
               {
                  tmpQueryBuf.append(" or ");
               }
               tmpQueryBuf.append("(");
               tmpQueryBuf.append(queries.get(i));
               tmpQueryBuf.append(")");
            }

         }
         // format it using the CRAFT set as we don't really need specialized access on the where as this query will be used against the
         // craft table exclusively.
         tmpQueryBuf = new StringBuffer(new SqlFormat(tmpQueryBuf.toString()).format(msrCraft.getMboSetInfo(), msrCraft));
         //Create Insert query strings
         StringBuffer queryBufCreate = new StringBuffer();
         
         // The assignment modes take crafts from assignment rows joined directly to non-history
         // work orders. The other modes use planned labor (wplabor).
         if(useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN"))){
        	
            // RLASSIGN removes labor rows whose parent is not "CRAFT_<default craft>_<orgid>" from
            // laborcraftrate. For example, a labor row under CRAFT_MECH_ORG1 whose default craft
            // is ELECT is removed.
            if (useWith.equals("RLASSIGN"))
        	{
               //Delete labor resources whose parent is not their default craft
        	    stmt = connection.createStatement();
        	    // This statement deletes LABOR rows with a parent that is not their default craft
        	    // parent; it runs second, after the reservation delete.
        	    String queryNotdefaultcraft =
        	    "delete  from skdresource where skdprojectid = "+projectId+" and refobjname='LABOR' "
        	    +"and parentid is not null and " 
        	    +"parentid not in (select 'CRAFT_' "+ STRING_CONCATENATION_CHAR +"craft"+ STRING_CONCATENATION_CHAR+"'_' "+ STRING_CONCATENATION_CHAR 
        	    +"orgid  from  laborcraftrate " 
        	    +"where laborcode=( select laborcode from labor where laborid=skdresource.objectid and skdresource.refobjname='LABOR') and defaultcraft = 1)";
        	    if (sqlLogger.isInfoEnabled())
        	        sqlLogger.info(queryNotdefaultcraft);
        	    String queryDeleteResources = queryNotdefaultcraft;
        	    //Delete reservations of resources whose parent no longer matches
        	    queryNotdefaultcraft =
        	    "delete from skdreservation where skdresourceid in (select id from skdresource where skdprojectid = "+projectId+" and parentid is not null and " 
        	    +"parentid not in (select 'CRAFT_'"+STRING_CONCATENATION_CHAR+"craft"+STRING_CONCATENATION_CHAR+"'_'"+STRING_CONCATENATION_CHAR+"orgid from laborcraftrate " 
        	    +"where laborcode=(select laborcode from labor where laborid=skdresource.objectid and skdresource.refobjname='LABOR') and defaultcraft = 1 " 
        	    +"union select 'AMCREWT_'"+STRING_CONCATENATION_CHAR+"amcrewtype"+STRING_CONCATENATION_CHAR+"'_'"+STRING_CONCATENATION_CHAR+"orgid from amcrew where amcrew=" 
        	    +"(select amcrew from amcrew where amcrewid=skdresource.objectid and skdresource.refobjname='AMCREW')))";
        	    if (sqlLogger.isInfoEnabled())
        	       sqlLogger.info(queryNotdefaultcraft);
        	    // Reservations are deleted before resources because the reservation subquery finds
        	    // its targets by reading the resource rows that the next statement removes.
        	    stmt.executeUpdate(queryNotdefaultcraft);
        	    stmt.executeUpdate(queryDeleteResources);
        	    stmt.close();
        	    stmt = null;
        	    // Committing here makes the cleanup permanent even if a later phase fails and
        	    // rolls back.
        	    connection.commit();
        	}
            if (dbType == DBManager.DBSQLSERVER)
         {
            queryBufCreate.append("insert into skdresource (id, initialized, name, skdprojectid, objectid, objectname, refobjname, objrowstamp) ");
            queryBufCreate.append("(select id  = ('");
            queryBufCreate.append(objectName);
            queryBufCreate.append("'+ '_'  + c.craft + '_' + c.orgid),  0, name =  c.description, ");
            queryBufCreate.append(projectId);
            queryBufCreate.append(" , objectid = c.craftid , 'CRAFT', 'CRAFT', objrowstamp  = c.rowstamp   ");
            queryBufCreate.append("from assignment wl, craft c , workorder wo, skdactivity act ");
            queryBufCreate.append("where wl.craft is not null ");
            if (woOrgQuery != null)
            {
               queryBufCreate.append(woOrgQuery);
            }
            // Assignment rows are matched to work orders by site and wonum, and only non-history
            // work orders that are activities of this project are used.
            queryBufCreate.append(" and  wl.siteid = wo.siteid and wl.wonum = wo.wonum and  wo.historyflag=0 and  wo.workorderid = act.objectid  ");
            queryBufCreate.append(" and act.objectname = '");
            queryBufCreate.append("WORKORDER");
            queryBufCreate.append("' and act.skdprojectid = ");
            queryBufCreate.append(projectId);
            queryBufCreate.append(" and wl.craft = c.craft and wl.orgid = c.orgid ");
            queryBufCreate.append(" and c.craftid not in (select objectid from skdresource where skdprojectid = ");
            queryBufCreate.append(projectId);
            // Adding refobjname = 'CRAFT' limits the exclusion to real craft rows. Labor rows also
            // carry objectname CRAFT but hold a laborid in objectid, so without it a laborid equal
            // to a craftid could exclude a craft.
            queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT' ) ");
            queryBufCreate.append("group by c.craft, c.description, c.craftid, c.orgid, c.rowstamp) ");
            if (queries != null && queries.size() > 0)
            {
               queryBufCreate.append(" union ");
               queryBufCreate.append("(select id = ('");
               queryBufCreate.append(objectName);
               queryBufCreate.append("_' + craft + '_' + orgid), 0, name=description, ");
               queryBufCreate.append(projectId);
               queryBufCreate.append(", objectid=craftid, 'CRAFT', 'CRAFT', objrowstamp=rowstamp from craft");
               queryBufCreate.append(" where ( ");
               queryBufCreate.append(tmpAccessBuf);
               queryBufCreate.append("(");
               queryBufCreate.append(tmpQueryBuf);
               queryBufCreate.append(" )");
               queryBufCreate.append(") ");
               queryBufCreate.append("and craftid not in ((select objectid from skdresource where skdprojectid = ");
               queryBufCreate.append(projectId);
               queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT'  ");
               queryBufCreate.append(")) ");
               queryBufCreate.append(")");
            }
         }
         else
         {	 
        	// The outer parentheses enclose the whole union, so the insert takes rows from both
        	// branches.
        	queryBufCreate.append("insert into skdresource (id, initialized, name, skdprojectid, objectid, objectname, refobjname, objrowstamp) ");
            queryBufCreate.append("( ");
            queryBufCreate.append("(select ('");
            queryBufCreate.append(objectName);
            queryBufCreate.append("_' || c.craft || '_' || c.orgid) as id,0, c.description as name, "+ projectId +",c.craftid as objectid,'CRAFT', 'CRAFT', c.rowstamp as objrowstamp ");
            queryBufCreate.append("from assignment wl, craft c , workorder wo, skdactivity act ");
            queryBufCreate.append("where wl.craft is not null ");
            if (woOrgQuery != null)
            {
               queryBufCreate.append(woOrgQuery);
            }
            queryBufCreate.append(" and  wl.siteid = wo.siteid and wl.wonum = wo.wonum and  wo.historyflag=0 and  wo.workorderid = act.objectid  ");
            queryBufCreate.append(" and act.objectname = '");
            queryBufCreate.append("WORKORDER");
            queryBufCreate.append("' and act.skdprojectid = ");
            queryBufCreate.append(projectId);
            queryBufCreate.append(" and wl.craft = c.craft and wl.orgid = c.orgid ");
            queryBufCreate.append(" and c.craftid not in (select objectid from skdresource where skdprojectid = ");
            queryBufCreate.append(projectId);
            queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT' ) ");
            queryBufCreate.append("group by c.craft, c.description, c.craftid, c.orgid, c.rowstamp) ");
            if (queries != null && queries.size() > 0)
            {
               queryBufCreate.append(" union ");
               queryBufCreate.append("(select id, initialized, name, skdprojectid," + "");
               queryBufCreate.append(" objectid, objectname, refobjname, objrowstamp from ");
               queryBufCreate.append("( ");
               queryBufCreate.append("(select ('");
               queryBufCreate.append(objectName);
               queryBufCreate.append("_' || craft || '_' || orgid) as id, 0 as initialized, description as name, ");
               queryBufCreate.append(projectId);
               queryBufCreate.append(" as skdprojectid, craftid as objectid, 'CRAFT' as objectname, 'CRAFT' as refobjname, rowstamp as objrowstamp from craft ");
               queryBufCreate.append("where ( ");
               queryBufCreate.append(tmpAccessBuf);
               queryBufCreate.append("(");
               queryBufCreate.append(tmpQueryBuf);
               queryBufCreate.append(" )");
               queryBufCreate.append(") ");
               if (craftOrgQuery != null)
               {
                  queryBufCreate.append(craftOrgQuery);
               }
               queryBufCreate.append("and craftid not in ((select objectid from skdresource where skdprojectid = ");
               queryBufCreate.append(projectId);
               queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT'  ");
               queryBufCreate.append(")) ");
               queryBufCreate.append("))");
               queryBufCreate.append(")");
            }
            queryBufCreate.append(")");
         
         }
         }     
         else
         {
        // The modes without labor assignment draw crafts from planned labor on the project's
        // non-history work orders.
        if (dbType == DBManager.DBSQLSERVER)
         {
            queryBufCreate.append("insert into skdresource (id, initialized, name, skdprojectid, objectid, objectname, refobjname, objrowstamp) ");
            queryBufCreate.append("(select id  = ('");
            queryBufCreate.append(objectName);
            queryBufCreate.append("'+ '_'  + c.craft + '_' + c.orgid),  0, name =  c.description, ");
            queryBufCreate.append(projectId);
            queryBufCreate.append(" , objectid = c.craftid , 'CRAFT', 'CRAFT', objrowstamp  = c.rowstamp   ");
            queryBufCreate.append("from wplabor wl, craft c ");
            queryBufCreate.append("where wl.craft is not null ");
            if (woOrgQuery != null)
            {
               queryBufCreate.append(woOrgQuery);
            }
            queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
            queryBufCreate.append(" workorder ");
            queryBufCreate.append(" wo, skdactivity act ");
            // wo.historyflag=0 keeps history work orders out of the insert, a filter that
            // resourceRecordCount does not apply.
            queryBufCreate.append("where wo.workorderid = act.objectid and  wo.historyflag=0 and  act.objectname = '");
            queryBufCreate.append("WORKORDER");
            queryBufCreate.append("' and act.skdprojectid = ");
            queryBufCreate.append(projectId);
            queryBufCreate.append(" ) ");
            queryBufCreate.append("and wl.craft = c.craft and wl.orgid = c.orgid ");
            queryBufCreate.append("and c.craftid not in (select objectid from skdresource where skdprojectid = ");
            queryBufCreate.append(projectId);
            if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
               queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT' ) ");
            else
               queryBufCreate.append(" and objectname = 'CRAFT') ");
            queryBufCreate.append("group by c.craft, c.description, c.craftid, c.orgid, c.rowstamp) ");
            if (queries != null && queries.size() > 0)
            {
               queryBufCreate.append(" union ");
               queryBufCreate.append("(select id = ('");
               queryBufCreate.append(objectName);
               queryBufCreate.append("_' + craft + '_' + orgid), 0, name=description, ");
               queryBufCreate.append(projectId);
               queryBufCreate.append(", objectid=craftid, 'CRAFT', 'CRAFT', objrowstamp=rowstamp from craft");
               queryBufCreate.append(" where ( ");
               queryBufCreate.append(tmpAccessBuf);
               queryBufCreate.append("(");
               queryBufCreate.append(tmpQueryBuf);
               queryBufCreate.append(" )");
               queryBufCreate.append(") ");
               queryBufCreate.append("and craftid not in ((select objectid from skdresource where skdprojectid = ");
               queryBufCreate.append(projectId);
               if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
                  queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT'  ");
               else
                  queryBufCreate.append(" and objectname = 'CRAFT' ");
               queryBufCreate.append(")) ");
               queryBufCreate.append(")");
            }
         }
         else
         {	 
        	queryBufCreate.append("insert into skdresource (id, initialized, name, skdprojectid, objectid, objectname, refobjname, objrowstamp) ");
            queryBufCreate.append("( ");
            queryBufCreate.append("(select ('");
            queryBufCreate.append(objectName);
            queryBufCreate.append("_' || c.craft || '_' || c.orgid) as id,0, c.description as name, "+ projectId +",c.craftid as objectid,'CRAFT', 'CRAFT', c.rowstamp as objrowstamp ");
            queryBufCreate.append("from wplabor wl, craft c ");
            queryBufCreate.append("where wl.CRAFT is not null ");
            if (woOrgQuery != null)
            {
            	queryBufCreate.append(woOrgQuery);
            }
            queryBufCreate.append("and wl.wonum in (select wo.wonum from ");
            queryBufCreate.append(" workorder ");
            queryBufCreate.append(" wo, skdactivity act ");
            queryBufCreate.append("where wo.workorderid = act.objectid and  wo.historyflag=0 and  act.objectname = '");
            queryBufCreate.append("WORKORDER");
            queryBufCreate.append("' and act.skdprojectid = ");
            queryBufCreate.append(projectId);
            queryBufCreate.append(" ) ");
            queryBufCreate.append("and wl.craft = c.craft and wl.orgid = c.orgid ");
            queryBufCreate.append("and c.craftid not in (select objectid from skdresource where skdprojectid = ");
            queryBufCreate.append(projectId);
            if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
            	queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT' ) ");
            else
            	queryBufCreate.append(" and objectname = 'CRAFT') ");
            queryBufCreate.append("group by c.craft, c.description, c.craftid, c.orgid, c.rowstamp) ");
            if (queries != null && queries.size() > 0)
            {
            	queryBufCreate.append(" union ");
               queryBufCreate.append("(select id, initialized, name, skdprojectid," + "");
               queryBufCreate.append(" objectid, objectname, refobjname, objrowstamp from ");
               queryBufCreate.append("( ");
               queryBufCreate.append("(select ('");
               queryBufCreate.append(objectName);
               queryBufCreate.append("_' || craft || '_' || orgid) as id, 0 as initialized, description as name, ");
               queryBufCreate.append(projectId);
               queryBufCreate.append(" as skdprojectid, craftid as objectid, 'CRAFT' as objectname, 'CRAFT' as refobjname, rowstamp as objrowstamp from craft ");
               queryBufCreate.append("where ( ");
               queryBufCreate.append(tmpAccessBuf);
               queryBufCreate.append("(");
               queryBufCreate.append(tmpQueryBuf);
               queryBufCreate.append(" )");
               queryBufCreate.append(") ");
               if (craftOrgQuery != null)
               {
            	  queryBufCreate.append(craftOrgQuery);
               }
               queryBufCreate.append("and craftid not in ((select objectid from skdresource where skdprojectid = ");
               queryBufCreate.append(projectId);
               if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
            	   queryBufCreate.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT'  ");
               else
            	   queryBufCreate.append(" and objectname = 'CRAFT' ");
               queryBufCreate.append(")) ");
               queryBufCreate.append("))");
               queryBufCreate.append(")");
            }
            queryBufCreate.append(")");
         
         }
         }
         //Update Query Strings
         StringBuffer queryBufChange = new StringBuffer();
   
         // The update copies the craft's current description and rowstamp into craft rows whose
         // stored rowstamp no longer matches the craft table. Rows with modified set to a non-zero
         // value are left as they are.
         if ( dbType == DBManager.DBSQLSERVER){
             queryBufChange.append("update skdresource ");
             queryBufChange.append(" set objrowstamp = craft.rowstamp, name=  craft.description ");
        	 queryBufChange.append(" from skdresource inner join craft  on skdresource.objectid = craft.craftid ");
        	 queryBufChange.append("where skdprojectid = ");
             queryBufChange.append(projectId);
             if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
                queryBufChange.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT' and (modified is null or modified = 0)");
             else
                queryBufChange.append(" and objectname = 'CRAFT'  and (modified is null or modified = 0)");
             // A changed rowstamp on the craft row is what marks a resource row as stale;
             // unchanged crafts are not rewritten.
             queryBufChange.append(" and skdresource.objrowstamp not in (select rowstamp from craft where craftid = skdresource.objectid)");  
        			 
         }else{
            // Other platforms use a row-value assignment from a correlated subquery on craftid =
            // y1.objectid.
            queryBufChange.append("update skdresource y1 ");
            queryBufChange.append("set (objrowstamp, name) = (select rowstamp, description from craft where craftid = y1.objectid) ");
            queryBufChange.append("where skdprojectid = ");
            queryBufChange.append(projectId);
            if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
               queryBufChange.append(" and objectname = 'CRAFT' and refobjname = 'CRAFT' and (modified is null or modified = 0)");
            else
               queryBufChange.append(" and objectname = 'CRAFT'  and (modified is null or modified = 0)");
            queryBufChange.append(" and y1.objrowstamp not in (select rowstamp from craft where craftid = y1.objectid)");  
         }   
         
         
         // The phase order is update, then insert, then delete, each committed before the next
         // begins.
         stmt = connection.createStatement();
         if (sqlLogger.isInfoEnabled())
         {
            sqlLogger.info(queryBufChange.toString());
         }
         long startTime = System.currentTimeMillis();
         int noOfRecordsUpdated = stmt.executeUpdate(queryBufChange.toString());
         long endTime = System.currentTimeMillis();
         
         long timeTaken = endTime - startTime;
         if (sqlLogger.isInfoEnabled())
         {
           Object[] params = new Object[]
               {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, noOfRecordsUpdated};
           SKDAppService.logDebugStatementForInfo(sqlLogger, "resupdate", params);
         }
         SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufChange.toString());

         stmt.close();
         stmt = null;
         connection.commit();

         stmt1 = connection.createStatement();
         if (sqlLogger.isInfoEnabled())
         {
            sqlLogger.info(queryBufCreate.toString());
         }
         startTime = System.currentTimeMillis();
         // The insert runs the statement built above; its row count is logged under "rescreate".
         int noOfRecordsCreated = stmt1.executeUpdate(queryBufCreate.toString());
         endTime = System.currentTimeMillis();
         
         timeTaken = endTime - startTime;
         
         if (sqlLogger.isInfoEnabled())
         {
            Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, noOfRecordsCreated};
            SKDAppService.logDebugStatementForInfo(sqlLogger, "rescreate", params);
         }
         SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufCreate.toString());

         stmt1.close();
         stmt1 = null;
         connection.commit();
         // Stale craft rows are deleted and resource use refreshed only when the project does not
         // preserve scheduling data.
         if(preserveSkdData == false) {
         //Delete Query Strings
         StringBuffer queryBufDelete = new StringBuffer();
         if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
       	{
        // A CRAFT row is deleted only when all three not-exists tests hold. There must be no
        // assignment (or planned labor) row under the project's work orders with a craft that is
        // among the project's craft resources, no skdresourceuse row for the same object, and no
        // craft row with that craftid that passes the org and query filters.
        queryBufDelete.append("delete from skdresource ");
        queryBufDelete.append("where skdprojectid = ");
        queryBufDelete.append(projectId);
        queryBufDelete.append(" and objectname = 'CRAFT' ");
        queryBufDelete.append("and not exists ( ");
        queryBufDelete.append(" select wl.assignmentid from assignment wl, workorder wo, skdactivity skda  ");
        queryBufDelete.append(" where wl.wonum = wo.wonum and wl.siteid = wo.siteid and wl.orgid = wo.orgid and wo.workorderid = skda.objectid  ");
        queryBufDelete.append(" and skda.skdprojectid = ");
        queryBufDelete.append(projectId);
        queryBufDelete.append(" and skda.objectname = '");
        queryBufDelete.append("WORKORDER");
        queryBufDelete.append("' ");
        if (woOrgQuery != null)
        {
         queryBufDelete.append(woOrgQuery);
        }
        queryBufDelete.append(" and wl.craft in (select craft from craft c, skdresource skdr  ");
        queryBufDelete.append(" where c.craftid = skdr.objectid and skdr.skdprojectid = ");
        queryBufDelete.append(projectId);
        queryBufDelete.append(" and skdr.objectname = 'CRAFT') ) ");
        // Rows still referenced from skdresourceuse for this project are never deleted by this
        // statement.
        queryBufDelete.append(" and not exists (select objectid from skdresourceuse where ");
        queryBufDelete.append(" objectid = skdresource.objectid and objectname = skdresource.objectname and refobjname=skdresource.refobjname ");
    	queryBufDelete.append(" and skdprojectid =  "+ projectId);
        // A craft that the formatted query group matches keeps its row. When the group is " 1=2 "
        // (no access rule and no queries), this subquery finds nothing, so this test holds for
        // every row.
        queryBufDelete.append(" ) and not exists (select craftid from craft where ");
        queryBufDelete.append(" craftid = skdresource.objectid ");
    	
    	if (craftOrgQuery != null)
    	{
    		queryBufDelete.append(craftOrgQuery);
    	}
    	queryBufDelete.append("");
    
        // An empty query group appends nothing, which leaves the test as a plain craftid lookup
        // with the org filter.
        if (tmpQueryBuf.length() > 0)
        {
          queryBufDelete.append(" and (");
          queryBufDelete.append(tmpQueryBuf);
          queryBufDelete.append(")");
        }
        queryBufDelete.append(")");
     }
      else
      {
         // The modes without labor assignment run the same delete, checked against planned labor
         // (wplabor) instead of assignments.
         queryBufDelete.append("delete from skdresource ");
         queryBufDelete.append("where skdprojectid = ");
     queryBufDelete.append(projectId);
     queryBufDelete.append(" and objectname = 'CRAFT' ");
    queryBufDelete.append("and not exists ( ");
      queryBufDelete.append(" select wl.wplaboruid from wplabor wl, workorder wo, skdactivity skda  ");
      queryBufDelete.append(" where wl.wonum = wo.wonum and wl.siteid = wo.siteid and wl.orgid = wo.orgid and wo.workorderid = skda.objectid  ");
      queryBufDelete.append(" and skda.skdprojectid = ");
      queryBufDelete.append(projectId);
      queryBufDelete.append(" and skda.objectname = '");
      queryBufDelete.append("WORKORDER");
      queryBufDelete.append("' ");
      if (woOrgQuery != null)
      {
       queryBufDelete.append(woOrgQuery);
      }
     queryBufDelete.append(" and wl.craft in (select craft from craft c, skdresource skdr  ");
        queryBufDelete.append(" where c.craftid = skdr.objectid and skdr.skdprojectid = ");
        queryBufDelete.append(projectId);
        queryBufDelete.append(" and skdr.objectname = 'CRAFT') ) ");
        queryBufDelete.append(" and not exists (select objectid from skdresourceuse where ");
        queryBufDelete.append(" objectid = skdresource.objectid and objectname = skdresource.objectname and refobjname=skdresource.refobjname ");
    	queryBufDelete.append(" and skdprojectid =  "+ projectId);
        queryBufDelete.append(" ) and not exists (select craftid from craft where ");
        queryBufDelete.append(" craftid = skdresource.objectid ");
    	
    	if (craftOrgQuery != null)
    	{
    		queryBufDelete.append(craftOrgQuery);
    	}
    	queryBufDelete.append("");
    
        if (tmpQueryBuf.length() > 0)
        {
          queryBufDelete.append(" and (");
          queryBufDelete.append(tmpQueryBuf);
          queryBufDelete.append(")");
        }
        queryBufDelete.append(")");
      }
         // The delete count is logged under "resdelete".
         stmt2 = connection.createStatement();
         if (sqlLogger.isInfoEnabled())
         {
            sqlLogger.info(queryBufDelete.toString());
         }
         startTime = System.currentTimeMillis();
         int noOfRecordsDeleted = stmt2.executeUpdate(queryBufDelete.toString());
         endTime = System.currentTimeMillis();
         
         timeTaken = endTime - startTime;
         
         if (sqlLogger.isInfoEnabled())
         {
            Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, noOfRecordsDeleted};
            SKDAppService.logDebugStatementForInfo(sqlLogger, "resdelete", params);
         }
         SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryBufDelete.toString());

         stmt2.close();
         stmt2 = null;
         connection.commit();
         // After the delete, SKDAppService.populateResourceUse is called for CRAFT on the same
         // connection and its work is committed.
         SKDAppService.populateResourceUse(connection, userInfo, projectId, sqlLogger, "CRAFT");
         connection.commit();
        }
         // Labor phase for the assignment modes. Labor rows are stored with objectname CRAFT,
         // refobjname LABOR and id "<laborcode>_<orgid>", and sit under a parent id of the form
         // "CRAFT_<craft>_<orgid>".
         if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
         {
            // Insert labor resources below their craft resources
            String laborQuery = SKDCommon.getLaborQuery(getProjectMbo());       
            StringBuilder insertLaborQueryBuf = new StringBuilder();
            StringBuilder selCraftQuery = new StringBuilder();
            // Only top-level craft rows (no parent, no secondary craft) provide the list of crafts
            // that labor can be placed under.
            selCraftQuery.append("select distinct c.craft as craft from skdresource r, craft c where r.parentid is null ");
            selCraftQuery.append(" and r.objectname = 'CRAFT' and r.refobjname = 'CRAFT' and c.craftid = r.objectid ");
            selCraftQuery.append(" and r.secondarycraftid is null and r.skdprojectid =");
            selCraftQuery.append(projectId);
            stmt5 = connection.createStatement();
            if (sqlLogger.isInfoEnabled())
            {
               sqlLogger.info(selCraftQuery.toString());
            }
            stmt5.close();
            stmt5 = connection.createStatement();
            rs = stmt5.executeQuery(selCraftQuery.toString());
            ArrayList<String> craftList = new ArrayList<String>();
            while (rs.next())
            {
               craftList.add(rs.getString("craft"));
            }
            // The craft codes are escaped and quoted into an IN list. For example, ELECT and MECH
            // become 'ELECT','MECH'.
            StringBuilder craftStrBuf = new StringBuilder();
            for (String craftValue : craftList)
            {
               if (craftStrBuf.length() > 0)
               {
                  craftStrBuf.append(",");
               }
               craftStrBuf.append("\'").append(SqlFormat.getSQLString(String.valueOf(craftValue))).append("\'");
            }
            // With no craft rows, the list becomes '' so that "in ('')" is still valid SQL.
            if (craftStrBuf.length() == 0)
            {
               craftStrBuf.append("\'\'");
            }
            String craftStr = craftStrBuf.toString();
            rs.close();
            rs = null;
            stmt5.close();
            stmt5 = null;
            
            //Default Craft Query 
            StringBuilder selDefaultCraftQuery = new StringBuilder();
            // For each labor code holding a rate in any listed craft, this finds its default craft
            // row (defaultcraft=1) in the project's org, with that craft's id and description.
            selDefaultCraftQuery.append("select  temp1.laborcode as lc,  c.craft as defaultcraft, c.craftid as cid, c.description as craftdesc ");
            selDefaultCraftQuery.append("  from ");
            selDefaultCraftQuery.append("  (select distinct laborcode, orgid from laborcraftrate b where b.craft in (" + craftStr + ")) temp1 ");
            selDefaultCraftQuery.append(" inner join (select craft, laborcode, orgid from laborcraftrate lcr where lcr.defaultcraft=1) temp2 ");
            selDefaultCraftQuery.append("   on temp2.laborcode =temp1.laborcode and temp2.orgid = temp1.orgid ");
            selDefaultCraftQuery.append("  inner join craft c on  c.craft = temp2.craft and c.orgid = temp2.orgid ");
            selDefaultCraftQuery.append("  inner join skdproject s on temp2.orgid = s.orgid and s.skdprojectid = ");
            selDefaultCraftQuery.append(projectId);
            stmt5 = connection.createStatement();
            if (sqlLogger.isInfoEnabled())
            {
               sqlLogger.info(selDefaultCraftQuery.toString());
            }
            stmt5.close();
            stmt5 = connection.createStatement();
            rs = stmt5.executeQuery(selDefaultCraftQuery.toString());
            // The map goes from laborcode to [default craft, craftid, description]. If a labor
            // code has more than one default row, the last row read replaces the earlier ones.
            HashMap<String,ArrayList> laborcodeDefaultcraftMap = new HashMap<String,ArrayList>();
            while (rs.next())
            {
               ArrayList<String> craftDescList = new ArrayList<String>();
               craftDescList.add(rs.getString("defaultcraft"));
               craftDescList.add(rs.getString("cid"));
               craftDescList.add(rs.getString("craftdesc"));
               laborcodeDefaultcraftMap.put(rs.getString("lc"), craftDescList);  
            }
            rs.close();
            rs = null;
            stmt5.close();
            stmt5 = null;
            
            // Add labor records 
            String objName = getObjectName();
            //Build Main Query
            StringBuilder selLaborQuery = new StringBuilder();
            
            // The main labor select returns one row per labor per craft rate. Each row must have a
            // craft that is a craft resource of the project, a person calendar on the project
            // calendar and a project shift, and an active status. The labor restriction and, in
            // RLASSIGN, the repair facility restriction are also applied.
            selLaborQuery.append("select b.defaultcraft as defaultcraft, c.craftid as craftid, c.craft as craft, c.description as description, c.orgid as orgid, c.rowstamp as craftrowstamp, b.laborcode as laborcode, "); 
            selLaborQuery.append("p.displayname as name, r.skdprojectid as skdprojectid, "); 
            // The selected id is "<laborcode>_<orgid>". The insert below uses this id but builds
            // its own parent id in Java.
            selLaborQuery.append("b.laborcode "+STRING_CONCATENATION_CHAR+"'_'"+STRING_CONCATENATION_CHAR+"d.orgid as id, ");
            selLaborQuery.append("'CRAFT_'"+STRING_CONCATENATION_CHAR+"b.craft"+STRING_CONCATENATION_CHAR+"'_'"+STRING_CONCATENATION_CHAR+"d.orgid as parentid, ");
            selLaborQuery.append("'CRAFT' as objectname, 'LABOR' as refobjname, l.laborid as objectid, l.rowstamp as objrowstamp, 0 as initialized ");
            selLaborQuery.append("from personcal a, laborcraftrate b, craft c, skdproject d, skdprojectshifts e, skdresource r, labor l, person p ");
            selLaborQuery.append("where d.skdprojectid = ");
            selLaborQuery.append(projectId);
            selLaborQuery.append(" and d.orgid = a.orgid and d.orgid = b.orgid and d.orgid = c.orgid ");
            selLaborQuery.append("and a.orgid = e.orgid and c.craftid = r.objectid and r.skdprojectid = ");
            selLaborQuery.append(projectId);
            selLaborQuery.append(" and l.laborcode = b.laborcode and l.orgid = b.orgid and l.personid = p.personid ");
            selLaborQuery.append("and a.calnum = d.calnum and  d.name = e.name and a.shiftnum = e.shiftnum ");            
            selLaborQuery.append("and  c.craft = b.craft and a.personid =  p.personid ");
            selLaborQuery.append("and b.laborcode in (select laborcode from labor where orgid = d.orgid and laborcode = b.laborcode ");
            selLaborQuery.append("and status in  (select value from synonymdomain where domainid='LABORSTATUS' and maxvalue = 'ACTIVE') ");
            //repair facility restriction
            if ( useWith.equals("RLASSIGN"))
            {
          // In RLASSIGN mode the repair facility restriction is added inside the labor subquery,
          // which limits labor by work location and site.
          String rlRestriction = getRepairFacilityRestriction();
          if (rlRestriction != null && rlRestriction.length() > 0)
          {
             selLaborQuery.append("and " + rlRestriction);
          }
            }
            // The project's labor query, when present, is added as one more condition inside the
            // same labor subquery.
            if (laborQuery.trim().length() > 0)
            {
               selLaborQuery.append(" and (");
               selLaborQuery.append(laborQuery);
               selLaborQuery.append(")");
            }
            selLaborQuery.append(") ");
            selLaborQuery.append(" and r.objectname = 'CRAFT' and r.refobjname = 'CRAFT' ");
            // Labor that already has a LABOR row in the project is left out, so repeated runs only
            // add new labor.
            selLaborQuery.append("and l.laborid not in (select objectid from skdresource ");
            selLaborQuery.append("where skdprojectid = ");
            selLaborQuery.append(projectId);
            selLaborQuery.append("  and objectname = 'CRAFT' and refobjname = 'LABOR' and objectid = l.laborid)");
            // Ordering by laborcode and then defaultcraft descending puts each labor's default
            // craft row before its other rates. The first row per labor therefore decides the
            // parent.
            selLaborQuery.append(" \torder by l.laborcode, b.defaultcraft desc");
            stmt3 = connection.createStatement();
            if (sqlLogger.isInfoEnabled())
            {
               sqlLogger.info(selLaborQuery.toString());
            }
            stmt5 = connection.createStatement();
            rs = stmt5.executeQuery(selLaborQuery.toString());
            // Maps each laborid to the craftid of the first row seen for it. Later rows of the
            // same labor then skip the parent lookup.
            HashMap<Long,Long>  objectIDCraftMap = new HashMap<Long,Long>();
            insertLaborQueryBuf.append("insert into skdresource (name, skdprojectid, id, parentid, objectname, refobjname, objectid, objrowstamp, initialized) ");
            insertLaborQueryBuf.append("select ?, ?, ?, ?, ?, ?, ?, ?, ? from dummy_table where not exists ( select 1 from skdresource where skdprojectid = ? and id =? and objectid = ? and objectname=?)");
            
            StringBuilder insertCraftSecQueryBuf = new StringBuilder();
            insertCraftSecQueryBuf.append("insert into skdresource (name, skdprojectid, id, parentid, objectname, refobjname, objectid, objrowstamp, initialized, secondarycraftid) ");
            insertCraftSecQueryBuf.append("select ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  from dummy_table where not exists ( select 1 from skdresource where skdprojectid = ? and id =? and objectid = ? and objectname=?)");
            StringBuilder insertCraftQueryBuf = new StringBuilder();
        	insertCraftQueryBuf.append("insert into skdresource (id, initialized, name, skdprojectid, objectid, objectname, refobjname, objrowstamp, secondarycraftid) ");
        	// The craft-parent insert is guarded only by project and id, so an existing parent row
        	// is never duplicated.
        	insertCraftQueryBuf.append(" select ?,?,?,?,?,?,?,?,? from dummy_table where not exists ( select 1 from skdresource where skdprojectid = ? and id =? and objectname='CRAFT')");
        	ArrayList<String> parentIDList = new ArrayList<String>();
            while (rs.next())
            {
               String name = rs.getString("name");
               long skdprojectid = rs.getLong("skdprojectid");
               String id = rs.getString("id");
               String objectname = rs.getString("objectname");
               String refobjname = rs.getString("refobjname");
               long objectid = rs.getLong("objectid");
               long objrowstamp = 0;
               long craftrowstamp = 0;
               
               // SQL Server returns rowstamps as bytes; ByteBuffer reads the first eight bytes as
               // a big-endian long. A value shorter than eight bytes would throw
               // BufferUnderflowException.
               if (dbType == DBManager.DBSQLSERVER)
               {
                  byte[] SQLServerRowStamp = null;
                  SQLServerRowStamp = rs.getBytes("objrowstamp");
                  if (SQLServerRowStamp != null)
                  {
                     objrowstamp = (ByteBuffer.wrap(SQLServerRowStamp)).getLong();
                  }
                  SQLServerRowStamp = rs.getBytes("craftrowstamp");
                  if (SQLServerRowStamp != null)
                  {
                     craftrowstamp = (ByteBuffer.wrap(SQLServerRowStamp)).getLong();
                  }   
               }
               else
               {
                  objrowstamp = rs.getLong("objrowstamp");
                  craftrowstamp = rs.getLong("craftrowstamp");
               }
               // Add with default Crafts
               int defaultcraft = rs.getInt("defaultcraft");
               long craftid = rs.getLong("craftid");
               String craft = rs.getString("craft");               
               String orgid = rs.getString("orgid");
               String laborcode = rs.getString("laborcode");
               // Rates in crafts that are not top-level project crafts are skipped.
               if(!craftList.contains(craft))continue;
               Long key = new Long(objectid);               
               String parentCraftId = "";
               String parentID = "";
               // A default craft row makes the labor's parent its own craft. For example, craft
               // ELECT in ORG1 gives parent CRAFT_ELECT_ORG1.
               if(defaultcraft == 1)
               {	
                	parentID = "CRAFT_" + craft + "_" +  orgid;
                	parentCraftId = parentID;                	
               }	
               else if (defaultcraft == 0)
               {
            	   // A first row that is not the default craft means the default craft is not a
            	   // project craft. The default craft is then looked up and inserted as a parent
            	   // craft row, with the current row's craft as its secondary craft. For example,
            	   // L100 with default PIPE and rate ELECT gets the parent CRAFT_PIPE_ORG1.
            	   if(objectIDCraftMap != null && !objectIDCraftMap.containsKey(key)){
               		   ArrayList craftDescList = laborcodeDefaultcraftMap.get(laborcode);
                	   if(craftDescList != null){
               			   String parentcraft = (String) craftDescList.get(0);
               			   long parentcraftid = Long.parseLong(craftDescList.get(1).toString());
               			   String craftdesc = (String) craftDescList.get(2); 
               			   parentID = "CRAFT_" + parentcraft + "_" +  orgid;
               			   parentCraftId = parentID;                                                                         
               			   // parentIDList stops the same parent from being inserted twice in one
               			   // run; the not-exists guard covers rows left from earlier runs.
               			   if (!parentIDList.contains(parentCraftId))
               			   {
               			      parentIDList.add(parentCraftId);  
               			      pstmt1 = connection.prepareStatement(insertCraftQueryBuf.toString());
               			      pstmt1.setString(1, parentID);
               			      pstmt1.setInt(2, 0);         
               			      pstmt1.setString(3, craftdesc);
               			      pstmt1.setLong(4, skdprojectid);
               			      pstmt1.setLong(5, parentcraftid);
               			      pstmt1.setString(6, objName);
               			      pstmt1.setString(7, objName);
               			      pstmt1.setLong(8, craftrowstamp);
               			      // secondarycraftid records the craft whose rate led to this parent
               			      // being created.
               			      pstmt1.setLong(9, craftid);
               			      pstmt1.setLong(10, skdprojectid);
               			      pstmt1.setString(11 , parentID);
               			      if (sqlLogger.isInfoEnabled())
               			       {
               			         sqlLogger.info(insertCraftQueryBuf.toString());
               			       }                                                       
               			      startTime = System.currentTimeMillis();
               			      pstmt1.executeUpdate();
               			      endTime = System.currentTimeMillis();  
               			     
               			      timeTaken = endTime - startTime;
               			      if (sqlLogger.isInfoEnabled())
               			       {
               			         Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, 1};
               			         SKDAppService.logDebugStatementForInfo(sqlLogger, "resinsert", params);
               			       }
                                                                                  
               			      SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, insertCraftQueryBuf.toString());
               			  }                                   
                	   }
            	   }
               }
               // Only the first craft seen for a labor is kept, so its later rows take the
               // empty-parent path.
               if (!objectIDCraftMap.containsKey(key))
               {
            	   objectIDCraftMap.put(key, craftid);	   
               }           
               // The insert is guarded by "not exists" on project, id, objectid and objectname, so
               // a labor already inserted under another craft row is not duplicated. A single
               // PreparedStatement is prepared on the first row and reused for every row.
               if (pstmt == null)
                  pstmt = connection.prepareStatement(insertCraftSecQueryBuf.toString());
               pstmt.setString(1, name);
               pstmt.setLong(2, skdprojectid);
               pstmt.setString(3, id);
               // For later rows of a labor already handled, parentCraftId stays empty. The
               // not-exists guard on id and objectid then stops a second insert, because the first
               // row already added that labor.
               pstmt.setString(4, parentCraftId);
               pstmt.setString(5, objectname);
               pstmt.setString(6, refobjname);
               pstmt.setLong(7, objectid);
               pstmt.setLong(8, objrowstamp);
               pstmt.setInt(9, 0);
               // The labor row's secondarycraftid is the craft of the row that inserted it, which
               // for a default row is the parent craft itself.
               pstmt.setLong(10, craftid);
               pstmt.setLong(11, skdprojectid);
               pstmt.setString(12, id);
               pstmt.setLong(13, objectid);
               pstmt.setString(14, objectname);
               
               
               if (sqlLogger.isInfoEnabled())
               {
                  sqlLogger.info(insertLaborQueryBuf.toString());
               }                                                       
               startTime = System.currentTimeMillis();
               pstmt.executeUpdate();
               endTime = System.currentTimeMillis();  
              
               timeTaken = endTime - startTime;
               if (sqlLogger.isInfoEnabled())
                {
                  Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, 1};
                  SKDAppService.logDebugStatementForInfo(sqlLogger, "resinsert", params);
                }
                                                                           
               SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, insertLaborQueryBuf.toString());
               
                                    
            }
            // All labor and parent inserts are committed together before the statements are
            // closed.
            connection.commit();
            stmt3.close();
            stmt3 = null;
            stmt5.close();
            stmt5 = null;
            rs.close();
            rs = null;
            if (pstmt != null)
            {
               pstmt.close();
               pstmt = null;
            }
            if (pstmt1 != null)
            {
               pstmt1.close();
               pstmt1 = null;
            }
            connection.commit();
            //Delete Query
            StringBuilder deleteLaborQueryBuf = new StringBuilder();
            // Deletes LABOR rows for which no qualifying combination exists. The test uses the
            // same person-calendar, shift, craft-rate, status and restriction conditions as the
            // insert, and links the craft through r.objectid.
            deleteLaborQueryBuf.append("delete from skdresource where skdprojectid = ");
            deleteLaborQueryBuf.append(projectId);
            deleteLaborQueryBuf.append(" and refobjname = 'LABOR' ");
            deleteLaborQueryBuf.append(" and not exists (");
            deleteLaborQueryBuf.append("select 1 ");
            deleteLaborQueryBuf.append("from personcal a, laborcraftrate b, craft c, skdproject d, skdprojectshifts e, skdresource r, labor l, person p ");
            deleteLaborQueryBuf.append("where d.skdprojectid = ");
            deleteLaborQueryBuf.append(projectId);
            deleteLaborQueryBuf.append(" and d.orgid = a.orgid and d.orgid = b.orgid and d.orgid = c.orgid ");
            deleteLaborQueryBuf.append("and a.orgid = e.orgid and c.craftid = r.objectid and r.skdprojectid = ");
            deleteLaborQueryBuf.append(projectId);
            deleteLaborQueryBuf.append(" and l.laborcode = b.laborcode and l.orgid = b.orgid and l.personid = p.personid ");
            deleteLaborQueryBuf.append("and a.calnum = d.calnum and  d.name = e.name and a.shiftnum = e.shiftnum ");            
            deleteLaborQueryBuf.append("and  c.craft = b.craft and a.personid =  p.personid ");
            deleteLaborQueryBuf.append("and b.laborcode in (select laborcode from labor where orgid = d.orgid and laborcode = b.laborcode ");
            deleteLaborQueryBuf.append("and status in  (select value from synonymdomain where domainid='LABORSTATUS' and maxvalue = 'ACTIVE') ");
            //repair facility restriction
            if ( useWith.equals("RLASSIGN"))
            {
          String rlRestriction = getRepairFacilityRestriction();
          if (rlRestriction != null && rlRestriction.length() > 0)
          {
             deleteLaborQueryBuf.append("and " + rlRestriction);
          }
            }
            if (laborQuery.trim().length() > 0)
            {
               deleteLaborQueryBuf.append(" and (");
               deleteLaborQueryBuf.append(laborQuery);
               deleteLaborQueryBuf.append(")");
            }
            deleteLaborQueryBuf.append(") ");
            // Correlating l.laborid with the outer row's objectid ties the test to the labor being
            // checked.
            deleteLaborQueryBuf.append("and l.laborid = skdresource.objectid )");
           
            stmt4 = connection.createStatement();
            if (sqlLogger.isInfoEnabled())
            {
               sqlLogger.info(deleteLaborQueryBuf.toString());
            }
            startTime = System.currentTimeMillis();
            int noOfRecordsDeleted = stmt4.executeUpdate(deleteLaborQueryBuf.toString());
            endTime = System.currentTimeMillis();
            
            timeTaken = endTime - startTime;
            if (sqlLogger.isInfoEnabled())
            {
               Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, noOfRecordsDeleted};
               SKDAppService.logDebugStatementForInfo(sqlLogger, "resdelete", params);
            }
            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, deleteLaborQueryBuf.toString());
            stmt4.close();
            stmt4 = null;
            connection.commit();
            // Resource use for LABOR is refreshed after the first labor delete and committed.
            SKDAppService.populateResourceUse(connection, userInfo, projectId, sqlLogger, "LABOR");
            connection.commit();
            
            // Query For Secondary Resource 
            
            StringBuilder deleteLaborSecQueryBuf = new StringBuilder();
            // A second delete applies the same test with the craft linked through
            // r.secondarycraftid. Because it runs on the rows the first delete left, a labor row
            // survives only if both tests find a match.
            deleteLaborSecQueryBuf.append("delete from skdresource where skdprojectid = ");
            deleteLaborSecQueryBuf.append(projectId);
            deleteLaborSecQueryBuf.append(" and refobjname = 'LABOR' ");
            deleteLaborSecQueryBuf.append(" and not exists (");
            deleteLaborSecQueryBuf.append("select 1 ");
            deleteLaborSecQueryBuf.append("from personcal a, laborcraftrate b, craft c, skdproject d, skdprojectshifts e, skdresource r, labor l, person p ");
            deleteLaborSecQueryBuf.append("where d.skdprojectid = ");
            deleteLaborSecQueryBuf.append(projectId);
            deleteLaborSecQueryBuf.append(" and d.orgid = a.orgid and d.orgid = b.orgid and d.orgid = c.orgid ");
            // Only this join differs from the previous delete: the craft must be some project
            // row's secondary craft rather than its object.
            deleteLaborSecQueryBuf.append("and a.orgid = e.orgid and c.craftid = r.secondarycraftid");
            deleteLaborSecQueryBuf.append(" and r.skdprojectid = ");
            deleteLaborSecQueryBuf.append(projectId);
            deleteLaborSecQueryBuf.append(" and l.laborcode = b.laborcode and l.orgid = b.orgid and l.personid = p.personid ");
            deleteLaborSecQueryBuf.append("and a.calnum = d.calnum and  d.name = e.name and a.shiftnum = e.shiftnum and c.craft = b.craft ");            
            deleteLaborSecQueryBuf.append(" and a.personid =  p.personid ");
            deleteLaborSecQueryBuf.append("and b.laborcode in (select laborcode from labor where orgid = d.orgid and laborcode = b.laborcode ");
            deleteLaborSecQueryBuf.append("and status in  (select value from synonymdomain where domainid='LABORSTATUS' and maxvalue = 'ACTIVE') ");
            //repair facility restriction
            if ( useWith.equals("RLASSIGN"))
            {
          String rlRestriction = getRepairFacilityRestriction();
          if (rlRestriction != null && rlRestriction.length() > 0)
          {
        	  deleteLaborSecQueryBuf.append("and " + rlRestriction);
          }
            }
            if (laborQuery.trim().length() > 0)
            {
            	deleteLaborSecQueryBuf.append(" and (");
            	deleteLaborSecQueryBuf.append(laborQuery);
            	deleteLaborSecQueryBuf.append(")");
            }
            deleteLaborSecQueryBuf.append(") ");
            deleteLaborSecQueryBuf.append("and l.laborid = skdresource.objectid )");
            stmt4 = connection.createStatement();
            if (sqlLogger.isInfoEnabled())
            {
            	sqlLogger.info(deleteLaborSecQueryBuf.toString());
            }
            startTime = System.currentTimeMillis();
            noOfRecordsDeleted = stmt4.executeUpdate(deleteLaborSecQueryBuf.toString());
            endTime = System.currentTimeMillis();
                                                                               
            timeTaken = endTime - startTime;
            if (sqlLogger.isInfoEnabled())
            {
               Object[] params = new Object[] {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, noOfRecordsDeleted};
               SKDAppService.logDebugStatementForInfo(sqlLogger, "resdelete", params);
            }
            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, deleteLaborSecQueryBuf.toString());
            stmt4.close();
            stmt4 = null;
            connection.commit();
            SKDAppService.populateResourceUse(connection, userInfo, projectId, sqlLogger, "LABOR");
            connection.commit();
         }
      }
      catch (Exception ex)
      {
         // Rollback undoes only the phase not yet committed; phases committed earlier stay in the
         // database.
         try
         {
            if (connection != null)
               connection.rollback();
         }
         catch (Exception e1)
         {
         }

         // The original exception is kept as the cause under the key failedtopopulateresources.
         throw new SchedulerException("failedtopopulateresources", ex);
      }
      finally
      {
         try
         {
            if (stmt != null)
               stmt.close();
         }
         catch (Exception e)
         {
         }

         try
         {
            if (stmt1 != null)
               stmt1.close();
         }
         catch (Exception e)
         {
         }
         
         
         try
         {
            if (stmt2 != null)
               stmt2.close();
         }
         catch (Exception e)
         {
         }
         
         // stmt3, stmt4, stmt5, the prepared statements and the result set are used only in the
         // assignment modes, so they are closed only there.
         if (useWith != null && (useWith.equalsIgnoreCase(GRAPHASSIGN) || useWith.equals("RLASSIGN")))
         {
            try
            {
               if (stmt3 != null)
                  stmt3.close();
            }
            catch (Exception e)
            {
            }
            try
            {
               if (stmt4 != null)
                  stmt4.close();
            }
            catch (Exception e)
            {
            }
            try
            {
               if (stmt5 != null)
                  stmt5.close();
            }
            catch (Exception e)
            {
            }
            if (pstmt != null)

            {
               try
               {
                  pstmt.close();
               }
               catch (SQLException e)
               {
                  e.printStackTrace();
               }
               
               pstmt = null;
            }
            if (pstmt1 != null)

            {
               try
               {
                  pstmt1.close();
               }
               catch (SQLException e)
               {
                  e.printStackTrace();
               }
               
               pstmt1 = null;
            }
            if (rs != null)

            {
               try
               {
                  rs.close();
               }
               catch (SQLException e)
               {
                  e.printStackTrace();
               }
               
               rs = null;
            }
         }
         // The pooled connection is always given back, whether the method succeeded or failed.
         if (connection != null)
         {
            dbManager.freeConnection(userInfo.getConnectionKey());
         }
      }
   }

   /**
    * Copies mapped attribute values from each object whose definition matches skdresource's (its
    * same-as objects) into the project's skdresource rows. For each such object it collects
    * property pairs that have an SKD attribute existing on SKDRESOURCE. It validates the pieces
    * with SQLValidator, then runs one update matched on craftid = objectid and commits. Objects
    * with no usable pairs are skipped. Failures roll back and are rethrown with the key
    * failedtoresprops.
    */
   public void populateResourcePropertyDetails() throws SchedulerException
   {

      UserInfo userInfo = getUserInfo();
      DBManager dbManager = null;
      Connection connection = null;
      String objectName = getObjectName();
      MXLogger sqlLogger = getSqlLogger();
      PreparedStatement stmtProp = null;
      try
      {
         String useWith = getProjectMbo().getString("USEWITH");
         if (useWith != null && !useWith.equals(GRAPHASSIGN) && !useWith.equals("SCHEDULER") && !useWith.equals("RLASSIGN") && !useWith.equals("SCHEDACM"))
            return;

         MXServer mxServer = MXServer.getMXServer();
         SKDDD skdDD = getSKDDD();
         MaximoDD dd = mxServer.getMaximoDD();
         int dbType = mxServer.getDBPlatform();
         dbManager = mxServer.getDBManager();
         connection = dbManager.getConnection(userInfo.getConnectionKey());
         // The same-as names come from the SKDDD data dictionary for SKDRESOURCE and this
         // manager's object name; each name is handled in its own update and commit.
         Set<String> sameAsObjectNameSet = skdDD.getAllSameAsObjectNames("SKDRESOURCE", objectName);
         Iterator<String> sameAsObjectNameIterator = sameAsObjectNameSet.iterator();
         while (sameAsObjectNameIterator.hasNext())
         {
            String sameAsObjectName = sameAsObjectNameIterator.next();
            MboSetInfo msInfo = dd.getMboSetInfo(sameAsObjectName);
            String sameAsEntityName = msInfo.getEntityName();
            HashMap<String, SKDPropertyInfo> resPropInfoMap = skdDD.getPropertyInfoMap("SKDRESOURCE", sameAsObjectName);
            MboSetInfo resSetInfo = dd.getMboSetInfo("SKDRESOURCE");

            StringBuffer skdAttrBuf = new StringBuffer();
            StringBuffer attrBuf = new StringBuffer();

            // i counts the accepted pairs, so separators are placed only between entries.
            int i = 0;

            Iterator keyIterator = resPropInfoMap.keySet().iterator();
            while (keyIterator.hasNext())
            {
               String propertyName = (String) keyIterator.next();
               String skdAttrName = resPropInfoMap.get(propertyName).getSKDAttrName();
               String attrName = resPropInfoMap.get(propertyName).getAttrName();

               // Properties with no SKD attribute name, or whose SKD attribute is not on
               // SKDRESOURCE, are left out.
               if (skdAttrName == null)
               {
                  continue;
               }
               MboValueInfo attrInfo = resSetInfo.getAttribute(skdAttrName);

               if (attrInfo == null)
               {
                  continue;
               }
               // SQL Server takes "skdresource.col = entity.attr" pairs. Other platforms take two
               // lists of the same order, one of skdresource columns and one of source attributes.
               if (dbType == DBManager.DBSQLSERVER)
               {
                  if (i > 0)
                  {
                     attrBuf.append(", ");
                  }
                  attrBuf.append("skdresource");
                  attrBuf.append(".");
                  attrBuf.append(skdAttrName.toLowerCase());
                  attrBuf.append(" = ");
                  attrBuf.append(sameAsEntityName.toLowerCase());
                  attrBuf.append(".");
                  attrBuf.append(attrName);
               }
               else
               {
            	   if (i > 0)
                   {
                      skdAttrBuf.append(", ");
                      attrBuf.append(", ");
                   }
               skdAttrBuf.append(skdAttrName.toLowerCase());
               attrBuf.append(attrName);
               } 
               i++;
            }
            // With no usable pairs, no update is built for this object.
            if (attrBuf.length() == 0)
            {
               continue;
            }
            StringBuffer queryBufUpdate = new StringBuffer();
            // Names and column lists are validated before being concatenated into the SQL; the
            // project id and object name are bound as parameters.
            SQLValidator.validateParam(sameAsEntityName);
            SQLValidator.validateParam(sameAsObjectName);
            SQLValidator.validateColumns(attrBuf.toString());
            SQLValidator.validateColumns(skdAttrBuf.toString());
            SQLValidator.validateParam(getProjectMbo().getUniqueIDValue());
            // SQL Server form: update skdresource set pairs from the entity table, where
            // entity.craftid = objectid, skdprojectid = ? and refobjname = ?.
            if ( dbType == DBManager.DBSQLSERVER ){
        		queryBufUpdate.append("update skdresource set  ");
                queryBufUpdate.append(attrBuf.toString());
                queryBufUpdate.append("  from ");
                queryBufUpdate.append(sameAsEntityName.toLowerCase());
                queryBufUpdate.append(" where ");
                queryBufUpdate.append(sameAsEntityName.toLowerCase());
                queryBufUpdate.append(".craftid = objectid and skdprojectid = ?");
                queryBufUpdate.append(" and refobjname = ?");
                stmtProp = connection.prepareStatement(queryBufUpdate.toString());
                stmtProp.setLong(1, getProjectMbo().getUniqueIDValue());
                stmtProp.setString(2, sameAsObjectName);
             }  else { 	
            	 // Other platforms set the column list from a correlated subquery on the entity
            	 // table. Project id and object name are bound in both the subquery and the outer
            	 // where.
            	 queryBufUpdate.append("update skdresource set ( ");
          	 queryBufUpdate.append(skdAttrBuf.toString());
          	 queryBufUpdate.append(" ) = (select ");
          	 queryBufUpdate.append(attrBuf.toString());
          	 queryBufUpdate.append("  from ");
          	 queryBufUpdate.append(sameAsEntityName);
          	 queryBufUpdate.append(" where craftid = objectid and skdprojectid = ?");
             queryBufUpdate.append(" and refobjname = ?");
             queryBufUpdate.append(" )");
             queryBufUpdate.append(" where skdprojectid = ?");
             queryBufUpdate.append(" and refobjname = ?");
             stmtProp = connection.prepareStatement(queryBufUpdate.toString());
             stmtProp.setLong(1, getProjectMbo().getUniqueIDValue());
             stmtProp.setString(2, sameAsObjectName);
             stmtProp.setLong(3, getProjectMbo().getUniqueIDValue());
             stmtProp.setString(4, sameAsObjectName);
             } 
            
            
            if (sqlLogger.isInfoEnabled())
            {
               sqlLogger.info(queryBufUpdate.toString());
            }
            stmtProp.executeUpdate();
            stmtProp.close();
            stmtProp = null;
            // Committing after each object keeps earlier objects' updates if a later one fails.
            connection.commit();
         }
      }
      catch (Exception ex)
      {
         try
         {
            if (connection != null)
               connection.rollback();
         }
         catch (Exception e1)
         {
         }

         throw new SchedulerException("failedtopopulateresprops", ex);
      }
      finally
      {
         try
         {
            if (stmtProp != null)
               stmtProp.close();
         }
         catch (Exception e)
         {
         }

         if (connection != null)
         {
            dbManager.freeConnection(userInfo.getConnectionKey());
         }
      }
   }

   /**
    * Changes to resource mbos are not applied by this manager.
    */
   public void applyResourceChange(MboRemote resourceMboRemote, MXTransaction txn) throws SchedulerException
   {

   }

   /**
    * Fills one Gantt resource. CRAFT resources get the craft description and LABOR resources the
    * person's display name. Scheduler modes add shift availability, work and non-work hours and
    * the summed-view flag. Assignment modes add shift and calendar numbers, default and extra
    * skills and skill ranks. Lookup data is cached per thread, so later resources reuse the first
    * query's results. Failures are rethrown with the object name as a message parameter.
    */
   public void loadResource(MXResource resource, String objectName, MboRemote mboObject) throws SchedulerException
   {
      Statement stmt = null;
      ResultSet rs = null;
      UserInfo ui = null;
      Connection connection = null;
      DBManager dbManager = null;
      UserInfo userInfo = getUserInfo();
      try
      {
         // ui is used only to localise the object name in the error message.
         if (mboObject != null)
         {
            ui = mboObject.getUserInfo();
         }
         //set the resource description
         String refObjName = (String)resource.getProperty("_REFOBJECTNAME");
         // Craft names come straight from the mbo's description, with bidi attributes applied when
         // bidi is enabled.
         if ("CRAFT".equalsIgnoreCase(refObjName))
         {
            String desc = mboObject.getString("description");
            if(BidiUtils.isBidiEnabled())
            desc = BidiUtils.applyBidiAttributes("CRAFT","DESCRIPTION",desc,getUserInfo().getLangCode());
            resource.setName(desc);
         }
         else if ("LABOR".equalsIgnoreCase(refObjName))
         {
            // On the first LABOR resource, display names for all persons behind this project's
            // LABOR rows in the project org are loaded into the cache. Later labor resources only
            // read the map.
            Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
            HashMap<String, String> resourcePersonData = (HashMap<String,String>) dataManagerMap.get(CACHEKEY_RESOURCEPERSONDATA);
            //get the map from cache.
            if (resourcePersonData == null)
            {
               resourcePersonData = new HashMap<String, String>();
               dataManagerMap.put(CACHEKEY_RESOURCEPERSONDATA, resourcePersonData);
               String skdOrgid = getProjectMbo().getString("orgid");
               MboSetRemote pSet = MXServer.getMXServer().getMboSet("PERSON", getUserInfo());
               // :1 is bound to the project orgid as an UPPER value and :2 to the project id, so
               // the person set holds only this project's labor.
               SqlFormat sqf = new SqlFormat("personid in (select personid from labor where orgid = :1 and laborid in (select objectid from skdresource where refobjname = 'LABOR' and skdprojectid = :2))");
               sqf.setObject(1, "UPPER", skdOrgid);
               sqf.setLong(2, getProjectMbo().getUniqueIDValue());
               pSet.setWhere(sqf.format());
               IterableMboSet itMboSet = new IterableMboSet(pSet);
               //get the person display name and load the map with personid as key
               for (MboRemote pMbo : itMboSet)
               {
                  if (pMbo != null)
                  {
                     String desc = pMbo.getString("displayname");
                     if(BidiUtils.isBidiEnabled())
                     desc = BidiUtils.applyBidiAttributes("PERSON","DISPLAYNAME",desc,getUserInfo().getLangCode());
                     resourcePersonData.put(pMbo.getString("PERSONID"), desc);
                  }
               }
               pSet.cleanup();
               pSet.close();
            }
            //set the description based on the personid
            String desc = resourcePersonData.get(mboObject.getString("PERSONID"));
            // A labor whose person was not cached gets a null name.
            resource.setName(desc);
         }

         // Set Availability Properties for Resource Data Table
         String projectId = new Long(getProjectMbo().getUniqueIDValue()).toString();
         // Without a project or a project calendar, no availability properties are set.
         MboRemote projectMbo = getProjectMbo();
         if (projectMbo == null)
         {
            return;
         }
         if (projectMbo.isNull("calnum"))
         {
            return;
         }

         // The mbo's unique id is used as the craftid key into the shift availability map.
         long craftId = mboObject.getUniqueIDValue();
         String useWith = getProjectMbo().getString("USEWITH");

         // Scheduler modes load shift availability for all crafts once, then look up this
         // resource's craft.
         if (useWith != null && (useWith.equals("SCHEDULER") || useWith.equals("SCHEDACM")))
         {
            getResourceShiftAvailableData(objectName, projectId);
            Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
            HashMap<Long,HashMap<String,Integer>> craftShiftDataMap = (HashMap<Long, HashMap<String,Integer>>) dataManagerMap.get(CACHEKEY_RESOURCECRAFTDATA);
            
            if (craftShiftDataMap != null && !craftShiftDataMap.isEmpty())
            {
             // The long craftId is boxed to Long, which matches the map's Long keys.
             HashMap<String,Integer> shiftAvailMap = craftShiftDataMap.get(craftId);
             if (shiftAvailMap != null && !shiftAvailMap.isEmpty())
             {
                resource.setProperty("_RESOURCEAVAILABILITY", shiftAvailMap);
             }
            }
            boolean trueCalc = true;
            // Work and non-work hours are loaded unless mxe.skd.resourceavail is "0" or "false"
            // (any case). An unset property leaves them on.
            String setresourceavail = MXServer.getMXServer().getProperty("mxe.skd.resourceavail", getUserInfo());
            if (setresourceavail != null)
            {
                if (setresourceavail.equals("0") || setresourceavail.equalsIgnoreCase("false"))
                {
                	trueCalc = false;
                }
            }
            // Both hour maps are attached whole, keyed by "date/shift" and then craftid, so the
            // client selects the craft's entries.
            if (trueCalc)
            {
                // Set Non Work Data
            	getResourceNonWorkData(objectName, projectId);
            	getResourceWorkData(objectName, projectId);
            	HashMap<String, HashMap<Long, Double>> craftNonWorkHoursMap = (HashMap<String, HashMap<Long, Double>>) dataManagerMap.get(CACHEKEY_RESOURCENONWORKDATA);
                if (craftNonWorkHoursMap != null && !craftNonWorkHoursMap.isEmpty())
                {
                	resource.setProperty("_NONWORKHRS", craftNonWorkHoursMap);
                }
                // Set Work Data
                HashMap<String, HashMap<Long, Double>> craftWorkHoursMap = (HashMap<String, HashMap<Long, Double>>) dataManagerMap.get(CACHEKEY_RESOURCEWORKDATA);
                if (craftWorkHoursMap != null && !craftWorkHoursMap.isEmpty())
                {
                	resource.setProperty("_WORKHRS", craftWorkHoursMap);
                }
            }
             // Set Summed view Property
            String setSummedView = MXServer.getMXServer().getProperty("mxe.skd.resourcesummedview", getUserInfo());
            // _SUMMEDVIEW is "0" only when mxe.skd.resourcesummedview is "0" or "false";
            // otherwise, including when it is unset, it is "1".
            if (setSummedView != null && (setSummedView.equals("0") || setSummedView.equalsIgnoreCase("false")))
            {
                resource.setProperty("_SUMMEDVIEW", "0");
            }else{
                resource.setProperty("_SUMMEDVIEW", "1");
            }
            
         }
         // The assignment-mode properties are also set for CGRPASSIGN, a value the populate
         // methods do not accept.
         if (useWith != null && (useWith.equals(GRAPHASSIGN) || useWith.equals("CGRPASSIGN") || useWith.equals("RLASSIGN")))
         {
         
         // Set Shift and CalNum Properties for labor resources
             setShiftAndCalnum(resource, mboObject);
         		
        // set default and extra skills properties for labor resources
        loadDefaultAndExtraSkills(resource, mboObject);
        // set skill rank property for craft resources and labor resources.
        loadCraftSkillRank(resource, mboObject);
        
         }
      }
      catch (Exception ex)
      {
         // The object name is passed to the error message, wrapped for bidi only when a user info
         // was taken from the mbo.
         Object[] params = new Object[] {objectName};
     
         if(BidiUtils.isBidiEnabled() && ui!=null)
         params[0] = BidiUtils.buildAndPush("","",(String)params[0],ui.getLangCode());
         
         throw new SchedulerException("failedtoloadresource", params, ex);
      }
      finally
      {
         try
         {
            if (rs != null)
               rs.close();
            if (stmt != null)
               stmt.close();
         }
         catch (Exception e)
         {
         }

         if (connection != null)
         {
            dbManager.freeConnection(userInfo.getConnectionKey());
         }
      }
   }
   
   /**
    * Sets _CRAFTSKILLRANK to the craft's map of skill level to rank. A labor resource takes the
    * craft code from its parent id; a craft resource takes it from its own id. Both parse the form
    * "<prefix>_<craft>_<orgid>". The CRAFTSKILL rows of the project org are loaded once per thread
    * map.
    */
   private void loadCraftSkillRank(MXResource resource, MboRemote mboObject)  throws Exception
   {
	   String refObjName = (String)resource.getProperty("_REFOBJECTNAME");
	   String resId = null;
	   String craftId =  null;
	   // For labor, the craft code is read from the parent id, so it names the craft the labor was
	   // placed under.
	   if ("LABOR".equalsIgnoreCase(refObjName))
	   {
		   String orgid = mboObject.getString("orgid");
		// get parent id
		   String parentresId = (String)resource.getProperty("_PARENTID");
		   if (parentresId != null && parentresId.trim().length() > 0)
		   {
			   // Text after the first underscore is cut at "_" + orgid. For example,
			   // CRAFT_ELECT_ORG1 with orgid ORG1 gives "ELECT_ORG1", then "ELECT". Both index
			   // checks need a non-empty part before the match, or no craft is found.
			   int firstIndex = parentresId.indexOf("_");
			   if (firstIndex > 0)
			   {
				   String idStr = parentresId.substring(firstIndex + 1);
				   firstIndex = idStr.indexOf("_" + orgid);
				   if (firstIndex > 0)
				   {
					   craftId = idStr.substring(0, firstIndex);
				   }
			   }
		   }
	   }
	   else if ("CRAFT".equalsIgnoreCase(refObjName))
	   {
		   // Craft resources parse their own resource id in the same way.
		   String orgid = mboObject.getString("orgid");
		   resId = resource.getID();
		   if (resId != null && resId.trim().length() > 0)
		   {
			   int firstIndex = resId.indexOf("_");
			   if (firstIndex > 0)
			   {
				   String idStr = resId.substring(firstIndex + 1);
				   firstIndex = idStr.indexOf("_" + orgid);
				   if (firstIndex > 0)
				   {
					   craftId = idStr.substring(0, firstIndex);
				   }
			   }
		   }
	   }
	   
	   // set skill and rank property
	   if (craftId != null && craftId.trim().length() > 0)
	   {
		   // The cache is filled only when no map is stored under this key yet, keyed by craft
		   // code and then skill level.
		   Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
		   HashMap<String,HashMap<String,Integer>> resourceCraftData = (HashMap<String,HashMap<String,Integer>>) dataManagerMap.get(CACHEKEY_RESOURCECRAFTDATA);
		    
		   
		   if (resourceCraftData == null)
		   {
			   resourceCraftData = new HashMap<String,HashMap<String,Integer>>();
			   dataManagerMap.put(CACHEKEY_RESOURCECRAFTDATA,resourceCraftData);
			   String skdOrgid = getProjectMbo().getString("orgid");
			   MboSetRemote craftSkillSet = MXServer.getMXServer().getMboSet("CRAFTSKILL", getUserInfo());
			   SqlFormat sqf = new SqlFormat("orgid = :1 ");
			   sqf.setObject(1, "CRAFTSKILL", "ORGID", skdOrgid);
			    craftSkillSet.setWhere(sqf.format());
			    IterableMboSet itMboSet = new IterableMboSet(craftSkillSet);
			    for (MboRemote csMbo : itMboSet)
			    {
			    	// check craft is created or not.
			    	HashMap<String,Integer> csMap = resourceCraftData.get(csMbo.getString("CRAFT"));
			    	if(csMap == null)
			    	{
			    		// create craft map
			    		csMap = new HashMap<String,Integer>();
			    		resourceCraftData.put(csMbo.getString("CRAFT"),csMap);
			    	}
			    	// A repeated skill level within a craft keeps the rank from the last row read.
			    	csMap.put(csMbo.getString("skilllevel"),csMbo.getInt("rank"));
			    }
			    craftSkillSet.cleanup();
			    craftSkillSet.close();
		   }
		    
	    // get craft map
		 HashMap<String,Integer> csMap = resourceCraftData.get(craftId);
		// A craft with no CRAFTSKILL rows gets a null property value.
		resource.setProperty("_CRAFTSKILLRANK", csMap);
	   }
   }

/**
 * Labor resources get _LABORSHIFTNUM, _LABORCALNUM and SHIFTNUM from the person's PERSONCAL row in
 * the project org. Craft resources get empty shift values. The PERSONCAL rows for all of the
 * project's labor are loaded once per thread map.
 */
private void setShiftAndCalnum(MXResource resource,
		MboRemote mboObject) throws Exception{
	
	 String refObjName = (String)resource.getProperty("_REFOBJECTNAME");
     if ("LABOR".equalsIgnoreCase(refObjName))
     {
        Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
        // The cache maps personid to a small map with SHIFTNUM and CALNUM.
        HashMap<String,HashMap<String,String>> resourcePersonCalData = (HashMap<String,HashMap<String,String>>) dataManagerMap.get(CACHEKEY_RESOURCEPERSONCALDATA);
        //get the map from cache.
        if (resourcePersonCalData == null)
        {
        	resourcePersonCalData = new HashMap<String,HashMap<String,String>>();
           dataManagerMap.put(CACHEKEY_RESOURCEPERSONCALDATA, resourcePersonCalData);
           String skdOrgid = getProjectMbo().getString("orgid");
           MboSetRemote calSetRemote = MXServer.getMXServer().getMboSet("PERSONCAL", getUserInfo());
           // :1 appears twice and is bound once, so both the labor and the PERSONCAL org filters
           // use the project orgid.
           SqlFormat sqf = new SqlFormat("personid in (select personid from labor where orgid = :1 and laborid in (select objectid from skdresource where refobjname = 'LABOR' and skdprojectid = :2)) and orgid = :1");
           sqf.setObject(1, "UPPER", skdOrgid);
           sqf.setLong(2, getProjectMbo().getUniqueIDValue());
           calSetRemote.setWhere(sqf.format());
           IterableMboSet itMboSet = new IterableMboSet(calSetRemote);
           for (MboRemote pCalRemote : itMboSet)
           {
              if (pCalRemote != null)
              {
            	  HashMap<String,String> personData = new  HashMap<String,String>();
            	  String shiftnum = pCalRemote.getString("SHIFTNUM");
                 String calnum = pCalRemote.getString("CALNUM");
                 personData.put("SHIFTNUM", shiftnum);
                 personData.put("CALNUM", calnum);
                 // A person with several PERSONCAL rows in the org keeps the values of the last
                 // row read.
                 resourcePersonCalData.put(pCalRemote.getString("PERSONID"), personData);
              }
           }
           calSetRemote.cleanup();
           calSetRemote.close();
        }
        //get personid from resource 
        HashMap<String,String> pCalData = resourcePersonCalData.get(mboObject.getString("PERSONID"));
        if (pCalData != null)
        {
           //set the shiftnum and calnum for labor resource
        	String shiftnum = pCalData.get("SHIFTNUM");
        	String calnum = pCalData.get("CALNUM");
           resource.setProperty("_LABORSHIFTNUM", shiftnum);
           resource.setProperty("_LABORCALNUM",calnum);
           resource.setProperty("SHIFTNUM", shiftnum);
        }
     }
     else if ("CRAFT".equalsIgnoreCase(refObjName))
     {
    	 // Craft rows get empty shift values; _LABORCALNUM is not set for them.
    	 resource.setProperty("_LABORSHIFTNUM", "");
         resource.setProperty("SHIFTNUM", "");
     }
}

/**
 * Sets default skill, vendor and contract properties and a map of craft to skill entries for a
 * labor resource, from its LABORCRAFTRATE rows. The rate rows of all the project's labor are
 * loaded once per thread map, keyed by labor code. Craft resources keep only the empty defaults
 * set at the top.
 */
private void loadDefaultAndExtraSkills(MXResource resource,
		MboRemote mboObject) throws Exception
{
	//PROPERTY _LABORDEFAULTSKILL AND DEFAULTSKILL
	
	String refObjName = (String)resource.getProperty("_REFOBJECTNAME");
	// Empty defaults are set first, so a resource without rate data still carries these three
	// properties.
	resource.setProperty("_LABORDEFAULTSKILL", "");
	resource.setProperty("DEFAULTSKILL", "");
	resource.setProperty("DEFAULTVENDOR", "");
	if ("LABOR".equalsIgnoreCase(refObjName))
    {
		Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
		// The cache maps laborcode to a map of default values plus "_CRAFTSKILLMAP".
		HashMap<String,HashMap<String,Object>> resourceCraftRateData = (HashMap<String,HashMap<String,Object>>) dataManagerMap.get(CACHEKEY_RESOURCECRAFTRATEDATA);
	     //get the map from cache.
	      if (resourceCraftRateData == null)
	      {
	    	  resourceCraftRateData = new HashMap<String,HashMap<String,Object>>();
	         dataManagerMap.put(CACHEKEY_RESOURCECRAFTRATEDATA, resourceCraftRateData);
	         String skdOrgid = getProjectMbo().getString("orgid");
	         MboSetRemote rateSetRemote = MXServer.getMXServer().getMboSet("LABORCRAFTRATE", getUserInfo());
	         SqlFormat sqf = new SqlFormat("orgid = :1 and laborcode in (select laborcode from labor where orgid = :1 and laborid in (select objectid from skdresource where refobjname = 'LABOR' and skdprojectid = :2))");
	         sqf.setObject(1, "UPPER", skdOrgid);
	         sqf.setLong(2, getProjectMbo().getUniqueIDValue());
	         rateSetRemote.setWhere(sqf.format());
	         // The default craft row is read first for each labor because of the defaultcraft desc
	         // order.
	         rateSetRemote.setOrderBy("defaultcraft desc");
	         IterableMboSet itMboSet = new IterableMboSet(rateSetRemote);
	         for (MboRemote rateMbo : itMboSet)
	         {
	        	String craft =  rateMbo.getString("CRAFT");
	          HashMap<String,Object> craftDataMap = resourceCraftRateData.get(rateMbo.getString("LABORCODE"));
	        	 if (craftDataMap == null)
	        	 {
	        		 craftDataMap = new HashMap<String,Object>();
	        		resourceCraftRateData.put(rateMbo.getString("LABORCODE"), craftDataMap);
	        	 }
	        	String skilllevel = rateMbo.getString("SKILLLEVEL");
	        	String vendor = rateMbo.getString("VENDOR");
	        	String contract =  rateMbo.getString("CONTRACTNUM");
	        	// Each entry joins skill level, vendor and contract with the separator, for
	        	// example skill + sep + vendor + sep + contract. Empty fields keep their place
	        	// between separators.
	        	String valStr = skilllevel + QBE_SEPARATOR_TOKEN + vendor + QBE_SEPARATOR_TOKEN + contract;
	        	
	        	 // Craft Skill Map
	        	 Map<String,List<String>> craftSkillMap = (Map<String,List<String>>)craftDataMap.get("_CRAFTSKILLMAP");
	        	 if (craftSkillMap == null)
	        	 {
	        		 craftSkillMap = new HashMap<String,List<String>>();
	        		 craftDataMap.put("_CRAFTSKILLMAP", craftSkillMap);
	        	 }
	        	 // Only default craft rows set the default values; if a labor had several, the
	        	 // last one read would win.
	        	 if (rateMbo.getBoolean("DEFAULTCRAFT")){
	        		
		        	craftDataMap.put("_LABORDEFAULTSKILL",skilllevel);
		        	craftDataMap.put("DEFAULTSKILL", skilllevel);
		        	craftDataMap.put("_DEFAULTVENDOR", vendor);
		        	craftDataMap.put("DEFAULTVENDOR", vendor);
		            craftDataMap.put("_DEFAULTCONTRACTNUM", contract);
		        	
	        	 }
	        	 
	             // Every rate row is added to its craft's list in read order, so one craft can
	             // hold several skill/vendor/contract entries.
	             List<String> obj = craftSkillMap.get(craft);
	         	if (obj == null)
	         	{
	         		ArrayList<String> cList = new ArrayList<String>();
	         		cList.add(valStr);
	         		 craftSkillMap.put(craft, cList);
	         	}
	         	else
	         	{
	         		obj.add(valStr);
	         		 craftSkillMap.put(craft, obj);
	         	}
	        	 
	        	
	         }
	         rateSetRemote.cleanup();
	         rateSetRemote.close();
	      }
	      
        // set the default skill
	      String laborcode = mboObject.getString("LABORCODE");
	      // A labor code with no rate rows keeps the empty defaults and gets no _CRAFTSKILLMAP.
	      HashMap<String,Object> craftDataMap = resourceCraftRateData.get(laborcode);
	      if (craftDataMap != null)
	      {
	    	  resource.setProperty("_LABORDEFAULTSKILL", craftDataMap.get("_LABORDEFAULTSKILL"));
	    	  resource.setProperty("DEFAULTSKILL", craftDataMap.get("DEFAULTSKILL"));
	    	  resource.setProperty("_DEFAULTVENDOR", craftDataMap.get("_DEFAULTVENDOR"));
	    	  resource.setProperty("DEFAULTVENDOR", craftDataMap.get("DEFAULTVENDOR"));
	    	  resource.setProperty("_DEFAULTCONTRACTNUM", craftDataMap.get("_DEFAULTCONTRACTNUM"));
	    	  Map<String,List<String>> craftSkillMap = (Map<String,List<String>>)craftDataMap.get("_CRAFTSKILLMAP");
	    	  if (craftSkillMap != null && craftSkillMap.size() > 0)
      		  {
	    		  resource.setProperty("_CRAFTSKILLMAP",craftSkillMap);
      	      }
	      }
    }
}

/**
 * This overload taking a Gantt model sets nothing.
 */
public void loadResource(MXResource resource, String objectName, MXGanttModel model) throws SchedulerException {

}
   
   /**
    * Returns the resource's children as a new list, sorted with a ResourceComparator built on this
    * manager; the model itself is not reordered.
    */
   public List<IlvResource> sortResourceChildren(IlvResource resource, String objectName, MXGanttModel model) throws SchedulerException
   {
      int childResourceCount = model.getChildResourceCount(resource);
      List<IlvResource> children = new ArrayList<IlvResource>();
      for (int i = 0; i < childResourceCount; i++)
      {
         children.add(model.getChildResource(resource, i));
      }

      // The sort order is decided wholly by ResourceComparator.
      Collections.sort(children, new ResourceComparator(this));

      return children;
   }
   
   /**
    * For scheduler modes, counts distinct active labor per craft and shift. Labor counts only when
    * its default craft is a project craft resource and its calendar shift is a project shift. The
    * result is cached as craftid to a map of shiftnum to count. The _LOADED flag stops repeat
    * queries on the same thread. Without a project, without a calendar, or in other modes, nothing
    * is cached and the flag is left unset.
    */
   public void getResourceShiftAvailableData(String objectName,String projectId) throws SchedulerException {
	      Statement stmt = null;
	      ResultSet rs = null;
	      UserInfo ui = null;
	      Connection connection = null;
	      DBManager dbManager = null;
	      UserInfo userInfo = getUserInfo();
	      try {
	                     Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
	                     Boolean craftDataLoaded = (Boolean)dataManagerMap.get(CACHEKEY_RESOURCECRAFTDATA_LOADED);
	                    // The flag check comes first, so a loaded cache skips the connection and
	                    // query entirely.
	                    if(craftDataLoaded != null && craftDataLoaded)return;
	         MXServer mxServer = MXServer.getMXServer();
	         dbManager = mxServer.getDBManager();
	         connection = dbManager.getConnection(userInfo.getConnectionKey());
	             MboRemote projectMbo = getProjectMbo();
	         if (projectMbo == null)
	         {
	            return;
	         }
	         if (projectMbo.isNull("calnum"))
	         {
	            return;
	         }
	         String laborQry = SKDCommon.getLaborQuery(projectMbo);
	         MXLogger sqlLogger = getSqlLogger();

	         String useWith = getProjectMbo().getString("USEWITH");
	         if (useWith != null && (useWith.equals("SCHEDULER") || useWith.equals("SCHEDACM")))
	         {
	            StringBuffer queryBufCreate = new StringBuffer();
	            // count(distinct laborcode) grouped by craft and shift gives the number of workers
	            // available per shift.
	            queryBufCreate.append("select c.craftid, a.shiftnum, count(distinct(b.laborcode)) ");
	            queryBufCreate.append(" from personcal a , laborcraftrate b,craft c,skdproject d,skdprojectshifts e, skdresource r, labor l ");
	            queryBufCreate.append(" where d.skdprojectid = " + projectId + "  and d.orgid = a.orgid and d.orgid = b.orgid and d.orgid = c.orgid ");
	            queryBufCreate.append(" and a.orgid = e.orgid and r.objectid = c.craftid and r.skdprojectid = d.skdprojectid and r.objectname = 'CRAFT' ");
	            queryBufCreate.append(" and a.calnum = d.calnum and  d.name = e.name and a.shiftnum = e.shiftnum ");
	            queryBufCreate.append(" and  c.craft = b.craft  and l.personid = a.personid and l.laborcode = b.laborcode");
	            queryBufCreate.append(" and b.laborcode in (select laborcode from labor where orgid = d.orgid and ");
	            // b.defaultcraft = 1 inside the subquery refers to the outer laborcraftrate row,
	            // so only default craft rates are counted.
	            queryBufCreate.append(" laborcode = b.laborcode and b.defaultcraft = 1 ");
	            queryBufCreate.append(" and status in  (select value from synonymdomain where domainid='LABORSTATUS' ");
	            queryBufCreate.append(" and maxvalue = 'ACTIVE') ");
	                    if (laborQry.trim().length() > 0)
	                    {
	                       queryBufCreate.append(" and (");
	                       queryBufCreate.append(laborQry);
	                       queryBufCreate.append(" )");
	                    }
	                    // This closes the labor subquery opened on the "b.laborcode in (" line
	                    // above.
	                    queryBufCreate.append(" )");               
	            queryBufCreate.append(" group by c.craftid, a.shiftnum");
	            queryBufCreate.append(" order by c.craftid ");
	            stmt = connection.createStatement();
	            if (sqlLogger.isInfoEnabled())
	            {
	               sqlLogger.info(queryBufCreate.toString());
	            }
	            rs = stmt.executeQuery(queryBufCreate.toString());
	            
	            HashMap<String,Integer> shiftAvailMap = new HashMap<String,Integer>();
	            HashMap<Long,HashMap<String,Integer>> craftShiftAvailMap = new HashMap<Long,HashMap<String,Integer>>();
	            // Rows arrive ordered by craftid, and a new inner map starts when the craftid
	            // changes. For example, (10,DAY,3), (10,NIGHT,1), (12,DAY,2) give
	            // {10:{DAY:3,NIGHT:1}, 12:{DAY:2}}.
	            long craftid = 0, prevCraftid = 0;
	            while (rs.next()) {
	               craftid = rs.getLong(1);
	               String shiftNum = rs.getString(2);
	               int totalLabors = rs.getInt(3);
	               // On the first row prevCraftid is 0, so the map created before the loop is
	               // used.
	               if (prevCraftid > 0 && prevCraftid != craftid) {
	               shiftAvailMap = new HashMap<String,Integer>();
	               }
	               shiftAvailMap.put(shiftNum,totalLabors);
	               craftShiftAvailMap.put(craftid, shiftAvailMap);
	               prevCraftid = craftid;
	            }
	            // The result is stored under the craft data key, and the loaded flag is set.
	            dataManagerMap.put(CACHEKEY_RESOURCECRAFTDATA,craftShiftAvailMap);
	            dataManagerMap.put(CACHEKEY_RESOURCECRAFTDATA_LOADED,true);
	        }
      
	      }
	      catch (Exception ex)
	      {
	         Object[] params = new Object[] {objectName};

	         if(BidiUtils.isBidiEnabled() && ui!=null)
	            params[0] = BidiUtils.buildAndPush("","",(String)params[0],ui.getLangCode());

	         throw new SchedulerException("failedtoloadresource", params, ex);
	      }
	      finally
	      {
	         try
	         {
	            if (rs != null)
	               rs.close();
	            if (stmt != null)
	               stmt.close();
	         }
	         catch (Exception e)
	         {
	         }

	         if (connection != null)
	         {
	            dbManager.freeConnection(userInfo.getConnectionKey());
	         }
	      }
	   }
   
   /**
    * For scheduler modes, totals modavail hours with a NON-WORK reason from yesterday onward.
    * Totals are per "yyyy-MM-dd/shiftnum" key and then per craftid, and cached under the non-work
    * key. The query comes from getResourceBaseQuery, with the labor restriction and closing
    * parenthesis added here. The loaded flag stops it running again on the same thread.
    */
   public void getResourceNonWorkData(String objectName,String projectId) throws SchedulerException {
        Statement stmt = null;
        ResultSet rs = null;
        UserInfo ui = null;
        Connection connection = null;
        DBManager dbManager = null;
        UserInfo userInfo = getUserInfo();
        try {
                       Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider.get();
                       // A true flag returns before any connection is taken.
                       Boolean craftDataLoaded = (Boolean)dataManagerMap.get(CACHEKEY_RESOURCENONWORKDATA_LOADED);
                      if(craftDataLoaded != null && craftDataLoaded)return;
           MXServer mxServer = MXServer.getMXServer();
           dbManager = mxServer.getDBManager();
           connection = dbManager.getConnection(userInfo.getConnectionKey());
               MboRemote projectMbo = getProjectMbo();
           if (projectMbo == null)
           {
              return;
           }
           if (projectMbo.isNull("calnum"))
           {
              return;
           }
           String laborQry = SKDCommon.getLaborQuery(projectMbo);
           MXLogger sqlLogger = getSqlLogger();

           String useWith = getProjectMbo().getString("USEWITH");
           if (useWith != null && (useWith.equals("SCHEDULER") || useWith.equals("SCHEDACM")))
           {
              StringBuffer queryBufCreate = new StringBuffer();
              // The base query ends inside an open "b.laborcode in (" subquery, so the labor
              // restriction must be appended before the closing parenthesis.
              queryBufCreate.append(getResourceBaseQuery(mxServer.getDBPlatform(),projectId,"NON-WORK"));
              stmt = connection.createStatement();
                      if (laborQry.trim().length() > 0)
                      {
                         queryBufCreate.append(" and (");
                         queryBufCreate.append(laborQry);
                         queryBufCreate.append(" )");
                      }
                      // This closes the labor subquery left open by getResourceBaseQuery.
                      queryBufCreate.append(" )");               
              queryBufCreate.append(" order by c.craftid ");
              if (sqlLogger.isInfoEnabled())
              {
                 sqlLogger.info(queryBufCreate.toString());
              }
              rs = stmt.executeQuery(queryBufCreate.toString());

              HashMap<String,HashMap<Long,Double>> craftWorkHoursMap = new HashMap<String,HashMap<Long,Double>>();
              HashMap<Long,Double> workHoursMap = new HashMap<Long,Double>();
              long craftid = 0;
              while (rs.next()) {
                 
            // Columns are read by position: workdate, workhours, craftid, shiftnum.
            Date workDate = rs.getDate(1);
                  double workHours = rs.getDouble(2);
                  craftid =  rs.getLong(3);
                  String shiftNum =  rs.getString(4);
                  SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
                  // The key joins the date with its shift, for example "<yyyy-MM-dd>/DAY", so the
                  // hours of different shifts on one day stay separate.
                  String strDateShift = formatter.format(workDate) + "/" + shiftNum;
                  
                  // Hours for the same key and craft add up. For example, 4.0 and 2.5 on the same
                  // date, shift and craft store 6.5.
                  if (craftWorkHoursMap.get(strDateShift) != null)
                  {
                   workHoursMap = craftWorkHoursMap.get(strDateShift);
                   if( workHoursMap.get(craftid) != null)
                   {
                    workHours +=  workHoursMap.get(craftid);
                   }
                  }
                  else
                  {
                   workHoursMap = new HashMap<Long,Double>();
                  }
                         
                  workHoursMap.put(craftid,workHours);
                  craftWorkHoursMap.put(strDateShift,workHoursMap);
              }
              // The finished map and its loaded flag are stored in the per-thread map.
              dataManagerMap.put(CACHEKEY_RESOURCENONWORKDATA,craftWorkHoursMap);
              dataManagerMap.put(CACHEKEY_RESOURCENONWORKDATA_LOADED,true);
      }
         }
         catch (Exception ex)
         {
            Object[] params = new Object[] {objectName};
            if(BidiUtils.isBidiEnabled() && ui!=null)
            params[0] = BidiUtils.buildAndPush("","",(String)params[0],ui.getLangCode());
            throw new SchedulerException("failedtoloadresource", params, ex);
         }
         finally
         {
            try
            {
               if (rs != null)
                  rs.close();
               if (stmt != null)
                  stmt.close();
            }
            catch (Exception e)
            {
            }

            if (connection != null)
            {
               dbManager.freeConnection(userInfo.getConnectionKey());
            }
         }
      }
   
   /**
    * Builds the shared select for work and non-work hours. It joins modavail rows from yesterday
    * onward with the project's calendar shifts, craft resources and active default craft labor.
    * The reason code must map to workType in the RSNCODE domain. The returned text ends inside an
    * open "b.laborcode in (" subquery, so callers must add their restriction and a closing
    * parenthesis.
    */
   protected String getResourceBaseQuery(int dbType, String projectId, String workType)
   {
      StringBuilder queryBufCreate = new StringBuilder();
      // "Yesterday" is written per platform: sysdate-1 by default, getdate()-1 on SQL Server,
      // current timestamp minus one day on DB2.
      String dateStr = "sysdate-1";
      if (dbType == DBManager.DBSQLSERVER)
      {
         dateStr = "getdate()-1";
      }
      else if (dbType == DBManager.DBDB2)
      {
         dateStr = "current timestamp- 1 days";
      }
      // The column order here must match the positional reads in both callers.
      queryBufCreate.append("select m.workdate, m.workhours, c.craftid, a.shiftnum ");
      queryBufCreate.append("from modavail m, personcal a , laborcraftrate b,craft c,skdproject d,skdprojectshifts e, skdresource r, labor l ");
      queryBufCreate.append("where m.personid=l.personid and d.skdprojectid = " + projectId +  " and d.orgid = a.orgid and d.orgid = b.orgid and d.orgid = c.orgid and a.orgid = e.orgid and l.orgid=e.orgid ");
      queryBufCreate.append(" and m.workdate >= ");
      queryBufCreate.append(dateStr).append(" ");
      queryBufCreate.append("and r.objectid = c.craftid and r.skdprojectid = d.skdprojectid and r.objectname = 'CRAFT'");
      queryBufCreate.append(" and a.calnum = d.calnum and d.name = e.name and a.shiftnum = e.shiftnum ");
      queryBufCreate.append("and c.craft = b.craft and l.personid = a.personid and l.laborcode = b.laborcode ");
      // workType is inserted as a literal; the callers in this class pass only "WORK" or
      // "NON-WORK".
      queryBufCreate.append("and m.reasoncode in (select value from synonymdomain where domainid='RSNCODE' and maxvalue='" +workType +  "') ");
      queryBufCreate.append(" and b.laborcode in (select laborcode from labor where orgid = d.orgid and ");
      queryBufCreate.append(" laborcode = b.laborcode and b.defaultcraft = 1 ");
      queryBufCreate.append(" and status in  (select value from synonymdomain where domainid='LABORSTATUS' ");
      queryBufCreate.append(" and maxvalue = 'ACTIVE') ");
      return queryBufCreate.toString();
   }
   
   /**
    * The same as getResourceNonWorkData, but it totals hours with a WORK reason and stores them
    * under the work data keys.
    */
   public void getResourceWorkData(String objectName, String projectId)
         throws SchedulerException
   {
      Statement stmt = null;
      ResultSet rs = null;
      UserInfo ui = null;
      Connection connection = null;
      DBManager dbManager = null;
      UserInfo userInfo = getUserInfo();
      try
      {
         Map<Object, Object> dataManagerMap = DataManagerThreadLocalMapProvider
               .get();
         Boolean craftDataLoaded = (Boolean) dataManagerMap
               .get(CACHEKEY_RESOURCEWORKDATA_LOADED);
         // A true loaded flag returns at once, so the query runs at most once per thread map.
         if (craftDataLoaded != null && craftDataLoaded)
            return;
         MXServer mxServer = MXServer.getMXServer();
         dbManager = mxServer.getDBManager();
         connection = dbManager.getConnection(userInfo.getConnectionKey());
         MboRemote projectMbo = getProjectMbo();
         if (projectMbo == null)
         {
            return;
         }
         if (projectMbo.isNull("calnum"))
         {
            return;
         }
         String laborQry = SKDCommon.getLaborQuery(projectMbo);

         MXLogger sqlLogger = getSqlLogger();
         // get the useWith Property to make sure it is scheduler
         String useWith = getProjectMbo().getString("USEWITH");
         // if scheduler, query is built, executed and added to the cache
         if (useWith != null
               && (useWith.equals("SCHEDULER") || useWith.equals("SCHEDACM")))
         {
             /**
                 * start Query build here
                 */
                StringBuffer queryBufCreate = new StringBuffer();
                // The base query is opened with "WORK"; the labor restriction and closing
                // parenthesis follow, as in the non-work loader.
                queryBufCreate.append(getResourceBaseQuery(mxServer.getDBPlatform(), projectId, "WORK"));
                stmt = connection.createStatement();
                if (laborQry.trim().length() > 0)
                {
                   queryBufCreate.append(" and (");
                   queryBufCreate.append(laborQry);
                   queryBufCreate.append(" )");
                }
                queryBufCreate.append(" )");
                queryBufCreate.append(" order by c.craftid ");
                /**
                 * end Query build here
                 */
                if (sqlLogger.isInfoEnabled())
                {
                   sqlLogger.info(queryBufCreate.toString());
                }
                // Query is executed here
                rs = stmt.executeQuery(queryBufCreate.toString());
                // Cursor is parsed building a map data structure that can
                // be stored in the cache
                HashMap<String, HashMap<Long, Double>> craftWorkHoursMap = new HashMap<String, HashMap<Long, Double>>();
                HashMap<Long, Double> workHoursMap = new HashMap<Long, Double>();
                long craftid = 0;
                while (rs.next())
                {
                   Date workDate = rs.getDate(1);
                   double workHours = rs.getDouble(2);
                   craftid = rs.getLong(3);
                   String shiftNum = rs.getString(4);
                   SimpleDateFormat formatter = new SimpleDateFormat(
                         "yyyy-MM-dd");
                   String strDateShift = formatter.format(workDate) + "/" + shiftNum;
                   // Hours for an existing date/shift and craft are added to the running total
                   // before the total is stored back.
                   if (craftWorkHoursMap.get(strDateShift) != null)
                   {
                      workHoursMap = craftWorkHoursMap.get(strDateShift);
                      if (workHoursMap.get(craftid) != null)
                      {
                         workHours += workHoursMap.get(craftid)
                               .doubleValue();
                      } 
                   }
                   else 
                   {
                      workHoursMap = new HashMap<Long, Double>();
                   }
                   workHoursMap.put(craftid, workHours);
                   craftWorkHoursMap.put(strDateShift, workHoursMap);
                }
                // Map is stored in cache
                dataManagerMap.put(CACHEKEY_RESOURCEWORKDATA, craftWorkHoursMap);
                // The flag is set only after the map is stored, so a failed query leaves it unset.
                dataManagerMap.put(CACHEKEY_RESOURCEWORKDATA_LOADED, true);
              
         }
      } catch (Exception ex)
      {
         Object[] params = new Object[] {objectName};
         if (BidiUtils.isBidiEnabled() && ui != null)
            params[0] = BidiUtils.buildAndPush("", "", (String) params[0], ui
                  .getLangCode());
         throw new SchedulerException("failedtoloadresource", params, ex);
     }
      finally
      {
         try
         {
            if (rs != null)
               rs.close();
            if (stmt != null)
               stmt.close();
         } catch (Exception e)
         {
         }
         if (connection != null)
         {
            dbManager.freeConnection(userInfo.getConnectionKey());
         }
      }
     }
   
   /**
    * Builds the labor restriction for a repair facility from the project's MNTLOCATION and
    * MNTLOCATIONSITEID. It returns null when no site is set, a site-only filter when no location
    * is set, and otherwise a filter on work locations under the location in locancestor. Values
    * are escaped with SqlFormat.getSQLString and quoted.
    */
   protected String getRepairFacilityRestriction() throws SchedulerException
   {
      String repairFacilityQuery = null;
      try
      {
         String repairfacility = getProjectMbo().getString("MNTLOCATION");
         String repfacsiteid = getProjectMbo().getString("MNTLOCATIONSITEID");
         // Without a site there is no restriction, and callers check for null or empty before
         // adding "and ".
         if (repfacsiteid != null && repfacsiteid.trim().length() > 0)
         {
            repfacsiteid = ("\'" + SqlFormat.getSQLString(repfacsiteid) + "\'");
            if (repairfacility != null && repairfacility.trim().length() > 0)
            {
               repairfacility = ("\'" + SqlFormat.getSQLString(repairfacility) + "\'");

               // For location L1 at site S1 this gives " worklocation  in  (select location from
               // locancestor where ancestor = 'L1' and siteid = 'S1') and worksite = 'S1'".
               String lochiercrchysql = " (select location from locancestor where ancestor = " + repairfacility + " and siteid = " + repfacsiteid + ")";
               repairFacilityQuery = " worklocation  in  " + lochiercrchysql + " and worksite = " + repfacsiteid;
            }
            else
            {
               // With a site but no location, only the work site is filtered.
               repairFacilityQuery = " worksite = " + repfacsiteid;
            }
         }
         return repairFacilityQuery;
      }
      catch (Exception ex)
      {
         throw new SchedulerException("failedtogetdefaultrestriction", ex);
      }
   }
}
