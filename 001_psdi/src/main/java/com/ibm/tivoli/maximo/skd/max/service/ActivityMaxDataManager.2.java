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

public class ActivityMaxDataManager implements IMaxDataManager<Activity>
{

    private MXServer mxServer;
    
    /**
     * This map is shared by every instance and keyed by object name to a work-order class. Its
     * keys also decide whether the work-order columns are selected.
     */
    public static HashMap<String, String> woClassMap = new HashMap<>();

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public Activity findById(Schedule schedule, String id, DataSpec dataSpec) throws RemoteException, MXException
    {
        MboRemote projectMbo = schedule.getProjectMbo();
        UserInfo userInfo = projectMbo.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) (Object) MXServer.getMXServer().lookup(
                "SCHEDULER");
        MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();

        int dbType = mxServer.getDBPlatform();

        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
        String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
        String skdActivityTableAlias = "A";
        String objectTableAlias = "OBJ";
        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);

        Set<String> skdActivityColumns = new HashSet<String>();
        Set<String> objectColumns = new HashSet<String>();

        skdActivityColumns.add("ID");
        skdActivityColumns.add("NAME");
        skdActivityColumns.add("STARTTIME");
        skdActivityColumns.add("ENDTIME");
        skdActivityColumns.add("PARENTID");
        skdActivityColumns.add("OBJECTNAME");
        skdActivityColumns.add("REFOBJNAME");
        skdActivityColumns.add("OBJECTID");
        skdActivityColumns.add("DURATION");
        skdActivityColumns.add("INITIALIZED");
        skdActivityColumns.add("MODIFIED");
        skdActivityColumns.add("PCPHYS");
        skdActivityColumns.add("PCTASKCOMP");
        skdActivityColumns.add("PCACTHRS");
        skdActivityColumns.add("EARLYSTART");
        skdActivityColumns.add("EARLYFINISH");
        skdActivityColumns.add("LATESTART");
        skdActivityColumns.add("LATEFINISH");
        skdActivityColumns.add("FLOATVAL");
        skdActivityColumns.add("CRITICAL");
        skdActivityColumns.add("INTERRUPTIBLE");
        skdActivityColumns.add("INTSHIFT");
        skdActivityColumns.add("SNECONSTRAINT");
        skdActivityColumns.add("FNLCONSTRAINT");
        skdActivityColumns.add("TARGSTARTDATE");
        skdActivityColumns.add("TARGCOMPDATE");
        skdActivityColumns.add("WOPRIORITY");
        skdActivityColumns.add("milestone");
        skdActivityColumns.add("supervisor");

        // Work-order specific columns are selected only for object names registered in woClassMap.
        // Other objects get only the SKDACTIVITY columns plus their mapped property columns.
        if(woClassMap.keySet().contains(dataSpec.getObjectName())) {
            objectColumns.add("SCHEDSTART");
            objectColumns.add("SCHEDFINISH");
            objectColumns.add("ACTSTART");
            objectColumns.add("ACTFINISH");
            objectColumns.add("ESTDUR");
            objectColumns.add("DESCRIPTION");
            objectColumns.add("HISTORYFLAG");
            objectColumns.add("STATUS");
            objectColumns.add("ISTASK");
            objectColumns.add("WOCLASS");
            objectColumns.add("WORKORDERID");
            objectColumns.add("PARENT");
            objectColumns.add("WONUM");
        }

        // column name mapping
        HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler
                .getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
        // Maps the requested data-spec columns to database column names on the object table. The
        // builder later reads the result set through this same map, so both must come from one
        // call.
        Map<String, String> columnNamesMap = this.getDatabaseColumnNames(propertyInfoMap,
                dataSpec.getObjectName(), dataSpec.getColumns());
        // add the extra columns retrieved
        objectColumns.addAll(columnNamesMap.values());

        // build select statement
        StringBuilder querySelectActivities = new StringBuilder();
        querySelectActivities.append("SELECT ");

        // Every identifier is checked before it is concatenated, because column and table names
        // cannot be bound as parameters. A HashSet gives no fixed column order, which is harmless
        // because columns are read by name.
        for(String columnName : skdActivityColumns) {
            SQLValidator.validateColumns(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        for(String columnName : objectColumns) {
            SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
            querySelectActivities.append(objectTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(objectTableAlias.toLowerCase());
        //get child count (includes only subtasks children)
        querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
        querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
        querySelectActivities.append("wo.inctasksinsched = 1 and ");
        querySelectActivities.append("wo.istask = 1) or (");
        querySelectActivities.append("wo.istask = 0))) childcount, ");
        //get deepest level of subtask hierarchy
        querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
        querySelectActivities.append(objectTableAlias.toLowerCase()+ ".wonum) tasklevel ");


        querySelectActivities.append(" FROM SKDACTIVITY ");
        SQLValidator.validateColumns(skdActivityTableAlias);
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(", ");
        SQLValidator.validateColumns(dataSpec.getObjectName());
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        SQLValidator.validateColumns(objectIdColumnName);
        querySelectActivities.append(objectIdColumnName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(skdActivityTableAlias);
        // Rows with DELETED null or any value other than 1 are treated as live. Only an explicit 1
        // hides an activity.
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".SKDPROJECTID = ?");

        querySelectActivities.append(" AND ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".ID = ?");

        Activity activity = null;
        try {
            PreparedStatement stmt = null;
            // For this platform the whole statement is lower-cased, including the aliases. That
            // only works because no quoted or case-sensitive identifiers are used.
            String sql = dbType == 2 ? querySelectActivities.toString().toLowerCase() : querySelectActivities.toString();
            stmt = connection.prepareStatement(sql);

            // Parameter 1 is the project id and parameter 2 the activity id, matching the order of
            // the two "?" placeholders appended above.
            stmt.setLong(1, projectMbo.getUniqueIDValue());
            stmt.setString(2, id);

            if (sqlLogger.isInfoEnabled()) {
                sqlLogger.info(querySelectActivities.toString());
            }
            long startTime = System.currentTimeMillis();
            ResultSet resultSet = stmt.executeQuery();
            // Only the first matching row is used. When nothing matches, null is returned rather
            // than an exception.
            if (resultSet.next()) {
                // build and return
                activity = activityBuilder.build(projectMbo, schedule, resultSet, columnNamesMap, dbType);
                // The work-order class for the object name is attached to each activity. It is
                // null for object names absent from woClassMap.
                activity.put("_WOCLASS", woClass);
            }
            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;
            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, querySelectActivities.toString());

            resultSet.close();
            stmt.close();
            stmt = null;
            // The commit ends the read transaction on the shared user connection before it is
            // released in finally.
            connection.commit();
        }
        catch (SQLException e) {
            throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
        }
        finally {
            // The connection is returned through the user's connection key even when the query
            // fails. A SQLException is rethrown as an application error.
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }
        return activity;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unused")
    @Override
    public JSONArray loadDataObjects(Schedule schedule, DataSpec dataSpec, Long offsetRecord, boolean parentOnly)
            throws RemoteException, MXException
    {
        MboRemote projectMbo = schedule.getProjectMbo();
        // any filter turns off parent only
        if (dataSpec.getFilters().size() > 0) {
            parentOnly = false;
        }
        UserInfo userInfo = projectMbo.getUserInfo();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) (Object) MXServer.getMXServer().lookup(
                "SCHEDULER");
        MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
        MXLogger sqlLogger = scheduler.getSqlLogger();


        int dbType = mxServer.getDBPlatform();

        String woClass = woClassMap.get(dataSpec.getObjectName());
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
        String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
        String skdActivityTableAlias = "A";
        String objectTableAlias = "OBJ";
        ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
        JSONArray activities = new JSONArray();

        Set<String> skdActivityColumns = new HashSet<String>();
        Set<String> objectColumns = new HashSet<String>();

        skdActivityColumns.add("ID");
        skdActivityColumns.add("NAME");
        skdActivityColumns.add("STARTTIME");
        skdActivityColumns.add("ENDTIME");
        skdActivityColumns.add("PARENTID");
        skdActivityColumns.add("OBJECTNAME");
        skdActivityColumns.add("REFOBJNAME");
        skdActivityColumns.add("OBJECTID");
        skdActivityColumns.add("DURATION");
        skdActivityColumns.add("INITIALIZED");
        skdActivityColumns.add("MODIFIED");
        skdActivityColumns.add("PCPHYS");
        skdActivityColumns.add("PCTASKCOMP");
        skdActivityColumns.add("PCACTHRS");
        skdActivityColumns.add("EARLYSTART");
        skdActivityColumns.add("EARLYFINISH");
        skdActivityColumns.add("LATESTART");
        skdActivityColumns.add("LATEFINISH");
        skdActivityColumns.add("FLOATVAL");
        skdActivityColumns.add("CRITICAL");
        skdActivityColumns.add("INTERRUPTIBLE");
        skdActivityColumns.add("INTSHIFT");
        skdActivityColumns.add("SNECONSTRAINT");
        skdActivityColumns.add("FNLCONSTRAINT");
        skdActivityColumns.add("TARGSTARTDATE");
        skdActivityColumns.add("TARGCOMPDATE");
        skdActivityColumns.add("WOPRIORITY");
        skdActivityColumns.add("MILESTONE");
        skdActivityColumns.add("supervisor");

        if(woClassMap.keySet().contains(dataSpec.getObjectName())) {
            objectColumns.add("SCHEDSTART");
            objectColumns.add("SCHEDFINISH");
            objectColumns.add("ACTSTART");
            objectColumns.add("ACTFINISH");
            objectColumns.add("ESTDUR");
            objectColumns.add("DESCRIPTION");
            objectColumns.add("HISTORYFLAG");
            objectColumns.add("STATUS");
            objectColumns.add("ISTASK");
            objectColumns.add("WOCLASS");
            objectColumns.add("WORKORDERID");
            objectColumns.add("PARENT");
            objectColumns.add("WONUM");
        }

        // column name mapping
        HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler
                .getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
        Map<String, String> columnNamesMap = this.getDatabaseColumnNames(propertyInfoMap,
                dataSpec.getObjectName(), dataSpec.getColumns());

        // add the extra columns retrieved
        objectColumns.addAll(columnNamesMap.values());

        // build select statement
        StringBuilder querySelectActivities = new StringBuilder();
        // The query is wrapped in an outer SELECT so that the ROWNUMBER alias can be tested in a
        // WHERE clause, which the inner level cannot do.
        querySelectActivities.append("SELECT * FROM (");
        querySelectActivities.append("SELECT ");

        for(String columnName : skdActivityColumns) {
            SQLValidator.validateColumns(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(skdActivityTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        for(String columnName : objectColumns) {
            SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
            querySelectActivities.append(objectTableAlias + '.' + columnName);
            querySelectActivities.append(", ");
        }

        SQLValidator.validateColumns(objectTableAlias.toLowerCase());
        //get child count (includes only subtasks children)
        querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
        querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
        querySelectActivities.append("wo.inctasksinsched = 1 and ");
        querySelectActivities.append("wo.istask = 1) or (");
        querySelectActivities.append("wo.istask = 0))) childcount, ");
        //get deepest level of subtask hierarchy
        querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
        querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");
        // the row number is used for paging through the results
        if (dbType == 3 || dbType == 2) {
            querySelectActivities.append("ROW_NUMBER() OVER(");
            if (dataSpec.hasSort()) {
                // order by statement
                addSortingConditions(querySelectActivities, dataSpec,
                        propertyInfoMap, skdActivityTableAlias, objectTableAlias);
            } else {
                // ROW_NUMBER() needs a sort order
                querySelectActivities
                        .append("ORDER BY OBJECTID");
            }
            querySelectActivities.append(") AS ROWNUMBER");
        } else if(dbType == 1) {
            querySelectActivities.append("ROWNUM ROWNUMBER");
        }

        // rest of the sub query
        SQLValidator.validateColumns(skdActivityTableAlias);
        SQLValidator.validateColumns(dataSpec.getObjectName());
        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(objectIdColumnName);
        SQLValidator.validateParam(projectId);
        querySelectActivities.append(" FROM skdactivity ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(", ");
        querySelectActivities.append(dataSpec.getObjectName());
        querySelectActivities.append(" ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(" WHERE ");
        querySelectActivities.append(objectTableAlias);
        querySelectActivities.append(objectIdColumnName);
        querySelectActivities.append(" = ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".OBJECTID AND (");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED IS NULL OR ");
        querySelectActivities.append(skdActivityTableAlias);
        querySelectActivities.append(".DELETED <> 1) AND ");
        querySelectActivities.append(skdActivityTableAlias);
        // The project id comes from the MBO's numeric unique id and is validated just above. It is
        // concatenated into the text rather than bound, so it adds no "?" placeholder ahead of the
        // filter parameters.
        querySelectActivities.append(".SKDPROJECTID = ");
        querySelectActivities.append(projectId);
        // Top-level activities are those with no parent. Child rows are then loaded separately
        // when a parent is expanded.
        if (parentOnly) {
            querySelectActivities.append(" AND ");
            querySelectActivities.append(skdActivityTableAlias);
            querySelectActivities.append(".PARENTID IS NULL");// parentid is empty
        }

        // add filters
        String whereFilter = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias,
                objectTableAlias);
        SQLValidator.validateFilters(whereFilter);
        querySelectActivities.append(whereFilter);
        querySelectActivities.append(") ACTIVITIES");

        // paging
        querySelectActivities.append(" WHERE");
        // Paging counts rows already numbered by the inner query, so filters and the project
        // condition were applied before the window is cut. For example, offsetRecord 40 with page
        // size 20 keeps row numbers 41 to 60.
        if(dbType == 1 || dbType == 2) {
            // format: select * from (select rownum rn, row1) where rn > ? AND rn <= ?
            Long lastRecord = offsetRecord + dataSpec.getPageSize();
            SQLValidator.validateParam(offsetRecord);
            SQLValidator.validateParam(lastRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
            querySelectActivities.append(" AND ROWNUMBER <= ");
            querySelectActivities.append(lastRecord);
        } else if(dbType == 3 ) {
            // format: select * from (select row_number() over() as rn, row1) where rn > ?
            SQLValidator.validateParam(offsetRecord);
            querySelectActivities.append(" ROWNUMBER > ");
            querySelectActivities.append(offsetRecord);
        }

        // when using a row number after query executes, the filters would have
        // already been applied
        // so we don't need to add the filters
        if (dataSpec.hasSort()) {
            // order by statement
            addSortingConditions(querySelectActivities, dataSpec, propertyInfoMap,
                    skdActivityTableAlias, objectTableAlias);
        }

        if(dbType == 3) {
            querySelectActivities.append(" FETCH FIRST ");
            querySelectActivities.append(dataSpec.getPageSize());
            querySelectActivities.append(" ROWS ONLY");
        }

        try {
            SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());
            PreparedStatement stmt = connection.prepareStatement(sqlfmt.format());
            int parameterIndex = 1;

            // Bind values follow the same filter order that addFilter used to write the
            // placeholders. Reordering or skipping a filter here shifts every later parameter onto
            // the wrong column.
            for(Filter filter : dataSpec.getFilters()) {
                if (filter.getOperation().equals(Filter.Operation.IsNull)) {
                    // IS NULL filters have no bind parameter
                    continue;
                }
                MboValueInfo mvi = null;
                // The filter column is first resolved through the scheduler property map, which is
                // keyed by upper-case names. A column with no mapping falls back to the
                // SKDACTIVITY attribute of the same name.
                SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
                if(propInfo == null){
                    MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
                    mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
                }
                else{
                    mvi = mboSetInfo.getAttribute(propInfo.getAttrName());
                }
                // A mapped property whose attribute is not on the object's own MBO also falls back
                // to SKDACTIVITY. After both lookups mvi is dereferenced without a check, so a
                // filter column unknown to both throws.
                if (mvi == null) {
                    // if 1st lookup fails, try to look it up by column name
                    MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
                    mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
                }
                // The attribute's type decides which JDBC setter is used, so a date or number
                // filter is bound as that type rather than as text.
                DataManagerUtil.setParameterValue(parameterIndex, mvi.getTypeAsInt(),
                        filter.toSQLValue(), stmt);
                parameterIndex++;
           }

            if (sqlLogger.isInfoEnabled()) {
                sqlLogger.info(querySelectActivities.toString());
            }
            long startTime = System.currentTimeMillis();

            String sql = dbType == 2 ? querySelectActivities.toString().toLowerCase() : querySelectActivities.toString();
            if (Log.isDebug()) {
                Log.debug("loadDataObjects: SQL: {}", new Object[]{sql});
            }
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                // build and add.
                Activity activity = activityBuilder.build(projectMbo, schedule, resultSet,
                        columnNamesMap, dbType);
                activity.put("_WOCLASS", woClass);
                activities.add(activity);
            }

            long endTime = System.currentTimeMillis();
            long timeTaken = endTime - startTime;
            SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
            resultSet.close();
            stmt.close();
            stmt = null;
            connection.commit();
            // Activities that the builder first initialized during this load are persisted only
            // after the read has committed and all rows are built.
            activityBuilder.saveInitializedActivityChanges(userInfo, projectMbo, activities);
        }
        catch (SQLException e) {
            throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
        }
        finally {
            if (dbManager != null && connection != null) {
                dbManager.freeConnection(userInfo.getConnectionKey());
            }
        }
        return activities;
    }

}
