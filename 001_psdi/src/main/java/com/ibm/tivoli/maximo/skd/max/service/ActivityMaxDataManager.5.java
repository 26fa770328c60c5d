package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.ActivityBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.util.DataManagerUtil;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SQLValidator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Loads scheduler activities for one object type by joining SKDACTIVITY rows with the matching
 * rows of that object's table, one page at a time.
 */
public class ActivityMaxDataManager implements IMaxDataManager<Activity> {

    private MXServer mxServer;
    /**
     * Static and shared by every instance. Keys are object names, values are the work order class.
     * Only a key present here adds the work order columns, and a missing key leaves "_WOCLASS"
     * null on every activity.
     */
    public static HashMap<String, String> woClassMap = new HashMap<String, String>();

    /**
     * Returns one page of activities from this schedule's project that also exist in
     * otherProjectID under the same ID but differ in status, start time or end time. Rows marked
     * deleted in either project are left out. offsetRecord must not be null, because it is unboxed
     * when the page window is computed.
     */
    public JSONArray loadDiffDataObjects(Schedule schedule,
            long otherProjectID, DataSpec dataSpec, Long offsetRecord)
            throws RemoteException, MXException {
        MboRemote skdProjectMboRemote = schedule.getProjectMbo();
        UserInfo userInfo = skdProjectMboRemote.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo
                .getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer()
                .lookup("SCHEDULER");
        MboSetInfo dataObjSetInfo = mxServer.getMaximoDD().getMboSetInfo(
                dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();
        int dbType = mxServer.getDBPlatform();
        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(skdProjectMboRemote.getUniqueIDValue())
                .toString();
        // The leading dot lets this be appended straight after the object alias, which gives
        // "OBJ.<uniqueid>".
        String dataObjUniqueIdName = "." + dataObjSetInfo.getUniqueIDName();
        String schedulerTableAlias = "A";
        String otherSchedulerTableAlias = "B";
        String objectTableAlias = "OBJ";

        // The flag differs from the one in bulkLoadDataObjects, and the two methods select
        // different computed columns.
        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, false);
        JSONArray activities = new JSONArray();

        // Set of SKDACTIVITY columns to select
        Set<String> columnSet = new HashSet<String>();
        Set<String> dataObjectColumnSet = new HashSet<String>();

        columnSet.add("ID");
        columnSet.add("NAME");
        columnSet.add("STARTTIME");
        columnSet.add("ENDTIME");
        columnSet.add("PARENTID");
        columnSet.add("OBJECTNAME");
        columnSet.add("REFOBJNAME");
        columnSet.add("OBJECTID");
        columnSet.add("DURATION");
        columnSet.add("INITIALIZED");
        columnSet.add("MODIFIED");
        columnSet.add("PCPHYS");
        columnSet.add("PCTASKCOMP");
        columnSet.add("PCACTHRS");
        columnSet.add("EARLYSTART");
        columnSet.add("EARLYFINISH");
        columnSet.add("LATESTART");
        columnSet.add("LATEFINISH");
        columnSet.add("FLOATVAL");
        columnSet.add("CRITICAL");
        columnSet.add("INTERRUPTIBLE");
        columnSet.add("INTSHIFT");
        columnSet.add("SNECONSTRAINT");
        columnSet.add("FNLCONSTRAINT");
        columnSet.add("TARGSTARTDATE");
        columnSet.add("TARGCOMPDATE");
        columnSet.add("WOPRIORITY");
        columnSet.add("SUPERVISOR");
        columnSet.add("MILESTONE");

        // Set of dataObject (woClass) columns to select

        if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
            dataObjectColumnSet.add("SCHEDSTART");
            dataObjectColumnSet.add("SCHEDFINISH");
            dataObjectColumnSet.add("ACTSTART");
            dataObjectColumnSet.add("ACTFINISH");
            dataObjectColumnSet.add("ESTDUR");
            dataObjectColumnSet.add("DESCRIPTION");
            dataObjectColumnSet.add("HISTORYFLAG");
            dataObjectColumnSet.add("STATUS");
            dataObjectColumnSet.add("ISTASK");
            dataObjectColumnSet.add("WOCLASS");
            dataObjectColumnSet.add("WORKORDERID");
            dataObjectColumnSet.add("PARENT");
            dataObjectColumnSet.add("WONUM");
        }

