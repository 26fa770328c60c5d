/*
 * Reloads scheduler activities from the WMASSIGNMENT table into a caller-supplied list, replacing
 * its contents in place. The activities passed in supply the keys: positive assignment ids, or
 * work order object ids, which become IN lists in a select whose columns are a fixed set plus the
 * table-configured fields that resolve to WMASSIGNMENT columns. Fields whose scheduler attribute
 * is a dotted relationship path are passed separately to ActivityBuilder, which turns each result
 * row into a new Activity. A database connection is taken for the project's user and freed in a
 * finally block.
 */
package com.ibm.tivoli.maximo.skd.gworkassign.service;

import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.ActivityBuilder;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.service.RefreshableDataManager;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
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
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;
import psdi.util.logging.MXLogger;

public class RefreshGWActivityDataManager implements RefreshableDataManager{

	private MXServer mxServer;

	public RefreshGWActivityDataManager(MXServer mxServer) {
		this.mxServer = mxServer;
	}

	public void discardRefreshDataObjects(MboRemote mbo,
			List<String> rowstampsWithAction) throws RemoteException,
			MXException {
	}

	public void refreshDataObjects(MboRemote mbo,
			List<String> rowstampsWithAction) throws RemoteException,
			MXException {
	}

	/**
	 * Defaults to selectedOnly, so only the specific assignments, or the unassigned rows of work
	 * orders, behind the given activities are reloaded.
	 */
	public void reloadDataObjects(IMXGanttModel schedule, MboRemote projectMbo, String objectName, List<IMXActivity> activities) throws RemoteException, MXException {
		reloadDataObjects(schedule, projectMbo, objectName, activities, true);
	}

