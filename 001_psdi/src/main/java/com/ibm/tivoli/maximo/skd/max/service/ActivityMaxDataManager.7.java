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
import java.util.List;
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

public class ActivityMaxDataManager implements IMaxDataManager<Activity> {
	private MXServer mxServer;
	public static HashMap<String, String> woClassMap = new HashMap<String, String>();

	@Override
	public JSONArray loadDataObjects(Schedule schedule,
			DataSpec dataSpec, List<String> activityIDs) throws RemoteException, MXException {

		MboRemote projectMbo = schedule.getProjectMbo();
		Long offsetRecord = 0L;
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo
				.getConnectionKey());
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer()
				.lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(
				dataSpec.getObjectName());
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String woClass;

		woClass = woClassMap.get(dataSpec.getObjectName());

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
		skdActivityColumns.add("SUPERVISOR");

		// Work-order columns are added only for object names that have an entry in woClassMap, so
		// for any other object only SKDACTIVITY columns and the reported columns are selected.
		if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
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

		// Adding in reported columns. Since this is a set - duplicates will be removed
		HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		Map<String, String> columnNamesMap = getDatabaseColumnNames(
				propertyInfoMap, dataSpec.getObjectName(),
				dataSpec.getColumns());
		// Reported columns are merged into the same set as the fixed work-order columns, so a
		// reported column that is already there is selected once, not twice.
		objectColumns.addAll(columnNamesMap.values());

		StringBuilder querySelectActivities = new StringBuilder();

		// The select is wrapped in an outer query because ROWNUMBER is only an alias inside it;
		// the page bounds are applied to that alias in the outer WHERE.
		querySelectActivities.append("SELECT * FROM (SELECT ");