        // Set of Columns to select for data object
        HashMap<String, SKDPropertyInfo> attrMap = scheduler.getSKDDD()
                .getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());

        // The map's values are database column names added to the SELECT. The whole map goes to
        // ActivityBuilder, so both must come from this one call.
        Map<String, String> dataObjectColumnsMap = getDatabaseColumnNames(
                attrMap, dataSpec.getObjectName(), dataSpec.getColumns());

        dataObjectColumnSet.addAll(dataObjectColumnsMap.values());

        StringBuilder querySelectActivities = new StringBuilder();
        querySelectActivities.append("SELECT * FROM (SELECT ");

        for (String column : columnSet) {
            SQLValidator.validateColumns(schedulerTableAlias + '.' + column);
            querySelectActivities.append(schedulerTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        for (String column : dataObjectColumnSet) {
            SQLValidator.validateColumns(objectTableAlias + '.' + column);
            querySelectActivities.append(objectTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        // Constant placeholders give this result set the CHILDCOUNT, TASKLEVEL and SCENARIO
        // columns that bulkLoadDataObjects computes. That lets the same ActivityBuilder read
        // either result. SCENARIO is always 0 here.
        querySelectActivities.append("0 CHILDCOUNT, 0 TASKLEVEL, 0 SCENARIO, ");

        // Only dbType 1, 2 and 3 get a ROWNUMBER column. The outer paging filter depends on it.
        if (dbType == 3 || dbType == 2) {
            querySelectActivities
                    .append("ROW_NUMBER() OVER(ORDER BY A.OBJECTID) AS ROWNUMBER");
        } else if (dbType == 1) {
            querySelectActivities.append("ROWNUM ROWNUMBER");
        }

        // Every identifier and literal spliced into the SQL text is checked before use. Any new
        // spliced value needs the same check.
        SQLValidator.validateColumns(schedulerTableAlias);
        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(dataSpec.getObjectName());
        SQLValidator.validateColumns(dataObjUniqueIdName);
        SQLValidator.validateColumns(otherSchedulerTableAlias);
        SQLValidator.validateParam(projectId);
        SQLValidator.validateParam(otherProjectID);

        querySelectActivities.append(" FROM skdactivity ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(", skdactivity ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(", ");
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        // The joins are object row to activity by unique id, and activity A in this project to
        // activity B in the other project with the same ID.
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(dataObjUniqueIdName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND (");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(projectId);
        querySelectActivities.append(" AND ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(otherProjectID);
        querySelectActivities.append(" AND ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".ID = ");
        querySelectActivities.append(otherSchedulerTableAlias);
        // An activity counts as different when any of these three columns differs. A NULL on
        // either side makes "<>" unknown, so such a row is not reported by that column.
        querySelectActivities.append(".ID AND (");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".STATUS <> ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".STATUS OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".STARTTIME <> ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".STARTTIME OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".ENDTIME <> ");
        querySelectActivities.append(otherSchedulerTableAlias);
        querySelectActivities.append(".ENDTIME)");

        // Add Filters to the final query statement
        String whereFilters = addFilter(scheduler.getSKDDD(), dataSpec,
                schedulerTableAlias, objectTableAlias);
        SQLValidator.validateFilters(whereFilters);
        querySelectActivities.append(whereFilters);
        querySelectActivities.append(") ACTIVITIES");
        querySelectActivities.append(" WHERE");

        // The page window is rows past the offset, up to offset plus page size. For example,
        // offset 40 with page size 20 selects ROWNUMBER 41 to 60. dbType 3 instead applies the
        // lower bound here and caps the count with FETCH FIRST below.
        if (dbType == 1 || dbType == 2) {
            Long lastRecord = offsetRecord + dataSpec.getPageSize();
            SQLValidator.validateParam(offsetRecord);
            SQLValidator.validateParam(lastRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
            querySelectActivities.append(" AND ROWNUMBER <= ");
            querySelectActivities.append(lastRecord);
        } else if (dbType == 3) {
            SQLValidator.validateParam(offsetRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
        }

        // For dbType 1, ROWNUM is assigned before this ORDER BY runs. Which rows land on a page
        // then follows the inner query's row order, not OBJECTID.
        querySelectActivities.append(" ORDER BY OBJECTID");

        if (dbType == 3) {
            SQLValidator.validateParam(dataSpec.getPageSize());
            querySelectActivities.append(" FETCH FIRST ");
            querySelectActivities.append(dataSpec.getPageSize());
            querySelectActivities.append(" ROWS ONLY");
        }

        try {

            SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());

            PreparedStatement stmt = connection.prepareStatement(sqlfmt
                    .format());

            // Parameter indexes must follow the same filter order that addFilter used to write the
            // placeholders. IsNull filters are skipped here, so they must emit no placeholder.
            int parameterIndex = 1;
            for (Filter filter : dataSpec.getFilters()) {
                if (filter.getOperation().equals(Filter.Operation.IsNull)) {
                    continue;
                }
                // The SQL type for binding comes from the data object attribute mapped to the
                // filter column. If there is no mapping, or the attribute is not found, it falls
                // back to the SKDACTIVITY attribute of the same name.
                MboValueInfo mvi = null;
                SKDPropertyInfo propInfo = attrMap.get(filter.getColumn()
                        .toUpperCase());
                if (propInfo == null) {
                    MboSetInfo scheduleMbo = mxServer.getMaximoDD()
                            .getMboSetInfo("SKDACTIVITY");
                    mvi = scheduleMbo
                            .getAttribute(filter.getColumn().toUpperCase());
                } else {
                    mvi = dataObjSetInfo.getAttribute(propInfo.getAttrName());
                }
                if (mvi == null) {
                    MboSetInfo scheduleMbo = mxServer.getMaximoDD()
                            .getMboSetInfo("SKDACTIVITY");
                    mvi = scheduleMbo
                            .getAttribute(filter.getColumn().toUpperCase());
                }
                // If neither lookup finds the attribute, mvi is null at this point and the call
                // throws.
                DataManagerUtil.setParameterValue(parameterIndex,
                        mvi.getTypeAsInt(), filter.toSQLValue(), stmt);
                parameterIndex++;
            }

            long startTime = System.currentTimeMillis();

            // The lowercased text is used only for logging and timing. The statement that runs was
            // prepared from sqlfmt.format().
            String sql = dbType == 2 ? querySelectActivities
                    .toString().toLowerCase()
                    : querySelectActivities.toString();

            if (Log.isDebug()) {
                Log.debug("loadDataObjects: SQL: {}", new Object[]{sql});
            }

            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                Activity activity = activityBuilder.build(skdProjectMboRemote,
                        schedule, resultSet, dataObjectColumnsMap, dbType);

                // Every activity in the page gets the same class, taken from woClassMap for this
                // object type.
                activity.put("_WOCLASS", woClass);
                activity.put("Scenario", resultSet.getInt("SCENARIO"));

                activities.add(activity);
            }

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;

            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
                    connection, projectId, timeTaken, sql);

            resultSet.close();
            stmt.close();
            stmt = null;

            // Commits on the pooled connection after the read, before the connection is released.
            connection.commit();
        } catch (SQLException sqle) {
            throw new MXApplicationException("scheduler",
                    "failedtoinitactivity", sqle);
        } finally {
            // The connection is always returned by key, even when the query fails. The result set
            // and statement are closed only on the success path.
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }

        return activities;
    }

    /**
     * Returns one page of every non-deleted activity in this schedule's project, joined to its
     * data object. Each row also gets a child count and a task level. offsetRecord must not be
     * null.
     */
    public JSONArray bulkLoadDataObjects(Schedule schedule, DataSpec dataSpec,
            Long offsetRecord) throws RemoteException, MXException {
        MboRemote skdProjectMboRemote = schedule.getProjectMbo();
        UserInfo userInfo = skdProjectMboRemote.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo
                .getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer()
                .lookup("SCHEDULER");
        MboSetInfo dataObjSetInfo = mxServer.getMaximoDD().getMboSetInfo(
                dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();
        int dbType = mxServer.getDBPlatform();
        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(skdProjectMboRemote.getUniqueIDValue())
                .toString();
        String dataObjUniqueIdName = "." + dataObjSetInfo.getUniqueIDName();
        String schedulerTableAlias = "A";
        String objectTableAlias = "OBJ";

        // The builder is created with the flag set to true, unlike in loadDiffDataObjects.
        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
        JSONArray activities = new JSONArray();

        // Set of SKDACTIVITY columns to select
        Set<String> skdActivityColumnSet = new HashSet<String>();
        Set<String> dataObjectColumnSet = new HashSet<String>();

        skdActivityColumnSet.add("ID");
        skdActivityColumnSet.add("NAME");
        skdActivityColumnSet.add("STARTTIME");
        skdActivityColumnSet.add("ENDTIME");
        skdActivityColumnSet.add("PARENTID");
        skdActivityColumnSet.add("OBJECTNAME");
        skdActivityColumnSet.add("REFOBJNAME");
        skdActivityColumnSet.add("OBJECTID");
        skdActivityColumnSet.add("DURATION");
        skdActivityColumnSet.add("INITIALIZED");
        skdActivityColumnSet.add("MODIFIED");
        skdActivityColumnSet.add("PCPHYS");
        skdActivityColumnSet.add("PCTASKCOMP");
        skdActivityColumnSet.add("PCACTHRS");
        skdActivityColumnSet.add("EARLYSTART");
        skdActivityColumnSet.add("EARLYFINISH");
        skdActivityColumnSet.add("LATESTART");
        skdActivityColumnSet.add("LATEFINISH");
        skdActivityColumnSet.add("FLOATVAL");
        skdActivityColumnSet.add("CRITICAL");
        skdActivityColumnSet.add("INTERRUPTIBLE");
        skdActivityColumnSet.add("INTSHIFT");
        skdActivityColumnSet.add("SNECONSTRAINT");
        skdActivityColumnSet.add("FNLCONSTRAINT");
        skdActivityColumnSet.add("TARGSTARTDATE");
        skdActivityColumnSet.add("TARGCOMPDATE");
        skdActivityColumnSet.add("WOPRIORITY");
        skdActivityColumnSet.add("MILESTONE");
        skdActivityColumnSet.add("SUPERVISOR");

        // Set of dataObject (woClass) columns to select

        if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
            dataObjectColumnSet.add("SCHEDSTART");
            dataObjectColumnSet.add("SCHEDFINISH");
            dataObjectColumnSet.add("ACTSTART");
            dataObjectColumnSet.add("ACTFINISH");
            dataObjectColumnSet.add("ESTDUR");
            dataObjectColumnSet.add("DESCRIPTION");
            dataObjectColumnSet.add("HISTORYFLAG");
            dataObjectColumnSet.add("STATUS");
            dataObjectColumnSet.add("ISTASK");
            dataObjectColumnSet.add("WOCLASS");
            dataObjectColumnSet.add("WORKORDERID");
            dataObjectColumnSet.add("PARENT");
            dataObjectColumnSet.add("WONUM");
        }

        // Set of Columns to select for data object
        HashMap<String, SKDPropertyInfo> attrMap = scheduler.getSKDDD()
                .getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());

        Map<String, String> dataObjectColumnsMap = getDatabaseColumnNames(
                attrMap, dataSpec.getObjectName(), dataSpec.getColumns());

        dataObjectColumnSet.addAll(dataObjectColumnsMap.values());

        StringBuilder querySelectActivities = new StringBuilder();
        querySelectActivities.append("SELECT * FROM (SELECT ");

        // Here each alias and column is checked with validateParam, whereas loadDiffDataObjects
        // checks the combined "alias.column" with validateColumns.
        for (String column : skdActivityColumnSet) {
            SQLValidator.validateParam(schedulerTableAlias);
            SQLValidator.validateParam(column);
            querySelectActivities.append(schedulerTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        for (String column : dataObjectColumnSet) {
            SQLValidator.validateParam(objectTableAlias);
            SQLValidator.validateParam(column);
            querySelectActivities.append(objectTableAlias + '.' + column);
            querySelectActivities.append(", ");
        }

        SQLValidator.validateParam(objectTableAlias.toLowerCase());

        // Counts the direct children of the row's work order, meaning woancestor entries one level
        // below it at the same site. Task children count only when inctasksinsched is 1, and
        // non-task children always count. The correlation uses OBJ.WONUM, so the data object table
        // must have a WONUM column.
        querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
        querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
        querySelectActivities.append("wo.inctasksinsched = 1 and ");
        querySelectActivities.append("wo.istask = 1) or (");
        querySelectActivities.append("wo.istask = 0))) childcount, ");

        // Takes the deepest hierarchy level recorded for the work order. The result is NULL when
        // it has no woancestor rows.
        querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");

        // ROW_NUMBER here orders by OBJECTID without an alias, so OBJECTID must be unambiguous
        // across SKDACTIVITY and the data object table.
        if (dbType == 3 || dbType == 2) {
            querySelectActivities
                    .append("ROW_NUMBER() OVER(ORDER BY OBJECTID) AS ROWNUMBER");
        } else if (dbType == 1) {
            querySelectActivities.append("ROWNUM ROWNUMBER");
        }

        SQLValidator.validateParam(schedulerTableAlias);
        SQLValidator.validateParam(dataSpec.getObjectName());
        SQLValidator.validateParam(objectTableAlias);
        SQLValidator.validateParam(dataObjUniqueIdName);
        SQLValidator.validateParam(projectId);

        // This is a single-project join with no second SKDACTIVITY alias and no filters.
        // dataSpec.getFilters() is not applied or bound in this method.
        querySelectActivities.append(" FROM skdactivity ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(", ");
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(dataObjUniqueIdName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(schedulerTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(projectId);
        querySelectActivities.append(") ACTIVITIES");
        querySelectActivities.append(" WHERE");

        // The paging is the same as in loadDiffDataObjects. For example, offset 0 with page size
        // 50 selects ROWNUMBER 1 to 50.
        if (dbType == 1 || dbType == 2) {
            Long lastRecord = offsetRecord + dataSpec.getPageSize();
            SQLValidator.validateParam(offsetRecord);
            SQLValidator.validateParam(lastRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
            querySelectActivities.append(" AND ROWNUMBER <= ");
            querySelectActivities.append(lastRecord);
        } else if (dbType == 3) {
            SQLValidator.validateParam(offsetRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
        }

        querySelectActivities.append(" ORDER BY OBJECTID");

        if (dbType == 3) {
            SQLValidator.validateParam(dataSpec.getPageSize());
            querySelectActivities.append(" FETCH FIRST ");
            querySelectActivities.append(dataSpec.getPageSize());
            querySelectActivities.append(" ROWS ONLY");
        }

        try {

            SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());

            PreparedStatement stmt = connection.prepareStatement(sqlfmt
                    .format());

            long startTime = System.currentTimeMillis();

            String sql = dbType == 2 ? querySelectActivities
                    .toString().toLowerCase()
                    : querySelectActivities.toString();

            if (Log.isDebug()) {
                Log.debug("loadDataObjects: SQL: {}", new Object[]{sql});
            }

            ResultSet resultSet = stmt.executeQuery();

            // No Scenario value is set here, unlike in loadDiffDataObjects.
            while (resultSet.next()) {
                Activity activity = activityBuilder.build(skdProjectMboRemote,
                        schedule, resultSet, dataObjectColumnsMap, dbType);

                activity.put("_WOCLASS", woClass);

                activities.add(activity);
            }

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;

            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
                    connection, projectId, timeTaken, sql);

            resultSet.close();
            stmt.close();
            stmt = null;

            // Commits after the read, as in loadDiffDataObjects. The connection is released in the
            // finally block either way.
            connection.commit();
        } catch (SQLException sqle) {
            throw new MXApplicationException("scheduler",
                    "failedtoinitactivity", sqle);
        } finally {
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }

        return activities;
    }
}