	/**
	 * Expects schedule to be a GWASchedule and every activity to be an Activity; anything else
	 * fails with ClassCastException before any SQL runs.
	 */
	public void reloadDataObjects(IMXGanttModel schedule, MboRemote projectMbo, String objectName, List<IMXActivity> activities,boolean selectedOnly)
			throws RemoteException, MXException {
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");
		MXLogger sqlLogger = scheduler.getSqlLogger();
		Map<String, IMXActivity> existingActivitiesMap = null;
		int dbType = 0;

		dbType = mxServer.getDBPlatform();
		existingActivitiesMap = new HashMap<String, IMXActivity>();

		StringBuilder workOrderIDs = new StringBuilder();
		StringBuilder assignmentIDs = new StringBuilder();
		GWASchedule gwschedule = (GWASchedule) schedule;

		// With selectedOnly, an activity with a positive assignment id is keyed by that id,
		// otherwise by its work order object id; e.g. assignments 12 and 15 plus an unassigned
		// activity on work order 300 give "12,15," and "300,".
		for(IMXActivity activity : activities) {
			existingActivitiesMap.put(activity.getID(), activity);
			if (selectedOnly == true) {
				if ((((Activity)activity).getAssignmentId() != null) && (((Activity)activity).getAssignmentId() > 0)) {
					assignmentIDs.append(((Activity)activity).getAssignmentId().toString());
					assignmentIDs.append(",");
				} else {
					workOrderIDs.append(((Activity)activity).getString("_OBJECTID"));
					workOrderIDs.append(",");
				}
			} else {
				workOrderIDs.append(((Activity)activity).getString("_OBJECTID"));
				workOrderIDs.append(",");
			}
		}
		// Trims the trailing comma so the lists read "12,15" and "300" inside the IN clauses.
		if(workOrderIDs.length() > 0){
			workOrderIDs = workOrderIDs.deleteCharAt(workOrderIDs.length() -1);
		}
		if(assignmentIDs.length() > 0){
			assignmentIDs = assignmentIDs.deleteCharAt(assignmentIDs.length() -1);
		}

		// Used only as context when the query time is logged.
		String projectId = new  Long(projectMbo.getUniqueIDValue()).toString();

		// A HashSet drops duplicates with configured columns but gives no fixed order, so the
		// select column order can vary between runs.
		Set<String> objectColumns = new HashSet<String>();
		objectColumns.add("WONUM");
		objectColumns.add("SITEID");
		objectColumns.add("ORGID");
		objectColumns.add("SCHEDSTART");
		objectColumns.add("SCHEDFINISH");
		objectColumns.add("TARGSTARTDATE");
		objectColumns.add("TARGCOMPDATE");
		objectColumns.add("ACTSTART");
		objectColumns.add("ACTFINISH");
		objectColumns.add("ESTDUR");
		objectColumns.add("DESCRIPTION");
		objectColumns.add("HISTORYFLAG");
		objectColumns.add("STATUS");
		objectColumns.add("ISTASK");
		objectColumns.add("INTERRUPTIBLE");
		objectColumns.add("SNECONSTRAINT");
		objectColumns.add("FNLCONSTRAINT");
		objectColumns.add("INTSHIFT");
		objectColumns.add("WOPRIORITY");
		objectColumns.add("WOCLASS");
		objectColumns.add("PARENT");
		objectColumns.add("LABORCODE");
		objectColumns.add("CRAFT");
		objectColumns.add("AMCREW");
		objectColumns.add("AMCREWTYPE");
		objectColumns.add("SKILLLEVEL");
		objectColumns.add("CREWWORKGROUP");
		objectColumns.add("PERSONGROUP");
		objectColumns.add("SCHEDULEDATE");
		objectColumns.add("LABORHRS");
		objectColumns.add("CALCPRIORITY");
		objectColumns.add("ASSIGNSTATUS");
		objectColumns.add("HASCHILDREN");

		HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", "WMASSIGNMENT");
		// Maps each configured field name to its WMASSIGNMENT column; fields that do not resolve
		// to a plain column are left out of this map.
		Map<String, String> columnNamesMap = getDatabaseColumnNames(propertyInfoMap, "WMASSIGNMENT", gwschedule.getTableConfig().getAllColumnsNames());
		Map<String, SKDPropertyInfo> relPropertyInfoMap = getRelationships(propertyInfoMap,  gwschedule.getTableConfig().getAllColumnsNames());
		objectColumns.addAll(columnNamesMap.values());
		StringBuilder querySelectActivities = new StringBuilder();


		querySelectActivities.append("select ");
		for (String columnName : objectColumns ) {
			// Each column name goes through SQLValidator before it is concatenated into the
			// statement; the id lists below go through the same check.
			SQLValidator.validateColumns(columnName.toLowerCase());
			querySelectActivities.append(columnName.toLowerCase());
			querySelectActivities.append(", ");
		}
		// These three columns always close the list, which absorbs the ", " left after the last
		// loop column.
		querySelectActivities.append("workorderid, assignmentid, parentassignid ");
		querySelectActivities.append("from wmassignment where ");
		// When both lists exist the clause reads "assignmentid in ( 12,15 ) or (workorderid in (
		// 300 ) and assignmentid is null)", so a work order key matches only its unassigned row,
		// not its assignments.
		if (selectedOnly == true) {
			if (workOrderIDs.length() > 0 && assignmentIDs.length() > 0) {
				SQLValidator.validateColumns(assignmentIDs.toString());
				querySelectActivities.append("  assignmentid in ( ");
				querySelectActivities.append(assignmentIDs.toString() + " )");
				querySelectActivities.append("  or (workorderid in ( ");
				SQLValidator.validateColumns(
					workOrderIDs.toString());
				querySelectActivities.append(workOrderIDs.toString() + " ) and assignmentid is null)");
			} else if(workOrderIDs.length() > 0){
				SQLValidator.validateColumns(workOrderIDs.toString());
				querySelectActivities.append("  workorderid in ( ");
				querySelectActivities.append(workOrderIDs.toString() + " ) and assignmentid is null");
			} else if(assignmentIDs.length() > 0){
				SQLValidator.validateColumns(assignmentIDs.toString());
				querySelectActivities.append("  assignmentid in ( ");
				querySelectActivities.append(assignmentIDs.toString() + " )");
			} else {
				// No keys at all gives an always-false condition, so the query returns no rows and
				// the cleared list stays empty.
				querySelectActivities.append("  1=2 ");
			}
		} else {
			// Without selectedOnly every row of the listed work orders is returned, assigned or
			// not; assignment ids are never collected on this path.
			if(workOrderIDs.length() > 0){
				SQLValidator.validateColumns(
					workOrderIDs.toString());
				querySelectActivities.append(" workorderid in ( ");
				querySelectActivities.append(workOrderIDs.toString() + " ) ");
			} else {
				querySelectActivities.append(" 1=2 ");
			}
		}

		PreparedStatement stmt;
		try {
			String sql = querySelectActivities.toString();
			 SQLValidator.validateFilters(
			 sql);
			stmt = connection.prepareStatement(sql);
			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(sql);
			}
			long startTime = System.currentTimeMillis();
			// The list is emptied before the query runs, so if executeQuery throws, the caller is
			// left with an empty list as well as the exception.
			activities.clear();
			ResultSet resultSet = stmt.executeQuery();
			String id;
			Activity activity;
			while (resultSet.next()) {
				// Each row becomes a new Activity built with the column and relationship maps;
				// adding it to the same list object is how the caller receives the reloaded data.
				activity = activityBuilder.build(projectMbo, gwschedule, resultSet, columnNamesMap, relPropertyInfoMap, dbType);
				id = activity.getID();
				existingActivitiesMap.put(id, activity);
				activities.add(activity);
			}
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime-startTime;
			SKDAppService.logDebugStatementForTime(sqlLogger,userInfo,connection, projectId,timeTaken,querySelectActivities.toString());
			resultSet.close();
			stmt.close();
			stmt = null;
			// Commit ends the read transaction before the connection is handed back in the finally
			// block.
			connection.commit();

		} catch (SQLException e) {
			// SQL failures are rethrown as the scheduler message "failedtoinitactivity", keeping
			// the SQLException as the cause.
			throw new MXApplicationException("scheduler", "failedtoinitactivity", e);
		} finally {
			// Runs on success and failure alike, so the connection taken for this user is always
			// returned to the DBManager.
			if (dbManager != null && connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}
	}
			/**
			 * Calls getDatabaseColumnName with null aliases, so the SKDACTIVITY fallback there
			 * never applies and only dotless attributes of the given object resolve.
			 */
			private Map<String, String> getDatabaseColumnNames(HashMap<String, SKDPropertyInfo> propertyInfoMap, String objectName, List<String> fieldNames){
				Map<String, String> columnNames = new HashMap<String, String>(fieldNames.size());
				for(String fieldName : fieldNames){
					String[] columnName = getDatabaseColumnName(propertyInfoMap, objectName, fieldName, null, null);
					if(columnName == null || columnName[1] == null){
						continue;
					}
					columnNames.put(fieldName, columnName[1]);
				}
				return columnNames;
			}

