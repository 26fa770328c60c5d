package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Sort;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDDD;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SQLValidator;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;
import psdi.util.logging.MXLogger;

/**
 * Manages activity data for the scheduler: builds and runs the SQL statements
 * that update work orders and scheduler activities, builds restriction and
 * filter clauses, and formats dates for SQL.
 */
public class ActivityMaxDataManager implements IMaxDataManager<Activity> {

	private MXServer mxServer;
	
	public static HashMap<String, String> woClassMap = new HashMap<String, String>();
	
	/**
	 * update workorder
	 * 
	 * @param projectId
	 * @param userInfo
	 * @param objectIDs
	 * @param connection
	 * @param dbType
	 * @param sqlLogger
	 * @throws MXApplicationException
	 */
	protected void executeCommitQuery(String projectId, UserInfo userInfo,
			StringBuilder objectIDs, Connection connection, int dbType,
			MXLogger sqlLogger) throws MXApplicationException {
		StringBuilder queryBufUpdate = new StringBuilder();
		if (dbType == 2) {
			// update workorder
			queryBufUpdate.append("update workorder set schedstart = ");
			queryBufUpdate.append("skdactivity.starttime, schedfinish = ");
			queryBufUpdate.append("skdactivity.endtime, estdur = ");
			queryBufUpdate.append("skdactivity.duration, ");
			queryBufUpdate.append("pcphys = skdactivity.pcphys, ");
			queryBufUpdate.append("pctaskcomp = skdactivity.pctaskcomp, ");
			queryBufUpdate.append("pcacthrs = skdactivity.pcacthrs, ");

			queryBufUpdate.append("sneconstraint = skdactivity.sneconstraint, ");
			queryBufUpdate.append("fnlconstraint = skdactivity.fnlconstraint, ");

			queryBufUpdate
					.append("targstartdate = skdactivity.targstartdate, ");
			queryBufUpdate.append("targcompdate = skdactivity.targcompdate, ");
			queryBufUpdate.append("wopriority = skdactivity.wopriority, ");
			queryBufUpdate
					.append("interruptible = skdactivity.interruptible, ");
			queryBufUpdate.append("intshift = skdactivity.intshift, ");
			queryBufUpdate.append("supervisor = skdactivity.supervisor, ");
			queryBufUpdate.append("milestone = skdactivity.milestone, ");
			queryBufUpdate.append("description = skdactivity.name ");

			queryBufUpdate.append("from workorder inner join ");
			queryBufUpdate.append("skdactivity on skdactivity.objectid = ");
			queryBufUpdate.append("workorder.workorderid  ");
			queryBufUpdate.append("where skdprojectid = ");
			queryBufUpdate.append(projectId);
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append(" and objectid in (");
				queryBufUpdate.append(objectIDs);
				queryBufUpdate.append(")");
				queryBufUpdate.append(" and workorderid in (");
				queryBufUpdate.append(objectIDs);
				queryBufUpdate.append(")");
			} else {
				queryBufUpdate.append("  and skdactivity.modified=1 ");
			}
			queryBufUpdate
					.append(" and workorder.status not in ('CLOSE', 'CAN', 'COMP')");
		}

