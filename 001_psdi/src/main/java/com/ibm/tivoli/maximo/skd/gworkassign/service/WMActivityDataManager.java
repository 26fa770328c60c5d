/*
 * Loads work-management assignment rows as scheduler activities, counts them, and writes
 * rescheduled dates back to work orders. populateDataObjectsWhere builds a WHERE clause from the
 * project record's org, the project creator's work order access rules, history and date
 * restrictions, and saved per-object queries, then stores it in populateObjectsWhere.
 * loadActivities reads that stored clause to select from wmassignment and turns each row into an
 * Activity. The count methods and the null-date update each rebuild the clause, and that also
 * overwrites the stored one. processChanges applies moved activities either through assignment
 * business objects or by a direct work order update, then re-syncs parent and child schedule
 * dates.
 */
package com.ibm.tivoli.maximo.skd.gworkassign.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.ActivityBuilder;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.service.AbstractActivityDataManager;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.app.common.DateUtility;
import psdi.app.workorder.AssignmentSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;
import psdi.util.logging.MXLogger;

/**
 * State is only the server handle and the last stored WHERE clause, so loadActivities depends on
 * setPopulateObjectsWhere or a populateDataObjectsWhere call having run on the same instance
 * first.
 */
public class WMActivityDataManager extends AbstractActivityDataManager {
	private MXServer mxServer;
	/**
	 * Shared between the WHERE builders and loadActivities; when null or empty, loadActivities
	 * falls back to 1=2 and returns no rows.
	 */
	private String populateObjectsWhere;

	// Constructor
	public WMActivityDataManager(MXServer mxServer) {
		this.mxServer = mxServer;
	}

	public void applyActivityChange(MboRemote activityMboRemote, String ids,
			MXTransaction txn) throws SchedulerException {

	}

	public void applyActivityChange(MboRemote activityMboRemote,
			MXTransaction txn) throws SchedulerException {

	}

	/**
	 * Runs one select on wmassignment with the stored WHERE clause and builds an Activity per row,
	 * in the order the query returns them. Any failure rolls back the borrowed connection and is
	 * rethrown as a SchedulerException with key failedtopopulateactivities.
	 */
	public JSONArray loadActivities(GWASchedule schedule)
			throws MXException, RemoteException {
		long st = System.currentTimeMillis();
		JSONArray activities = new JSONArray();
		ActivityBuilder activityBuilder = new ActivityBuilder(mxServer, true);
		MboRemote projectMbo = schedule.getProjectMbo();
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = null;
		Connection connection = null;
		MXLogger sqlLogger = getSqlLogger();
		PreparedStatement stmt = null;
		int dbType = mxServer.getDBPlatform();

		try {

			dbManager = mxServer.getDBManager();

			connection = dbManager.getConnection(userInfo.getConnectionKey());

			SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");

			String projectId = new Long(projectMbo.getUniqueIDValue()).toString();

			// data object related properties that are configured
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

			HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD()
					.getPropertyInfoMap("SKDACTIVITY", 
							"WMASSIGNMENT");

			// Only fields whose configured attribute maps directly to a column end up here, so
			// relationship fields never enter the select list.
			Map<String, String> columnNamesMap = getDatabaseColumnNames(propertyInfoMap, 
					"WMASSIGNMENT", 
					schedule.getTableConfig().getAllColumnsNames());

			// Fields whose configured attribute contains a dot are kept apart as relationship
			// paths and handed to the builder with each row.
			Map<String, SKDPropertyInfo> relPropertyInfoMap = getRelationships(propertyInfoMap, 
					schedule.getTableConfig().getAllColumnsNames());

			// Add columns to object columns set
			objectColumns.addAll(columnNamesMap.values());


			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select ");

			// A HashSet gives no fixed order, so the column order in the select list is
			// unspecified. Each column is followed by a comma, and the fixed columns appended next
			// close the list.
			for (String columnName : objectColumns) {
				sqlBuilder.append(columnName.toLowerCase());
				sqlBuilder.append(", ");
			}

			// coalesce makes a missing parent assignment read and sort as 0 rather than null.
			sqlBuilder.append("workorderid, assignmentid, coalesce(parentassignid, 0) as parentassignid ");

			sqlBuilder.append("from wmassignment where ");

			// Without a stored clause, 1=2 keeps the statement valid while matching nothing.
			if (populateObjectsWhere != null && !populateObjectsWhere.equals("")) {
				sqlBuilder.append(populateObjectsWhere);
			} else {
				sqlBuilder.append(" 1=2 ");
			}

			// Each branch puts rows with a null parent first within a wogroup. SQL Server already
			// sorts nulls first in ascending order, DB2 sorts them high so desc is needed, and the
			// other platforms are told nulls first explicitly.
			if (dbType == DBManager.DBSQLSERVER) {
				sqlBuilder.append(" order by wogroup, parent, taskid, parentassignid");
			} else if (dbType == DBManager.DBDB2) {
				sqlBuilder.append(" order by wogroup, parent desc, taskid, parentassignid");
			} else {
				sqlBuilder.append(" order by wogroup, parent nulls first, taskid, parentassignid");
			}

			// format the where clause
			SqlFormat sqlfmt = new SqlFormat(sqlBuilder.toString());
			// No parameters are bound on the prepared statement afterwards, so the formatted text
			// must be complete SQL.
			String sql = sqlfmt.format();

			stmt = connection.prepareStatement(sql);


			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(sql);
			}

			long startTime = System.currentTimeMillis();
			if (Log.isDebug()) {
				Log.debug("loadActivities: SQL: {}", new Object[]{sqlBuilder.toString()});
			}

			ResultSet resultSet = stmt.executeQuery();

			while (resultSet.next()) {

				Activity activity = activityBuilder.build(projectMbo, schedule, resultSet, columnNamesMap, relPropertyInfoMap, dbType);
				//only Workorders will be loaded here
				activity.put("_WOCLASS", "WORKORDER");
				activities.add(activity);
			} 

			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;

			// The measured time covers running the query and building every activity from the
			// rows.
			SKDAppService.logDebugStatementForTime(sqlLogger,
					userInfo, connection, projectId, timeTaken,
					sqlBuilder.toString());


			resultSet.close();
			stmt.close();stmt=null;
			// The read is committed so the borrowed connection is returned with no open
			// transaction.
			connection.commit();

		} catch (Exception ex) {

			// A failing rollback is swallowed so the original exception is the one reported.
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (Exception e) {}

			throw new SchedulerException ("failedtopopulateactivities", ex);

		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) { }