			/**
			 * Collects fields whose scheduler attribute contains a dot, the relationship paths
			 * that getDatabaseColumnName refuses to resolve, so together the two maps split the
			 * mapped fields between plain columns and relationships.
			 */
			private Map<String, SKDPropertyInfo> getRelationships(HashMap<String, SKDPropertyInfo> propertyInfoMap, List<String> fieldNames){
				Map<String,SKDPropertyInfo> relationships = new HashMap<String, SKDPropertyInfo>(fieldNames.size());
				SKDPropertyInfo propInfo = null;
				for(String fieldName : fieldNames) {
					propInfo = propertyInfoMap.get(fieldName);
					if (propInfo != null) {
						if (propInfo.getAttrName() != null) {
							if (propInfo.getAttrName().contains(".")) {
								// is relationship.
								relationships.put(fieldName, propInfo);
							}
						}
					}
				}
				return relationships;
			}
			/**
			 * Tries the object's attribute named by the field's property info first, then, only
			 * when a scheduler alias is given, a persistent SKDACTIVITY attribute named by the
			 * upper-cased field; returns {alias, column} or null when neither matches.
			 */
			private String[] getDatabaseColumnName(HashMap<String, SKDPropertyInfo> propertyInfoMap,String objectName, String fieldName, String schedulerTableAlias, String objectTableAlias){
				MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(objectName);
				MboValueInfo mboValueInfo = null;
				SKDPropertyInfo propInfo = propertyInfoMap.get(fieldName);

				if (propInfo != null) {
					if (!StringUtility.isEmpty(propInfo.getAttrName())) {
						if (!propInfo.getAttrName().contains(".")) {
							mboValueInfo = mboSetInfo.getAttribute(propInfo.getAttrName());
						}
					}
				}

				String[] columnName = null;
				if(mboValueInfo != null){
					columnName = new String[2];
					columnName[0] = objectTableAlias;
					columnName[1] = mboValueInfo.getEntityColumnName();
				}
				if(schedulerTableAlias != null && columnName == null){
					mboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
					mboValueInfo = mboSetInfo.getAttribute(fieldName.toUpperCase());
					if(mboValueInfo != null && mboValueInfo.isPersistent()){
						columnName = new String[2];
						columnName[0] = schedulerTableAlias;
						columnName[1] = mboValueInfo.getEntityColumnName();
					}
				}
				return columnName;
			}
}