		else {
			queryBufUpdate.append("update workorder ");
			queryBufUpdate
					.append("set (schedstart, schedfinish, estdur, pcphys, pctaskcomp, pcacthrs, sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,description,milestone,supervisor) ");
			queryBufUpdate
					.append("= (select starttime, endtime, duration, pcphys, pctaskcomp, pcacthrs,sneconstraint,fnlconstraint,targstartdate,targcompdate,wopriority,interruptible,intshift,name,milestone,supervisor from ");
			queryBufUpdate
					.append("skdactivity where workorder.workorderid = skdactivity.objectid ");
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append("and objectid in (");
				queryBufUpdate.append(objectIDs);
				queryBufUpdate.append(") ");
			}
			queryBufUpdate.append(" and skdprojectid = ");
			queryBufUpdate.append(projectId);
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append(") ");
			} else {
				queryBufUpdate.append("  and skdactivity.modified=1) ");
			}
			queryBufUpdate.append(" where ");
			queryBufUpdate.append("workorderid in (");
			if (objectIDs != null && objectIDs.length() > 0) {
				queryBufUpdate.append(objectIDs);
			} else {
				queryBufUpdate
						.append(" select objectid from  skdactivity where skdprojectid = ");
				queryBufUpdate.append(projectId);
				queryBufUpdate.append("  and modified=1 ");
			}
			queryBufUpdate
					.append(") and status not in ('CLOSE', 'CAN', 'COMP')");
		}

		try {
			Statement stmt = connection.createStatement();
			long startTime = System.currentTimeMillis();
			String sql = ((dbType == 2) ? queryBufUpdate.toString()
					.toLowerCase() : queryBufUpdate.toString());
			if (Log.isDebug()) {
				Log.debug("update  : SQL: {}", new Object[] { sql });
			}
			int rowsUpdated = stmt.executeUpdate(sql);
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			if (sqlLogger.isInfoEnabled()) {
				Object[] params = { userInfo.getLoginUserName(),
						ConnUtil.getSPID(connection), projectId, timeTaken,
						rowsUpdated };
				SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate",
						params);
			}

			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
					connection, projectId, timeTaken,
					queryBufUpdate.toString());

			stmt.close();
			stmt = null;
			connection.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MXApplicationException("scheduler",
					"failedtosaveactivities", e);
		}
	}

	protected String getCompleteQueryWhere(MboRemote projectMbo,
			UserInfo userInfo, String objectName,
			Map<String, ArrayList<String>> queryMap) throws MXException,
			RemoteException {
		// inital variables
		MXServer mxServer = MXServer.getMXServer();
		MboSetRemote msr = mxServer.getMboSet(objectName, userInfo);
		String defaultCompleteWhere = msr.getCompleteWhere();
		String defaultRestrictionWhere = getDefaultRestriction(projectMbo,
				objectName);
		String allWosAccessWhere = "";
		defaultCompleteWhere = defaultCompleteWhere.trim();
		defaultRestrictionWhere = defaultRestrictionWhere.trim();
		// consider complete where;
		if (defaultCompleteWhere.length() > 0) {
			allWosAccessWhere = defaultCompleteWhere;
			if (defaultRestrictionWhere.length() > 0) {
				allWosAccessWhere = "(" + allWosAccessWhere + ") and ("
						+ defaultRestrictionWhere + ")";
			}
		} else {
			allWosAccessWhere = defaultRestrictionWhere;
		}

		StringBuffer tmpAccessBuf = new StringBuffer();
		StringBuffer tmpQueryBuf = new StringBuffer();
		// get the queries for the wanted object
		ArrayList<String> queries = queryMap.get(objectName);
		int queriesListSize = 0;
		if (queries != null) {
			queriesListSize = queries.size();
		}
		if (allWosAccessWhere.trim().length() > 0) {
			tmpAccessBuf.append("(");
			tmpAccessBuf.append(allWosAccessWhere);
			tmpAccessBuf.append(") ");
		}

		if ((tmpAccessBuf.length() == 0) && (queriesListSize == 0)) {
			// no restriction from access
			// no restriction from query
			// set where clause to 1=2
			tmpAccessBuf.append(" (1=2) ");
		} else {
			// create restriction from the search queries
			for (int i = 0; i < queriesListSize; i++) {
				if (i > 0) {
					tmpQueryBuf.append(" or ");
				}
				tmpQueryBuf.append("(");
				tmpQueryBuf.append(queries.get(i));
				tmpQueryBuf.append(")");
			}
			if (tmpQueryBuf.length() == 0) {
				// no search queries: select nothing
				if (tmpAccessBuf.length() > 0) {
					tmpAccessBuf.append(" and (1=2) ");
				} else {
					tmpAccessBuf.append(" (1=2) ");
				}
			} else {
				tmpAccessBuf.append(" and ( ");
				tmpAccessBuf.append(tmpQueryBuf.toString());
				tmpAccessBuf.append(" ) ");
			}
		}

		// at this point the tmpAccessBuf contains something like:
		// ((task1=2) or (field like '50%')) and ((3050 = 3050))
		tmpAccessBuf = new StringBuffer(new SqlFormat(tmpAccessBuf.toString())
				.format(msr.getMboSetInfo(), msr));

		return tmpAccessBuf.toString();
	}

	// builds the default where clause from the work order class, status and
	// the project's date range restrictions
	protected String getDefaultRestriction(MboRemote projectMbo,
			String objectName) throws SchedulerException {

		// build the restriction expression

		StringBuffer buf = new StringBuffer();
		String statusRestriction = getDefaultStatusRestriction();

		// woclass restriction:

		String woClassRestriction = getWOClassRestriction(objectName);

		buf.append("(");
		buf.append(woClassRestriction);
		buf.append(" and ");
		buf.append(statusRestriction);
		try {
			boolean daterestrict = projectMbo.getBoolean("DATERESTRICT");
			// restriction on schedstart, schedfinish, targstartdate and
			// targcompdate from the project's date range
			String startEndDateRestriction = getStartEndDateRestriction(projectMbo);
			if (startEndDateRestriction != null && daterestrict) {
				buf.append(" and ");
				buf.append(startEndDateRestriction);
			}
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
		buf.append(")");
		return buf.toString();
	}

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
	 * Builds the restriction on WOCLASS from the internal class values kept in
	 * woClassMap for the given object; WORKORDER also includes the WOACTIVITY
	 * classes.
	 */
	protected String getWOClassRestriction(String objectName)
			throws SchedulerException {

		StringBuffer restrictionBuf = new StringBuffer();
		try {

			Translate translate = MXServer.getMXServer().getMaximoDD()
					.getTranslator();

			String woClassInternal = woClassMap.get(objectName);
			String woClassList = translate.toExternalList("WOCLASS",
					woClassInternal);
			if (objectName != null && objectName.equals("WORKORDER")) {
				String actClassInternal = woClassMap.get("WOACTIVITY");
				String actClassList = translate.toExternalList("WOCLASS",
						actClassInternal);
				woClassList = woClassList + ',' + actClassList;
			}
			restrictionBuf.append("(");
			restrictionBuf.append("woclass in (");
			restrictionBuf.append(woClassList);
			restrictionBuf.append(")");
			restrictionBuf.append(")");
			return restrictionBuf.toString();
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
	}

	/**
	 * Builds the restriction on the scheduled and target dates from the
	 * project's STARTDATEACM and ENDDATEACM; returns null when either date is
	 * missing.
	 * 
	 * @throws SchedulerException
	 */
	protected String getStartEndDateRestriction(MboRemote projectMbo)
			throws SchedulerException {

		String startEndQuery = null;
		try {

			Date startdate = projectMbo.getDate("STARTDATEACM");
			Date enddate = projectMbo.getDate("ENDDATEACM");

			if ((startdate != null) && (enddate != null)) {

				// schedstart>=4/1/2006 AND schedstart <4/2/2006) OR
				// (schedfinsh>4/1/2006 AND schedfinsh<=4/2/2006)

				String schedStartFinishNotnullSql = "( (schedstart>= :1 and schedstart<:2 )  or (schedfinish> :1 and schedfinish<=:2 ))";

				String targStartCompNotnullSql = "( (targstartdate>= :1 and targstartdate<:2 )  or (targcompdate> :1 and targcompdate<=:2 ))";

				String startEndSql = "( " + schedStartFinishNotnullSql + "or"
						+ targStartCompNotnullSql + ")";

				SqlFormat sqf = new SqlFormat(startEndSql);
				sqf.setDate(1, startdate);
				sqf.setDate(2, enddate);

				startEndQuery = sqf.format();

			}

			return startEndQuery;
		} catch (Exception ex) {
			throw new SchedulerException("failedtogetdefaultrestriction", ex);
		}
	}

	protected void updateChildrenActivities(String projectId,
			String workOrderNumbers, Integer timeDiff, int dbType,
			Connection connection, MXLogger sqlLogger, UserInfo userInfo)
			throws MXException {
		StringBuilder query = new StringBuilder();
		query.append("update skdactivity set ");
		if (dbType == 2) {
			query.append("starttime = updact.starttime, endtime = updact.endtime, modified = 1 ");
			query.append("from skdactivity inner join ");
		} else {
			query.append("(objectid, starttime, endtime, modified) = ");
		}
		if (dbType == 3 || dbType == 1) {
			query.append("(select * from (select ");
		} else {
			query.append("(select ");
		}
		if (dbType == 2) {
			query.append("objectid, ");
			query.append("dateadd(MINUTE, " + timeDiff + ", starttime) starttime, ");
			query.append("dateadd(MINUTE, " + timeDiff + ", endtime) endtime");
		}
		if (dbType == 3) {
			query.append("objectid, starttime + " + timeDiff
					+ " minutes, endtime + " + timeDiff + " minutes");
		} else if (dbType == 1) {
			query.append("objectid, starttime + " + timeDiff
					+ "/1440, endtime + " + timeDiff + "/1440");
		}
		if (dbType == 3 || dbType == 1) {
			query.append(", 1 modified");
		}
		query.append(" from skdactivity, workorder ");
		query.append("where skdactivity.objectid = workorder.workorderid and skdactivity.skdprojectid = ");
		query.append(projectId);
		query.append(" and wonum in (select wonum from woancestor where hierarchylevels > 0 and ancestor in (");
		query.append(workOrderNumbers);
		query.append("))) updact ");
		if (dbType == 2) {
			query.append("on skdactivity.objectid = updact.objectid where ");
		} else {
			query.append("where updact.objectid = skdactivity.objectid and ");
		}
		query.append("skdactivity.skdprojectid = ");
		query.append(projectId);
		if (dbType == 3 || dbType == 1) {
			query.append(") where skdprojectid = ");
			query.append(projectId);
			query.append(" and objectid in (select workorderid from workorder, woancestor where workorder.orgid = woancestor.orgid ");
			query.append("and workorder.wonum = woancestor.wonum and hierarchylevels > 0 and ancestor in (");
			query.append(workOrderNumbers);
			query.append("))");
		}

		try {
			String sql = ((dbType == 2) ? query.toString().toLowerCase()
					: query.toString());
			long startTime = System.currentTimeMillis();
			if (Log.isDebug()) {
				Log.debug("update children activities : SQL: {}",
						new Object[] { sql });
			}

			SQLValidator.validateFilters(sql);
			PreparedStatement stmt = connection.prepareStatement(sql);
			int rowsUpdated = stmt.executeUpdate();
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
			if (sqlLogger.isInfoEnabled()) {
				Object[] params = { userInfo.getLoginUserName(),
						ConnUtil.getSPID(connection), projectId, timeTaken,
						rowsUpdated };
				SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate",
						params);
			}

			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo,
					connection, projectId, timeTaken, query.toString());

			stmt.close();
			stmt = null;
			connection.commit();
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler",
					"failedtosaveactivities", e);
		}
	}

	private String[] getDatabaseColumnName(
			HashMap<String, SKDPropertyInfo> propertyInfoMap,
			String objectName, String fieldName, String schedulerTableAlias,
			String objectTableAlias) {

		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo(
				objectName);
		MboValueInfo mboValueInfo = null;
		SKDPropertyInfo propInfo = propertyInfoMap.get(fieldName);

		if (propInfo != null
				&& !StringUtility.isEmpty(propInfo.getAttrName())
				&& !propInfo.getAttrName().contains(".")) {
			mboValueInfo = mboSetInfo.getAttribute(propInfo.getAttrName());
		}

		String[] columnName = null;
		if (mboValueInfo != null) {
			columnName = new String[2];
			columnName[0] = objectTableAlias;
			columnName[1] = mboValueInfo.getEntityColumnName();
		}
		if (schedulerTableAlias != null && columnName == null) {
			mboSetInfo = mxServer.getMaximoDD().getMboSetInfo("SKDACTIVITY");
			mboValueInfo = mboSetInfo.getAttribute(fieldName.toUpperCase());
			if (mboValueInfo != null) {
				if (mboValueInfo.isPersistent()) {
					columnName = new String[2];
					columnName[0] = schedulerTableAlias;
					columnName[1] = mboValueInfo.getEntityColumnName();
				}
			}
		}

		return columnName;
	}

	private Map<String, String> getDatabaseColumnNames(
			HashMap<String, SKDPropertyInfo> propertyInfoMap,
			String objectName, List<String> fieldNames) {

		Map<String, String> columnNames = new HashMap<String, String>(
				fieldNames.size());
		String[] columnName = null;
		for (String fieldName : fieldNames) {
			columnName = this.getDatabaseColumnName(propertyInfoMap, objectName,
					fieldName, null, null);

			if (columnName != null && columnName[1] != null) {
				columnNames.put(fieldName, columnName[1]);
			}
		}

		return columnNames;
	}

	private String addFilter(SKDDD skdDD, DataSpec dataSpec,
			String schedulerTableAlias, String objectTableAlias) {

		HashMap<String, SKDPropertyInfo> propertyInfoMap = skdDD
				.getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
		StringBuilder filterSql = new StringBuilder();
		String[] columnName = null;
		for (Filter filter : dataSpec.getFilters()) {
			columnName = this.getDatabaseColumnName(propertyInfoMap,
					dataSpec.getObjectName(), filter.getColumn(),
					schedulerTableAlias, objectTableAlias);
			if (columnName != null && columnName[1] != null) {

				filterSql.append(" AND ");
				if (filter.getOperation() == Filter.Operation.BeginsWith
						|| filter.getOperation() == Filter.Operation.DoesNotBeginWith 
						|| filter.getOperation() == Filter.Operation.EndsWith
						|| filter.getOperation() == Filter.Operation.DoesNotEndWith 
						|| filter.getOperation() == Filter.Operation.Contains
						|| filter.getOperation() == Filter.Operation.DoesNotContain){
					filterSql.append("lower(" + columnName[0] + '.'
						+ columnName[1] + ")");
				}
				else {
					filterSql.append( columnName[0] + '.'
							+ columnName[1]);
				}
				filterSql.append(filter.toSQLOperand());
				if (!filter.getOperation().equals(Filter.Operation.IsNull)) {
					filterSql.append("?");
				}
			}
		}
		return filterSql.toString();
	}

	private void resetQueryBuffersForUpdate(StringBuilder query,
			StringBuilder subSelectQuery, StringBuilder objectIDs,
			int dbType) {
		
		query.delete(0, query.length());
		subSelectQuery.delete(0, subSelectQuery.length());
		objectIDs.delete(0, objectIDs.length());

		// Set query
		query.append("update skdactivity set ");
		if (dbType == 2) {
			query.append("starttime = updact.starttime, endtime = updact.endtime, duration = updact.duration, pcphys = updact.pcphys, ");
			query.append("pctaskcomp = updact.pctaskcomp, pcacthrs = updact.pcacthrs, earlystart = updact.earlystart, ");
			query.append("earlyfinish = updact.earlyfinish, latestart = updact.latestart, latefinish = updact.latefinish, ");
			query.append("floatval = updact.floatval, critical = updact.critical, wopriority= updact.wopriority,intshift= updact.intshift,interruptible= updact.interruptible,");
			query.append("targstartdate= updact.targstartdate,targcompdate= updact.targcompdate,");
			query.append("sneconstraint= updact.sneconstraint,fnlconstraint= updact.fnlconstraint,");
			query.append("name = updact.name,milestone= updact.milestone,supervisor= updact.supervisor,");
			query.append("modified = updact.modified ");
			query.append("from skdactivity inner join (");
		} else {
			query.append("(objectid, starttime, endtime, duration, pcphys, pctaskcomp, pcacthrs, earlystart, ");
			query.append("earlyfinish, latestart, latefinish, floatval, critical, wopriority,intshift,interruptible,targstartdate,targcompdate,sneconstraint,fnlconstraint, ");
			query.append("name, milestone,supervisor, ");
			query.append("modified) = (");
		}
	}

	private void addSortingConditions(StringBuilder query, DataSpec dataSpec,
			HashMap<String, SKDPropertyInfo> propertyInfoMap,
			String skdActivityTableAlias, String objectTableAlias)
			throws MXException {

		int sortIndex;
		query.append(" ORDER BY ");

		sortIndex = dataSpec.getSorts().size();
		String[] columnName = null;
		for (Sort sort : dataSpec.getSorts()) {
			--sortIndex;
			columnName = this.getDatabaseColumnName(propertyInfoMap,
					dataSpec.getObjectName(), sort.getColumn(),
					skdActivityTableAlias, objectTableAlias);
			if (columnName != null && columnName[1] != null) {
				SQLValidator.validateColumns(columnName[1]);
				SQLValidator.validateColumns(sort.getOrder().getValue());
				query.append(columnName[1]);
				query.append(" ");
				query.append(sort.getOrder().getValue());
				if (sortIndex > 0) {
					query.append(", ");
				}
			}
		}

	}

	private String formatAsSQLDate(Date date) {
		if (date == null) {
			return "null";
		} else {
			return "'" + DateUtility.formatDate(date) + "'";
		}
	}
}