		for (String columnName : skdActivityColumns) {
			SQLValidator.validateColumns(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(", ");
		}

		for (String columnName : objectColumns) {
			SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
			querySelectActivities.append(objectTableAlias + '.' + columnName);
			querySelectActivities.append(", ");
		}

		SQLValidator.validateColumns(objectTableAlias.toLowerCase());
		// childcount counts direct children (hierarchylevels = 1) of this row's wonum, where a
		// task child counts only if its work order includes tasks in the schedule; tasklevel is
		// the deepest ancestor level of the row's wonum.
		querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
		querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
		querySelectActivities.append("wo.inctasksinsched = 1 and ");
		querySelectActivities.append("wo.istask = 1) or (");
		querySelectActivities.append("wo.istask = 0))) childcount, ");
		querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");

		// Row numbering is per platform: for types 2 and 3 ROW_NUMBER() follows the requested
		// sort, or OBJECTID when there is none; type 1 uses ROWNUM. Any other type adds no
		// ROWNUMBER column, which leaves a trailing comma before FROM.
		if (dbType == 2 || dbType == 3) {
			querySelectActivities.append("ROW_NUMBER() OVER(");
			if (dataSpec.hasSort()) {
				addSortingConditions(querySelectActivities, dataSpec,
						propertyInfoMap, skdActivityTableAlias,
						objectTableAlias);
			} else {
				querySelectActivities.append("ORDER BY OBJECTID");
			}
			querySelectActivities.append(") AS ROWNUMBER");
		} else if (dbType == 1) {
			querySelectActivities.append("ROWNUM ROWNUMBER");
		}

		SQLValidator.validateColumns(skdActivityTableAlias);
		SQLValidator.validateColumns(objectTableAlias);
		SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateColumns(dataSpec.getObjectName());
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
		querySelectActivities.append(".OBJECTID");
		querySelectActivities.append(" AND (");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED IS NULL OR ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED <> 1) AND ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".SKDPROJECTID = ");
		// The project id is concatenated as a literal rather than bound; it comes from the MBO's
		// unique id and is checked by validateParam first.
		querySelectActivities.append(projectId);
		querySelectActivities.append(" AND ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".ID IN (");

		StringBuilder strIDs = new StringBuilder();
		// Each activity ID gets its own ? placeholder, bound in the same order further down. An
		// empty list leaves nothing to trim, so the deleteCharAt call would be given index -1.
		for (int i = 0; i < activityIDs.size(); i++) {
			strIDs.append("?");
			strIDs.append(",");
		}
		// delete the last comma from IDs
		strIDs = strIDs.deleteCharAt(strIDs.length() - 1);
		querySelectActivities.append(strIDs);
		querySelectActivities.append(")");

		// The filter clause holds one ? for each filter that is not IsNull; the binding loop below
		// skips IsNull in the same way, so the two must stay in step.
		String whereFilters = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias, objectTableAlias);
		
		SQLValidator.validateFilters(whereFilters);
		querySelectActivities.append(whereFilters);

		// Adding row number constraints (pagination in sql)
		querySelectActivities.append(") ACTIVITIES");
		querySelectActivities.append(" WHERE");

		// Pagination always starts at offsetRecord 0. On types 1 and 2, a page size of 50 keeps
		// rows 1 to 50 (ROWNUMBER > 0 AND <= 50). Type 3 keeps only the lower bound here and caps
		// the count with FETCH FIRST after the sort.
		if (dbType == 1
				|| dbType == 2) {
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

		// The sort is added again on the outer query because the ROW_NUMBER ordering does not fix
		// the order of the returned rows.
		if (dataSpec.hasSort()) {
			addSortingConditions(querySelectActivities, dataSpec,
					propertyInfoMap, skdActivityTableAlias, objectTableAlias);
		}

		if (dbType == 3) {
			SQLValidator.validateParam(dataSpec.getPageSize());
			querySelectActivities.append(" FETCH FIRST ");
			querySelectActivities.append(dataSpec.getPageSize());
			querySelectActivities.append(" ROWS ONLY");
		}
		
		try {
			SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());
			PreparedStatement stmt = connection.prepareStatement(sqlfmt.format());
			// Placeholders are bound in the order they appear in the SQL: first the activity IDs
			// in the ID IN list, then the filter values.
			int parameterIndex = 1;

			for (String id : activityIDs) {
				stmt.setString(parameterIndex, id);
				parameterIndex++;
			}

			for (Filter filter : dataSpec.getFilters()) {
				if (filter.getOperation().equals(Filter.Operation.IsNull))
					continue;
				
				MboValueInfo mvi = null;
				
				// The filter column is looked up among the reported properties first. If it is not
				// there, or its attribute is not on the object, the type is taken from the
				// SKDACTIVITY attribute of the same name. If neither exists, mvi stays null and
				// getTypeAsInt throws.
				SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
				
				if (propInfo == null) {
					MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
				} else {
					mvi = mboSetInfo.getAttribute(propInfo.getAttrName());
				}
				if (mvi == null) {
					MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
				}
				DataManagerUtil.setParameterValue(parameterIndex, mvi.getTypeAsInt(), filter.toSQLValue(), stmt);
				parameterIndex++;
			}
			
			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(querySelectActivities.toString());
			}
			
			ResultSet resultSet;
			long startTime = System.currentTimeMillis();
			// For type 2 the lower-cased text is used only for logging; the statement that runs
			// was prepared from the original text.
			String sql = dbType == 2 ? querySelectActivities.toString().toLowerCase() : querySelectActivities
					.toString();
			
			if (Log.isDebug()) {
				Log.debug("loadDataObjects: SQL: {}", sql);
			}
			
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				Activity activity = activityBuilder.build(projectMbo, schedule,
						resultSet, columnNamesMap, dbType);
				activity.put("_WOCLASS", woClass);
				activities.add(activity);
			}
			
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			
			// Log full SQL for debug purpose
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
			
			resultSet.close();
			stmt.close();
			stmt = null;
			// The commit comes before saveInitializedActivityChanges, so those saves happen after
			// this read has been committed.
			connection.commit();
			// Save changes to activities from initialize call
			activityBuilder.saveInitializedActivityChanges(userInfo, projectMbo, activities);
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
		} finally {
			// The connection is always released by its connection key, including when an
			// SQLException has been turned into an MXApplicationException.
			if (dbManager != null && connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}

		return activities;
	}


	/**
	 * Returns the activities of the left schedule's project whose ID does not appear in
	 * otherProjectID's SKDACTIVITY rows, in any state. Every row is tagged with the left project's
	 * id as Scenario. There is no paging, filtering or custom sort.
	 */
	@Override
	public JSONArray loadMissingDataObjects(Schedule leftSchedule,
			long otherProjectID, DataSpec dataSpec) throws RemoteException, MXException {
				
		MboRemote projectMbo = leftSchedule.getProjectMbo();
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String woClass;

		woClass = woClassMap.get(dataSpec.getObjectName());

		String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
		long leftProjectId = projectMbo.getUniqueIDValue();
		String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
		String skdActivityTableAlias = "A";
		String objectTableAlias = "OBJ";
		// The builder is created with false here, unlike the true used for loadDataObjects, and no
		// initialized-activity changes are saved afterwards.
		ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, false);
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
		skdActivityColumns.add("SUPERVISOR");

		if (woClassMap.keySet().contains(dataSpec.getObjectName())) {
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

		// Adding in reported columns. Since this is a set - duplicates will be removed
		HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		Map<String, String> columnNamesMap = getDatabaseColumnNames(
				propertyInfoMap, dataSpec.getObjectName(),
				dataSpec.getColumns());
		objectColumns.addAll(columnNamesMap.values());

		StringBuilder querySelectActivities = new StringBuilder();

		querySelectActivities.append("SELECT ");

		for (String columnName : skdActivityColumns) {
			SQLValidator.validateColumns(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(skdActivityTableAlias + '.'
					+ columnName);
			querySelectActivities.append(", ");
		}

		for (String columnName : objectColumns) {
			SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
			querySelectActivities.append(objectTableAlias + '.' + columnName);
			querySelectActivities.append(", ");
		}

		SQLValidator.validateParam(projectId);
		SQLValidator.validateColumns(skdActivityTableAlias);
		SQLValidator.validateColumns(dataSpec.getObjectName());
		SQLValidator.validateColumns(objectTableAlias);
		SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateParam(leftProjectId);
		SQLValidator.validateParam(otherProjectID);

		// Constant CHILDCOUNT and TASKLEVEL columns are selected so the builder finds the same
		// columns it reads in loadDataObjects. SCENARIO carries the project id so each row can be
		// tagged with it.
		querySelectActivities.append("0 CHILDCOUNT, 0 TASKLEVEL, ");
		querySelectActivities.append(projectId);
		querySelectActivities.append(" SCENARIO");
		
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
		querySelectActivities.append(".OBJECTID");
		querySelectActivities.append(" AND (");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED IS NULL OR ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".DELETED <> 1) AND ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(".SKDPROJECTID = ");
		querySelectActivities.append(leftProjectId);
		querySelectActivities.append(" AND ");
		querySelectActivities.append(skdActivityTableAlias);
		// The NOT IN subquery does not exclude rows marked DELETED in the other project, so an ID
		// deleted there still counts as present.
		querySelectActivities.append(".ID NOT IN (SELECT ID FROM skdactivity WHERE SKDPROJECTID = ");
		querySelectActivities.append(otherProjectID);
		querySelectActivities.append(") ORDER BY OBJECTID");

		try {
			SqlFormat sqlfmt = new SqlFormat(querySelectActivities.toString());
			PreparedStatement stmt = connection.prepareStatement(sqlfmt.format());
			ResultSet resultSet;
			long startTime = System.currentTimeMillis();
			// The lower-cased text is only logged; the prepared statement uses the original SQL.
			String sql = dbType == 2 ? querySelectActivities.toString().toLowerCase() : querySelectActivities.toString();
			
			if (Log.isDebug()) {
				Log.debug("loadDataObjects: SQL: {}", sql);
			}
			
			resultSet = stmt.executeQuery();
			while (resultSet.next()) {
				Activity activity = activityBuilder.build(projectMbo, leftSchedule,	resultSet, columnNamesMap, dbType);
				activity.put("_WOCLASS", woClass);
				// Scenario is read as an int, so it assumes the project id fits in an int.
				activity.put("Scenario", resultSet.getInt("SCENARIO"));
				activities.add(activity);
			}
			
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			
			// Log full SQL for debug purpose
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
			
			resultSet.close();
			stmt.close();
			stmt = null;
			connection.commit();
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
		} finally {
			if (dbManager != null && connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
		
		return activities;
	}
}