			if (connection != null) {
				// The connection is released by the user's connection key, not by the Connection
				// object itself.
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}


		long et = System.currentTimeMillis();
		Log.debug("** loadActivites() took {}ms", new Object[]{et - st});
		return activities;
	}

	@Override
	public void loadActivity(IMXActivity activity, String objectName, MboRemote mboObject)
			throws MXException {

	}

	@Override
	public void loadActivity(IMXActivity activity, String objectName,
			IMXGanttModel model) throws MXException {

	}

	@Override
	public void saveActivities(IMXActivity activity) throws MXException {

	}

	@Override
	public void saveActivities(IMXActivity activity, MXTransaction txn)
			throws MXException {

	}

	public String getPopulateDataObjectsWhere() {
		return populateObjectsWhere;
	}

	/**
	 * Counts wmassignment rows matching a clause freshly built from queryMap with the date-range
	 * restriction. Building it overwrites the stored clause, so a later loadActivities uses this
	 * same filter. The inherited user is replaced by the project record's user before the
	 * connection is taken.
	 */
	public int activityRecordCount(HashMap<String, ArrayList<String>> queryMap) throws SchedulerException{
		int count = 0;
		long st = System.currentTimeMillis();
		MboRemote projectMbo = getProjectMbo();
		UserInfo userInfo = getUserInfo();
		DBManager dbManager = null;
		Connection connection = null;
		MXLogger sqlLogger = getSqlLogger();
		PreparedStatement stmt = null;
		try {

			userInfo = projectMbo.getUserInfo();

			dbManager = mxServer.getDBManager();
			connection = dbManager.getConnection(userInfo.getConnectionKey());

			String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select count(*) from wmassignment  where ");
			sqlBuilder.append(populateDataObjectsWhere(projectMbo, queryMap));
			SqlFormat sqlfmt = new SqlFormat(sqlBuilder.toString());

			stmt = connection.prepareStatement(sqlfmt.format());

			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(sqlBuilder.toString());
			}
			long startTime = System.currentTimeMillis();
			if (Log.isDebug()) {
				Log.debug("loadActivities: SQL: {}", new Object[]{sqlBuilder.toString()});
			}
			ResultSet resultSet = stmt.executeQuery();

			// count(*) yields a single row; if no row came back the result stays 0.
			while (resultSet.next()) {
				count = resultSet.getInt(1);

			} 

			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sqlBuilder.toString());

			resultSet.close();
			stmt.close();stmt=null;
			connection.commit();

		} catch (Exception ex) {

			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (Exception e) {}

			throw new SchedulerException ("failedtopopulateactivities", ex);

		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) { }

			if (connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}


		long et = System.currentTimeMillis();
		Log.debug("** loadActivites() took {}ms", new Object[]{et - st});
		return count;
	}

	/**
	 * Sets the string that would be the WHERE clause for querying data objects
	 * 
	 * @param populateObjectsWhere
	 */
	public void setPopulateObjectsWhere(String populateObjectsWhere) {
		// Stored verbatim; loadActivities appends it directly after where.
		this.populateObjectsWhere = populateObjectsWhere;
	}

	/**
	 * Uses the date-window restriction rather than the all-dates-null one.
	 */
	public String populateDataObjectsWhere(MboRemote projectMbo,
			Map<String, ArrayList<String>> queryMap) throws RemoteException, MXException {
		return populateDataObjectsWhere(projectMbo, queryMap, false);
	}

	/**
	 * Builds ((orgid and historyflag = 0 and workorderid in (select workorderid from workorder
	 * where F))) where F is the org filter joined with the access clause. When TOPLEVELONLY is
	 * false it adds or (inctasksinsched = 1 and istask = 1 and historyflag = 0 and wogroup in
	 * (select wonum from workorder where F)). The result is both stored and returned.
	 */
	public String populateDataObjectsWhere(MboRemote projectMbo,
			Map<String, ArrayList<String>> queryMap, boolean forNullDates) throws RemoteException, MXException {

		String createdByUserId = projectMbo.getString("CREATEBY");
		SecurityService securityService = (SecurityService) MXServer.getMXServer()
				.lookup("SECURITY");
		UserInfo userInfo = projectMbo.getUserInfo();
		UserInfo createdByUserInfo;
		try {
			// Access rules are evaluated as the user who created the project record; if that
			// lookup throws MXAccessException, the current project user is used instead.
			createdByUserInfo = securityService.getUserInfo(createdByUserId);
		} catch (MXAccessException e) {
			createdByUserInfo = userInfo; // if getUserInfo fails use current user performing the scheduling
		}
		String skdOrgid = projectMbo.getString("orgid");
		String orgQuery = null;
		// A blank or null org on the project adds no org filter; otherwise the value is escaped
		// with getSQLString and quoted.
		if (skdOrgid != null && skdOrgid.trim().length() > 0) {
			skdOrgid = "'" + SqlFormat.getSQLString(skdOrgid) + "'";
			orgQuery = " orgid = " + skdOrgid;
		}

		//Buffer for queries which are required to be ended up with AND keyword
		StringBuffer queryBufCreate = new StringBuffer();

		if (orgQuery != null) {
			queryBufCreate.append(orgQuery);
		}

		//Buffer for queries with OR clause
		StringBuffer queryBuf1 = new StringBuffer();

		String objectName = "WORKORDER";
		String tmpAccessBuf = getCompleteQueryWhere(projectMbo, createdByUserInfo, objectName, queryMap, forNullDates);

		if (tmpAccessBuf != null && !tmpAccessBuf.equals("")) {
			queryBuf1.append("(");
			queryBuf1.append(tmpAccessBuf);
			queryBuf1.append(")");
		}


		// The access clause is wrapped in parentheses and joined to the org filter with and; with
		// no org it stands alone.
		if (queryBuf1.length()>0) {
			if (queryBufCreate.length() > 0) {
				queryBufCreate.append(" and");
			}
			queryBufCreate.append(" (");
			queryBufCreate.append(queryBuf1);
			queryBufCreate.append(" )");
		}

		StringBuffer fullQuery = new StringBuffer();
		// Determine if children are to be included
		boolean includechildren =!projectMbo.getBoolean("TOPLEVELONLY");

		fullQuery.append("((" + (orgQuery != null ? orgQuery + " and " : "") + "historyflag = 0 " + "  and ");
		fullQuery.append(" workorderid in (select workorderid from workorder where " 
				+ queryBufCreate.toString() + " )");
		fullQuery.append(") ");

		// This branch brings in tasks whose wogroup equals the wonum of a matching work order, so
		// tasks join their group even when they do not match F themselves.
		if (includechildren) {
			fullQuery.append(" or (inctasksinsched = 1 and istask=1  and historyflag = 0  and wogroup in (");
			fullQuery.append("select wonum from workorder where ");
			fullQuery.append(queryBufCreate.toString());
			fullQuery.append(")) ");
		} 
		fullQuery.append(")");

		populateObjectsWhere = fullQuery.toString();

		return populateObjectsWhere;
	}

	/**
	 * Combines the work order set's complete where for the given user with the default
	 * restriction, then ANDs in the saved queries for objectName joined by or. Example: complete
	 * where A, restriction R and queries q1, q2 give ((A) and (R)) and ((q1) or (q2) ).
	 */
	protected String getCompleteQueryWhere(MboRemote projectMbo, UserInfo userInfo,
			String objectName, Map<String, ArrayList<String>> queryMap, Boolean forNullDates) throws MXException, RemoteException {
		MXServer mxServer = MXServer.getMXServer();
		MboSetRemote msr = mxServer.getMboSet(objectName, userInfo);
		String defaultCompleteWhere = msr.getCompleteWhere();
		String defaultRestrictionWhere = getDefaultRestriction(projectMbo, objectName, forNullDates);
		String allWosAccessWhere = "";
		defaultCompleteWhere = defaultCompleteWhere.trim();
		defaultRestrictionWhere = defaultRestrictionWhere.trim();
		// When the set has no complete where, only the default restriction is used; that
		// restriction always contains at least the history clause.
		if (defaultCompleteWhere.length()>0) {
			allWosAccessWhere = defaultCompleteWhere;
			if (defaultRestrictionWhere.length() > 0) {
				allWosAccessWhere = "(" + allWosAccessWhere + ") and (" + defaultRestrictionWhere + ")";
			}
		} else {
			allWosAccessWhere = defaultRestrictionWhere;
		}

		StringBuffer tmpAccessBuf = new StringBuffer();
		StringBuffer tmpQueryBuf = new StringBuffer();
		// A missing entry for objectName means no saved queries are added, leaving only the access
		// part.
		ArrayList<String> queries = queryMap.get(objectName);
		int queriesListSize = 0;
		if(queries != null){
			queriesListSize = queries.size();
		}

		if (allWosAccessWhere.trim().length() > 0) {
			tmpAccessBuf.append("(");
			tmpAccessBuf.append(allWosAccessWhere);
			tmpAccessBuf.append(") ");
		}

		for (int i=0; i<queriesListSize; i++) {
			if (i>0) {
				tmpQueryBuf.append(" or ");
			}
			tmpQueryBuf.append("(");
			tmpQueryBuf.append(queries.get(i));
			tmpQueryBuf.append(")");
		}

		if (tmpQueryBuf.length()>0) {
			tmpAccessBuf.append(" and (");
			tmpAccessBuf.append(tmpQueryBuf.toString());
			tmpAccessBuf.append(" ) ");
		}

		// The combined text is formatted in the context of the work order set, so substitution
		// markers in the saved queries or the complete where are resolved against that set.
		tmpAccessBuf = new StringBuffer(new SqlFormat(
				tmpAccessBuf.toString()).format(msr.getMboSetInfo(), msr));
		return tmpAccessBuf.toString();
	}

	/**
	 * Returns the status clause ANDed with either the all-four-dates-null test, when forNullDates
	 * is true, or the project's date window. Without a window the clause is just the status clause
	 * in parentheses.
	 */
	protected String getDefaultRestriction(MboRemote projectMbo, String objectName, boolean forNullDates)
			throws SchedulerException {
		StringBuffer buf = new StringBuffer();
		String statusRestriction = getDefaultStatusRestriction();
		buf.append("(");
		buf.append(statusRestriction);
		try {
			if (forNullDates){
				buf.append(" and ( schedstart is null and schedfinish is null and targstartdate is null and targcompdate is null)");
			}else{
				projectMbo.getBoolean("DATERESTRICT");
				String startEndDateRestriction = getStartEndDateRestriction(projectMbo);
				if (startEndDateRestriction != null) {
					buf.append(" and ");
					buf.append(startEndDateRestriction);
				}
			}
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Always yields the historyflag = 0 clause, which excludes work orders flagged as history.
	 */
	protected String getDefaultStatusRestriction() throws SchedulerException {
		StringBuffer restrictionBuf = new StringBuffer();
		try {

			restrictionBuf.append(" ( historyflag = 0) ");
			return restrictionBuf.toString();
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
	}

	/**
	 * Returns null unless the project has both STARTDATEACM and ENDDATEACM. A row qualifies when
	 * schedstart lies in [start, end) or schedfinish lies in (start, end]. Target dates are tested
	 * the same way only when both scheduled dates are null. With start S, a schedstart equal to S
	 * is in the window, but a schedfinish equal to S is not.
	 */
	protected String getStartEndDateRestriction(MboRemote projectMbo) throws SchedulerException {
		String startEndQuery = null;
		try{
			Date startdate = projectMbo.getDate("STARTDATEACM");
			Date enddate = projectMbo.getDate("ENDDATEACM");

			if ((startdate != null)&&(enddate!=null))  {
				String schedStartFinishNotnullSql =  "( (schedstart>= :1 and schedstart<:2 )  or (schedfinish> :1 and schedfinish<=:2 ))";
				String targStartCompNotnullSql =  "( (schedstart is null and schedfinish is null and targstartdate>= :1 and targstartdate<:2 )  or (schedstart is null and schedfinish is null and targcompdate> :1 and targcompdate<=:2 ))";
				String startEndSql = "( " + schedStartFinishNotnullSql + "or" +
						targStartCompNotnullSql + ")";
				SqlFormat sqf = new SqlFormat(startEndSql);
				// Markers :1 and :2 each appear several times in the text, and each occurrence
				// takes the same start or end date.
				sqf.setDate(1,  startdate);
				sqf.setDate(2,  enddate);

				startEndQuery = sqf.format();
			}
			return startEndQuery;
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
	}        

	/**
	 * Keeps only fields that resolve to a column. The aliases are passed as null, so
	 * getDatabaseColumnName never reaches its SKDACTIVITY fallback from here.
	 */
	private Map<String, String> getDatabaseColumnNames(HashMap<String, SKDPropertyInfo> propertyInfoMap, 
			String objectName, List<String> fieldNames) {
		Map<String, String> columnNames = new HashMap<String, String>(fieldNames.size());
		for (String fieldName : fieldNames) {
			String[] columnName = getDatabaseColumnName(propertyInfoMap, objectName, fieldName, null, null);

			if ((columnName != null) && (columnName[1] != null)) {
				columnNames.put(fieldName, columnName[1]);
			}
		}

		return columnNames;
	}


	/**
	 * A configured attribute containing a dot marks a relationship path; fields without property
	 * info are skipped.
	 */
	private Map<String, SKDPropertyInfo> getRelationships(HashMap<String, SKDPropertyInfo> propertyInfoMap, 
			List<String> fieldNames) {
		Map<String, SKDPropertyInfo> relationships = new HashMap<String, SKDPropertyInfo>(fieldNames.size());
		for (String fieldName : fieldNames) {
			SKDPropertyInfo propInfo = propertyInfoMap.get(fieldName);
			if ((propInfo != null) && (propInfo.getAttrName() != null) && (propInfo.getAttrName().contains("."))) {
				relationships.put(fieldName, propInfo);
			}
		}

		return relationships;
	} 

	/**
	 * Returns {alias, column} or null. It first tries the field's configured attribute on
	 * objectName, ignoring empty or dotted attribute names. Only when that fails and
	 * schedulerTableAlias is given does it try a persistent SKDACTIVITY attribute named after the
	 * field in upper case.
	 */
	private String[] getDatabaseColumnName(HashMap<String, SKDPropertyInfo> propertyInfoMap, 
			String objectName, String fieldName, String schedulerTableAlias, String objectTableAlias) {

		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(objectName);
		MboValueInfo mboValueInfo = null;

		SKDPropertyInfo propInfo = propertyInfoMap.get(fieldName);

		//ignore in relationship information supplied for the fieldname
		if ((propInfo != null) && (!StringUtility.isEmpty(propInfo.getAttrName()))&& (!propInfo.getAttrName().contains("."))) {
			mboValueInfo = mboSetInfo.getAttribute(propInfo.getAttrName());
		} 

		String[] columnName = null;

		if (mboValueInfo != null) {
			columnName = new String[2];
			columnName[0] = objectTableAlias;
			columnName[1] = mboValueInfo.getEntityColumnName();
		}

		if ((schedulerTableAlias != null) && (columnName == null)) {
			mboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");                    	
			mboValueInfo = mboSetInfo.getAttribute(fieldName.toUpperCase());
			if (mboValueInfo != null && mboValueInfo.isPersistent()) {
				columnName = new String[2];
				columnName[0] = schedulerTableAlias;
				columnName[1] = mboValueInfo.getEntityColumnName();
			}
		}

		return columnName;} 


	/**
	 * Date syncing is on unless mxe.skd.syncwodates is 0 or false in any letter case. Activities
	 * whose object name is not WORKORDER, or is null, are applied through the work order's
	 * assignment objects. Work order activities get a direct SQL update that is committed for each
	 * activity. Only SQLException is wrapped as MXApplicationException; other exceptions propagate
	 * unchanged.
	 */
	public void processChanges(final MboRemote projectMbo, final List<Activity> activityChanges) throws RemoteException, MXException {
		boolean syncWODates = true;
		String setWOSyncDates = MXServer.getMXServer().getProperty("mxe.skd.syncwodates");
		if (setWOSyncDates != null && (setWOSyncDates.equals("0") || setWOSyncDates.equalsIgnoreCase("false"))) {
			syncWODates = false;
		}
		UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		try {
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		MXLogger sqlLogger = scheduler.getSqlLogger();
		int dbType = mxServer.getDBPlatform();
		String projectId  = new Long(projectMbo.getUniqueIDValue()).toString();
		for (Activity activity : activityChanges) {
			try {
				StringBuilder query = new StringBuilder();
				String objectname = activity.getObjectName();
				if (objectname == null || !objectname.equals("WORKORDER")) {
					// assignment change: update the assignment through its work order
					MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getUserInfo());
					woSet.setQbe("WORKORDERID", activity.getWorkOrderId() + "");
					woSet.reset();
					// If the work order is not found, the method returns, and activities later in
					// the list are not applied.
					MboRemote wo = woSet.getMbo(0);
					if (wo == null) {
						return;
					}
					// Interactive mode is switched off for these business object changes and
					// switched back on after the save.
					boolean interactive = getUserInfo().isInteractive();
					if (interactive) {
						getUserInfo().setInteractive(false);
					}
					SqlFormat sqf = new SqlFormat("wonum=:1 and siteid=:2");
					sqf.setObject(1, "ASSIGNMENT", "WONUM", wo.getString("WONUM"));
					sqf.setObject(2, "ASSIGNMENT", "SITEID", wo.getString("SITEID"));
					// The relationship name includes the activity ID, so each activity gets its
					// own named assignment set on the work order, filtered by wonum and siteid.
					AssignmentSet assignSet = (AssignmentSet) wo.getMboSet("ASSIGNMENT" + activity.getString("ID"),
							"ASSIGNMENT", sqf.format());
					IterableMboSet itMboSet = new IterableMboSet(assignSet);
					MboRemote assignment = null;
					for (MboRemote assign : itMboSet) {
						// The assignment is matched by its unique ID; if none matches, the method
						// returns.
						if (assign.getUniqueIDValue() == activity.getAssignmentId().longValue()) {
							assignment = assign;
							break;
						}
					}
					if (assignment == null) {
						return;
					}
					assignment.setValue("SCHEDULEDATE", activity.getStartTime(), MboConstants.NOACCESSCHECK);
					// The work order start becomes the earliest date in the assignment set, either
					// when syncing is on or when the start was empty.
					if (syncWODates || wo.isNull("SCHEDSTART")) {
						wo.setValue("SCHEDSTART", assignSet.getEarliestDate(), 11L);
					}
					double duration = activity.getDuration();
					assignment.setValue("LABORHRS", duration, MboConstants.NOACCESSCHECK);
					// The parent's dates are only ever widened: the start moves earlier and the
					// finish later, never the reverse.
					if (syncWODates) {
						// widen the parent's dates to cover this work order
						MboRemote parent = wo.getMboSet("PARENT").getMbo(0);
						if (parent != null) {
							if (parent.isNull("SCHEDSTART")
									|| wo.getDate("SCHEDSTART").before(parent.getDate("SCHEDSTART"))) {
								parent.setValue("SCHEDSTART", wo.getDate("SCHEDSTART"), 11L);
							}
							if (!wo.isNull("SCHEDFINISH") && (parent.isNull("SCHEDFINISH")
									|| wo.getDate("SCHEDFINISH").after(parent.getDate("SCHEDFINISH")))) {
								parent.setValue("SCHEDFINISH", wo.getDate("SCHEDFINISH"), 11L);
							}
						}
					}
					// Saving the work order set persists the changes made through its related
					// assignment and parent sets.
					woSet.save();
					if (interactive) {
						getUserInfo().setInteractive(true);
					}
				} else {
					query.append("update workorder set ");
					// On Oracle the text is wrapped in TO_DATE with a year-month-day
					// hour-minute-second mask; other platforms receive the same text as a quoted
					// literal.
					if (dbType == DBManager.DBORACLE) {
						query.append(" schedstart = TO_DATE('");
						query.append(DateUtility.formatDate(activity.getStartTime()));
						query.append("', 'yyyy-mm-dd hh24:mi:ss') , ");
						query.append("schedfinish = TO_DATE('");
						query.append(DateUtility.formatDate(activity.getEndTime()));
						query.append("', 'yyyy-mm-dd hh24:mi:ss')  ");
					} else {
						query.append(" schedstart ='");
						query.append(DateUtility.formatDate(activity.getStartTime()));
						query.append("' , schedfinish= '");
						query.append(DateUtility.formatDate(activity.getEndTime()));
						query.append("' ");
					}
					query.append(", estdur = ");
					query.append(activity.getDuration());
					query.append(" where workorderid = " + activity.getObjectId());
				}
				// The assignment path has already saved its changes, so it skips the SQL and the
				// syncing below.
				if (objectname == null || !objectname.equals("WORKORDER")) {
					continue;
				}
				Statement stmt = connection.createStatement();
				long startTime = System.currentTimeMillis();	
				String sql = query.toString();
				Log.debug("UPDATE: {}", new Object[]{sql});
				int rowsUpdated = stmt.executeUpdate(sql);
				long endTime = System.currentTimeMillis();
				long timeTaken = endTime - startTime;	
				if (sqlLogger.isInfoEnabled()) {
					Object [] params = {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, Integer.valueOf(rowsUpdated)};
					SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate", params);
				}
				SKDAppService.logDebugStatementForTime(sqlLogger,
						userInfo, connection, projectId, timeTaken,
						query.toString());

				stmt.close();stmt=null;
				// Each update is committed on its own, so earlier activities stay committed if a
				// later one fails.
				connection.commit();
				if (!syncWODates) {
					continue;
				}
				MboSetRemote woSet = MXServer.getMXServer().getMboSet("WORKORDER", getUserInfo()); 
				woSet.setQbe("WORKORDERID", activity.getWorkOrderId() + "");
				woSet.reset();
				MboRemote wo = woSet.getMbo(0);
				if (wo != null ) {
					// When a parent work order moves, its children are shifted by the same offset.
					// A move of 2.5 hours gives 150 minutes. The int cast drops fractions of a
					// minute, and a negative offset moves children earlier. Empty child dates are
					// left empty.
					if (wo.getBoolean("HASCHILDREN")) {
						// shift the children by the same amount the parent moved
						double diffInMinutes = DateUtility.durationBetweenTwoDates(activity.getDate("_ORIGINALSTARTTIME"), activity.getStartTime()) * 60;
						MboSetRemote childrenSet = wo.getMboSet("CHILDREN");
						IterableMboSet itMboSet = new IterableMboSet(childrenSet);
						for (MboRemote child : itMboSet) {
							if (!child.isNull("SCHEDSTART")) {
								Date schedStart = child.getDate("SCHEDSTART");
								schedStart = DateUtility.addMinutes(schedStart, (int) diffInMinutes);
								child.setValue("SCHEDSTART", schedStart, 11L);
							}
							if (!child.isNull("SCHEDFINISH")) {
								Date schedFinish = child.getDate("SCHEDFINISH");
								schedFinish = DateUtility.addMinutes(schedFinish, (int) diffInMinutes);
								child.setValue("SCHEDFINISH", schedFinish, 11L);
							}
						}
					} else {
						// sync parent dates
						MboRemote parent = wo.getMboSet("PARENT").getMbo(0);
						if (parent != null ) {
							Date schedStart = null;
							Date schedFinish = null;
							MboSetRemote childrenSet = parent.getMboSet("CHILDREN");
							IterableMboSet itMboSet = new IterableMboSet(childrenSet);
							for (MboRemote child : itMboSet) {
								if (!child.isNull("SCHEDSTART") && (schedStart == null || child.getDate("SCHEDSTART").before(schedStart))) {
									schedStart = child.getDate("SCHEDSTART");
								}
								if (!child.isNull("SCHEDFINISH") && (schedFinish == null || child.getDate("SCHEDFINISH").after(schedFinish))) {
									schedFinish = child.getDate("SCHEDFINISH");
								}
							}
							parent.setValue("SCHEDSTART", schedStart, 11L);
							parent.setValue("SCHEDFINISH", schedFinish, 11L);
						}
					}
					woSet.save();
				} else {
					// A missing work order here also ends the method for the rest of the list.
					return;
				}
			}
			catch (SQLException e) {
				throw new MXApplicationException("scheduler", "failedtosaveinitactivities", e);	
			}
		}
		} finally {
			// Only per-statement commits are made; no rollback happens here, and the connection is
			// always released.
			if ((dbManager != null) && (connection != null)) dbManager.freeConnection(userInfo.getConnectionKey());
		}
	}

	/**
	 * Same as activityRecordCount, but it counts rows whose four schedule and target dates are all
	 * null. It also overwrites the stored clause with the null-date filter.
	 */
	public int activityNullRecordCount(HashMap<String, ArrayList<String>> queryMap) throws SchedulerException{
		int count = 0;
		long st = System.currentTimeMillis();
		MboRemote projectMbo = getProjectMbo();
		UserInfo userInfo = getUserInfo();
		DBManager dbManager = null;
		Connection connection = null;
		MXLogger sqlLogger = getSqlLogger();
		PreparedStatement stmt = null;
		try {

			userInfo = projectMbo.getUserInfo();

			dbManager = mxServer.getDBManager();
			connection = dbManager.getConnection(userInfo.getConnectionKey());

			String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select count(*) from wmassignment  where ");
			sqlBuilder.append(populateDataObjectsWhere(projectMbo, queryMap, true));
			SqlFormat sqlfmt = new SqlFormat(sqlBuilder.toString());

			stmt = connection.prepareStatement(sqlfmt.format());

			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(sqlBuilder.toString());
			}
			long startTime = System.currentTimeMillis();
			if (Log.isDebug()) {
				Log.debug("loadActivities: SQL: {}", new Object[]{sqlBuilder.toString()});
			}
			ResultSet resultSet = stmt.executeQuery();

			while (resultSet.next()) {
				count = resultSet.getInt(1);

			} 

			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sqlBuilder.toString());

			resultSet.close();
			stmt.close();stmt=null;
			connection.commit();

		} catch (Exception ex) {

			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (Exception e) {}

			throw new SchedulerException ("failedtopopulateactivities", ex);

		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) { }

			if (connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}


		long et = System.currentTimeMillis();
		Log.debug("** loadActivites() took {}ms", new Object[]{et - st});
		return count;
	}

	/**
	 * Sets schedstart on matching work orders whose four dates are all null. The new value comes
	 * from comparing the server's current date with the project's start date through
	 * DateUtility.getMaxDate. The update is committed, or rolled back on failure and rethrown as a
	 * SchedulerException.
	 */
	public int setWOScheduleStartDateForNullDates(HashMap<String, ArrayList<String>> queryMap) throws SchedulerException{
		int count = 0;
		long st = System.currentTimeMillis();
		MboRemote projectMbo = getProjectMbo();
		UserInfo userInfo = getUserInfo();
		DBManager dbManager = null;
		Connection connection = null;
		MXLogger sqlLogger = getSqlLogger();
		PreparedStatement stmt = null;
		try {

			userInfo = projectMbo.getUserInfo();

			dbManager = mxServer.getDBManager();
			connection = dbManager.getConnection(userInfo.getConnectionKey());

			String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
			Date projstartdate = getProjectMbo().getDate("STARTDATEACM");
			Date updatenullDate = DateUtility.getMaxDate(mxServer.getDate(), projstartdate);

			StringBuilder sqlBuilder = new StringBuilder();

			int dbType = mxServer.getDBPlatform();

			sqlBuilder.append("update workorder set ");
			if (dbType == DBManager.DBORACLE) {
				sqlBuilder.append(" schedstart = TO_DATE('");
				sqlBuilder.append(DateUtility.formatDate(updatenullDate));
				sqlBuilder.append("', 'yyyy-mm-dd hh24:mi:ss')  ");
			} else {
				sqlBuilder.append(" schedstart =");
				// On non-Oracle platforms the date goes in as a quoted literal; a null date
				// becomes an unquoted SQL null.
				sqlBuilder.append(formatAsSQLDate(updatenullDate));
			}
			sqlBuilder.append("  where ");
			sqlBuilder.append(populateDataObjectsWhere(projectMbo, queryMap, true));


			// Unlike the count methods, this text is prepared without passing through SqlFormat
			// first.
			stmt = connection.prepareStatement(sqlBuilder.toString());

			if (sqlLogger.isInfoEnabled()) {
				sqlLogger.info(sqlBuilder.toString());
			}
			long startTime = System.currentTimeMillis();

			if (Log.isDebug()) {
				Log.debug("setWOScheduleStartDateForNullDates: SQL: {}", new Object[]{sqlBuilder.toString()});
			}
			int rowsUpdated = stmt.executeUpdate();
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			if (sqlLogger.isInfoEnabled()) {
				Object [] params = {userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, Integer.valueOf(rowsUpdated)};
				SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate", params);
			}

			stmt.close();stmt=null;
			connection.commit();

		} catch (Exception ex) {

			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (Exception e) {}

			throw new SchedulerException ("failedtopopulateactivities", ex);

		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) { }

			if (connection != null) {
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}


		long et = System.currentTimeMillis();
		Log.debug("** loadActivites() took {}ms", new Object[]{et - st});
		return count;
	}

	/**
	 * Returns the bare word null for a null date; otherwise returns the formatted date text in
	 * single quotes.
	 */
	private String formatAsSQLDate(Date date) {
		if (date == null) {
			return "null";
		}

		return "'" + DateUtility.formatDate(date) + "'";
	}
}
