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
 * Builds schedule activities from SKDACTIVITY rows joined to their source object and returns them
 * as JSON, one page at a time.
 */
public class ActivityMaxDataManager implements IMaxDataManager<Activity> {
	private MXServer mxServer;
	/**
	 * Static and shared by all instances. Maps an object name to its work order class and also
	 * decides which objects get work order columns.
	 */
	public static HashMap<String, String> woClassMap = new HashMap<String, String>();

	/**
	 * Counts activities with the same ID in both projects whose status, start time or end time
	 * differ. Deleted rows on either side are excluded. Returns -1 only if the query yields no
	 * row.
	 */
	public int getCompareRowCount(Schedule leftModel, long rightModelId,
			DataSpec dataSpec) throws RemoteException, MXException {
		Integer count = -1;
		MboRemote leftProjectMbo = leftModel.getProjectMbo();
		UserInfo userInfo = leftProjectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String leftProjectId = new Long(leftProjectMbo.getUniqueIDValue()).toString();
		String rightProjectId = new Long(rightModelId).toString();
		String leftTable = "A";
		String rightTable = "B";
		
		StringBuffer queryCountActivities = new StringBuffer(); 
		queryCountActivities.append("SELECT COUNT(*) FROM SKDACTIVITY ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(", SKDACTIVITY ");
		queryCountActivities.append(" ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(" WHERE ");
		queryCountActivities.append("(");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".DELETED IS NULL OR ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".DELETED <> 1) AND ");
		queryCountActivities.append("(");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".DELETED IS NULL OR ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".DELETED <> 1) AND ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".SKDPROJECTID = ");
		queryCountActivities.append(leftProjectId);
		queryCountActivities.append(" AND ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".SKDPROJECTID = ");
		queryCountActivities.append(rightProjectId);
		queryCountActivities.append(" AND ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".ID = ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".ID AND (");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".STATUS <> ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".STATUS OR ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".STARTTIME <> ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".STARTTIME OR ");
		queryCountActivities.append(leftTable);
		queryCountActivities.append(".ENDTIME <> ");
		queryCountActivities.append(rightTable);
		queryCountActivities.append(".ENDTIME)");
		try {
			// Only for dbType 2 is the SQL sent in lower case. The logged and timed text keeps its
			// original case.
			String sql = dbType == 2 ? queryCountActivities.toString().toLowerCase() : queryCountActivities.toString();
			PreparedStatement stmt = connection.prepareStatement(sql);
			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(queryCountActivities.toString());
			}
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery();
		    if (resultSet.next()) {
	    		count = resultSet.getInt(1);  
		    }
		    long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, leftProjectId, timeTaken, queryCountActivities.toString());
			resultSet.close();
			stmt.close();
			stmt = null;
			// Commits the read-only statement before the connection is returned to the pool in the
			// finally block.
			connection.commit();
		} 
		catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtopopulateactivities", e);
		}
		finally {
			// The connection is freed by its key on both success and failure.
			if ((dbManager != null) && (connection != null)) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
		return count;
	}

	/**
	 * Returns one page of children of a work order. With a null level, these are direct children
	 * by PARENTID. Otherwise they are descendants up to the given depth through WOANCESTOR. The
	 * rows are also cached and their initialization changes are saved.
	 */
	public JSONArray fetchChildren(Schedule schedule, DataSpec dataSpec, String workOrderNumber, Long offsetRecord, Integer level) throws RemoteException, MXException {
		MboRemote projectMbo = schedule.getProjectMbo();
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(dataSpec.getObjectName());
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String woClass = woClassMap.get(dataSpec.getObjectName());
		final int pageSize = 9999;
		String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
		String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
		String skdActivityTableAlias = "A";
		String objectTableAlias = "OBJ";
		ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
		JSONArray activities = new JSONArray();
		Set<String> skdActivityColumns = new HashSet<String>();
		Set<String> objectColumns = new HashSet<String>();
		// Initialized activity columns which will always be comprised of the SKDACTIVITY table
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

		// Work order columns for objects that have a work order class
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
		HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		Map<String, String> columnNamesMap = getDatabaseColumnNames(propertyInfoMap, dataSpec.getObjectName(), dataSpec.getColumns());
		// The columns requested by the data spec are merged into a set, so a column already listed
		// above is selected only once.
		objectColumns.addAll(columnNamesMap.values());
		StringBuilder querySelectActivities = new StringBuilder();
		querySelectActivities.append("SELECT * FROM (SELECT ");
		for (String columnName : skdActivityColumns) {
			SQLValidator.validateColumns(skdActivityTableAlias + '.' +  columnName);
			querySelectActivities.append(skdActivityTableAlias + '.' +  columnName);
			querySelectActivities.append(", ");
		}
		for (String columnName : objectColumns) {
			SQLValidator.validateColumns(objectTableAlias + '.' + columnName);
			querySelectActivities.append(objectTableAlias + '.' + columnName);
			querySelectActivities.append(", ");
		}
		SQLValidator.validateColumns(objectTableAlias.toLowerCase());
		// Number of direct children of each work order
		querySelectActivities.append("(select count(*) from woancestor woan, workorder wo where woan.hierarchylevels = 1 and woan.ancestor = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum and ");
		querySelectActivities.append("wo.wonum = woan.wonum and wo.siteid = woan.siteid and ((");
		querySelectActivities.append("wo.inctasksinsched = 1 and ");
		querySelectActivities.append("wo.istask = 1) or (");
		querySelectActivities.append("wo.istask = 0))) childcount, ");
		// Deepest hierarchy level of each work order
		querySelectActivities.append("(select max(hierarchylevels) from woancestor where wonum = ");
		querySelectActivities.append(objectTableAlias.toLowerCase() + ".wonum) tasklevel, ");
		// ROW_NUMBER uses the same sort as the outer query when one is requested. Without a sort
		// it numbers by OBJECTID, so paging stays stable between calls.
		if ((dbType == 3) || (dbType == 2)) {
		    querySelectActivities.append("ROW_NUMBER() OVER(");
		    if (dataSpec.hasSort()) {
		    	addSortingConditions(querySelectActivities, dataSpec, propertyInfoMap, skdActivityTableAlias, objectTableAlias);
		    }
		    else {
		        querySelectActivities.append("ORDER BY OBJECTID");
		    }
		    querySelectActivities.append(") AS ROWNUMBER");
		} 
		else if (dbType == 1) {
			querySelectActivities.append("ROWNUM ROWNUMBER");
		}
		// Table names, aliases and the ID column are checked before being concatenated into the
		// statement, because they cannot be bound as parameters.
		SQLValidator.validateColumns(skdActivityTableAlias);
		SQLValidator.validateColumns(dataSpec.getObjectName());
		SQLValidator.validateColumns(objectTableAlias);
		SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateParam(projectId);
		SQLValidator.validateParam(workOrderNumber);
		querySelectActivities.append(" FROM SKDACTIVITY ");
		querySelectActivities.append(skdActivityTableAlias);
		querySelectActivities.append(", ");
		querySelectActivities.append(dataSpec.getObjectName());
		querySelectActivities.append(" ");
		querySelectActivities.append(objectTableAlias);
		if (level != null) {
			querySelectActivities.append(", WOANCESTOR WOAN");	
		}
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
		querySelectActivities.append(".SKDPROJECTID = ");
		querySelectActivities.append(projectId);
		querySelectActivities.append(" AND ");
		if (level != null) {
			SQLValidator.validateParam(level);
			querySelectActivities.append("WOAN.ANCESTOR = ?");
			querySelectActivities.append(" AND WOAN.WONUM = OBJ.WONUM AND ");
			// BETWEEN is inclusive. With level 2, both direct children and grandchildren of the
			// work order are returned.
			querySelectActivities.append("WOAN.HIERARCHYLEVELS BETWEEN 1 AND ");
			querySelectActivities.append(level);
			querySelectActivities.append(" AND WOAN.ORGID = OBJ.ORGID AND WOAN.SITEID = OBJ.SITEID");
		} 
		else {
			querySelectActivities.append(skdActivityTableAlias);
			querySelectActivities.append(".PARENTID = ?");
		}
		// Extra conditions from the data spec's filters. Their values are bound later, starting at
		// parameter 2.
		String whereFilters = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias, objectTableAlias);
		SQLValidator.validateFilters(whereFilters);
		querySelectActivities.append(whereFilters);
		querySelectActivities.append(") ACTIVITIES");
		querySelectActivities.append(" WHERE");
		if ((dbType == 1) || (dbType == 2)) {
			// The page covers rows after offsetRecord up to offsetRecord + 9999, inclusive. For
			// example, offset 0 yields rows 1..9999 and offset 9999 yields rows 10000..19998. A
			// null offsetRecord fails here on unboxing.
			Long lastRecord = offsetRecord + pageSize;
			SQLValidator.validateParam(offsetRecord);
			SQLValidator.validateParam(lastRecord);
			querySelectActivities.append(" ROWNUMBER > ");
			querySelectActivities.append(offsetRecord);
			querySelectActivities.append(" AND ROWNUMBER <= ");
			querySelectActivities.append(lastRecord);
		} 
		else if (dbType == 3) {			
			SQLValidator.validateParam(offsetRecord);
			querySelectActivities.append(" ROWNUMBER > ");
			querySelectActivities.append(offsetRecord);
		}
		// The same sort is applied to the outer query so the page comes back in the requested
		// order.
		if (dataSpec.hasSort()) {
			addSortingConditions(querySelectActivities, dataSpec, propertyInfoMap, skdActivityTableAlias, objectTableAlias);
		}
		// For dbType 3 the outer WHERE sets only a lower ROWNUMBER bound, so the page size is
		// capped here instead.
		if (dbType == 3) {
			SQLValidator.validateParam(pageSize);
			querySelectActivities.append(" FETCH FIRST ");
			querySelectActivities.append(pageSize);
			querySelectActivities.append(" ROWS ONLY");
		}
		try {
			String sql = new SqlFormat(querySelectActivities.toString()).format();
			PreparedStatement stmt = connection.prepareStatement(sql);
			// Parameter 1 is always the work order number. It fills the single "?" added above:
			// WOAN.ANCESTOR when a level is given, otherwise A.PARENTID. Filter values therefore
			// start at index 2 and must follow the same order in which addFilter wrote its
			// placeholders.
			stmt.setString(1, workOrderNumber);
			int parameterIndex = 2;
			// Each filter's value type comes from the object's attribute when the property map
			// knows the column. Otherwise it comes from the SKDACTIVITY attribute of the same
			// name. The second SKDACTIVITY lookup covers a mapped property whose attribute is not
			// on the object.
			for (Filter filter : dataSpec.getFilters()) {
				MboValueInfo mvi = null;
				SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
				if (propInfo == null) {
					MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase());
				}
				else {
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
				sqlLogger.info(sql);
			}
			long startTime = System.currentTimeMillis();
			if (Log.isDebug()) {
				Log.debug("fetchChildren: SQL: {}", new Object[]{sql});
			}
		    ResultSet resultSet = stmt.executeQuery();
		    while (resultSet.next()) {
	    		Activity activity = activityBuilder.build(projectMbo, schedule, resultSet, columnNamesMap, dbType);
	    		// woClass is null when the object name has no entry in woClassMap, and the
	    		// activity then carries a null _WOCLASS.
	    		activity.put("_WOCLASS", woClass);
	    		activities.add(activity);
	    		// Every fetched activity is also put in the schedule's paging cache, so repeated
	    		// pages add their rows again.
	    		schedule.getPagingManager().addToCache(activity);
		    }
		    long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
			resultSet.close();
			stmt.close();
			stmt = null;
			connection.commit();
			// Runs only after every row has been read and the read has been committed. A SQL
			// failure before this point skips saving the initialized activities.
			activityBuilder.saveInitializedActivityChanges(userInfo, projectMbo, activities);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
		}
		finally {
			if ((dbManager != null) && (connection != null)) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
		return activities;
	}

}
