package com.ibm.tivoli.maximo.skd.max.service;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.util.DataManagerUtil;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDPropertyInfo;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SQLValidator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

public class ActivityMaxDataManager implements IMaxDataManager<Activity> {
   
    private MXServer mxServer = null;
    private int batchSize = 50;
    
    /**
     * Process changes from the UI to the activities
     * @param projectMbo
     * @param activityChanges
     * @throws RemoteException
     * @throws MXException
     */
    public void processChanges(MboRemote projectMbo, List<Activity> activityChanges) throws RemoteException, MXException {
    	
    	UserInfo userInfo = projectMbo.getUserInfo();
    	
    	// Obtain the commit batch size
    	String strbatchSize = MXServer.getMXServer().getProperty("skd.commit.batchsize", userInfo);
		if (strbatchSize != null && strbatchSize.trim().length() > 0) {
			batchSize = new Integer(strbatchSize);
		}
    	
    	Map<String, Activity> activitiesByKey = new HashMap<String, Activity>();
    	// Divide activities changed from UI into parent and children
    	Map<String, List<Activity>> parentActivitiesByKey = new HashMap<String, List<Activity>>();
    	for (Activity activity : activityChanges) {
    		String key = null;
    		boolean childActivity = false;
    		if (activity.getString("_PARENTID") != null) {
    			childActivity = true;
    			// Use parent id as key
    			key = activity.getString("_PARENTID");
    		}
    		if (activity.getLong("Count") > 0) {
    			if (!parentActivitiesByKey.containsKey(activity.getString("_idx"))) {
    				parentActivitiesByKey.put(activity.getString("_idx"), new ArrayList<Activity>());
    			}
    			if (key == null) {
    				key = activity.getString("_idx");
    			}
    		}
    		if (key != null) {
    			// Either this is a child activity or the parent of a group of children
	    		List<Activity> children = parentActivitiesByKey.get(key);
	    		if (children == null) {
	    			children = new ArrayList<Activity>();
	    		}
	    		if (childActivity) {
	    			children.add(activity);
	    		}
	    		parentActivitiesByKey.put(key, children);
    		}
    		activitiesByKey.put(activity.getString("_idx"), activity);
    	}
	    
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        MXLogger sqlLogger = scheduler.getSqlLogger();
	    int dbType = mxServer.getDBPlatform();
	    
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
	    
        StringBuilder objectIDs = new StringBuilder();
	    // Contains the main update query
	    StringBuilder query = new StringBuilder();
	    // Contains the update subselects that form part of main update query
	    StringBuilder subSelectQuery = new StringBuilder();
	    resetQueryBuffersForUpdate(query, subSelectQuery, objectIDs, dbType);
	    
	    int activityCount = 0;
	    
	    for (int i = 1; i <= activityChanges.size(); i++) {
	    	Activity activity = activityChanges.get(i - 1);
	    	activityCount++;
	    	String isModified = activity.getBoolean("_UNCOMMITTED") ? "1" : "0";
	    	objectIDs.append(activity.getObjectID());
	    	
	    	if (activityCount < batchSize && i < activityChanges.size()) {
	    		objectIDs.append(",");
	    	}
	    	
	    	if (activityCount == 1) {
	    		// For Oracle and DB2
	    		subSelectQuery.append( (dbType == 1 || dbType == 3) ? "select * from (select " : "select ");
	    	}
	    	else {
	    		subSelectQuery.append(" union select ");
	    	}
	    	
	    	subSelectQuery.append(activity.getObjectID()).append(" objectid, ");
	    	if (dbType == 1) {
	        	subSelectQuery.append("TO_DATE('").append(DateUtility.formatDate(activity.getStartTime())).append("', 'yyyy-mm-dd hh24:mi:ss') starttime, ");
	        	subSelectQuery.append("TO_DATE('").append(DateUtility.formatDate(activity.getEndTime())).append("', 'yyyy-mm-dd hh24:mi:ss') endtime, ");
	    	}
	    	else {
	        	subSelectQuery.append("'").append(DateUtility.formatDate(activity.getStartTime())).append("' starttime, '").append(DateUtility.formatDate(activity.getEndTime())).append("' endtime, ");
	    	}
	    	subSelectQuery.append(activity.getDuration()).append(" duration");
	    	subSelectQuery.append(", ").append(activity.getInt("PCPHYS")).append(" ").append("PCPHYS".toLowerCase());
	    	subSelectQuery.append(", ").append(activity.getInt("PCTASKCOMP")).append(" ").append("PCTASKCOMP".toLowerCase());
	    	subSelectQuery.append(", ").append(activity.getInt("PCACTHRS")).append(" ").append("PCACTHRS".toLowerCase());
	    	Date earlyStart = activity.getDate("EARLYSTART");
	    	Date earlyFinish = activity.getDate("EARLYFINISH");
	    	Date lateStart = activity.getDate("LATESTART");
	    	Date lateFinish = activity.getDate("LATEFINISH");
	    	boolean critical = activity.getBoolean("CRITICAL");
	    	if (dbType == 1) {
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(earlyStart)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("EARLYSTART".toLowerCase());
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(earlyFinish)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("EARLYFINISH".toLowerCase());
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(lateStart)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("LATESTART".toLowerCase());
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(lateFinish)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("LATEFINISH".toLowerCase());
	    	}
	    	else {
		    	subSelectQuery.append(", ").append(formatAsSQLDate(earlyStart)).append(" ").append("EARLYSTART".toLowerCase());
		    	subSelectQuery.append(", ").append(formatAsSQLDate(earlyFinish)).append(" ").append("EARLYFINISH".toLowerCase());
		    	subSelectQuery.append(", ").append(formatAsSQLDate(lateStart)).append(" ").append("LATESTART".toLowerCase());
		    	subSelectQuery.append(", ").append(formatAsSQLDate(lateFinish)).append(" ").append("LATEFINISH".toLowerCase());
	    	}
	    	subSelectQuery.append(", ").append(activity.getDouble("FLOATVAL")).append(" ").append("FLOATVAL".toLowerCase());
	    	subSelectQuery.append(", ").append(critical ? 1 : 0).append(" ").append("CRITICAL".toLowerCase());
	    	Date targstartdate = activity.getDate("TARGSTARTDATE");
	    	Date targcompdate = activity.getDate("TARGCOMPDATE");
	    	Date sneconstraint = activity.getDate("SNECONSTRAINT");
	    	Date fnlconstraint = activity.getDate("FNLCONSTRAINT");
	    	boolean interruptible = activity.getBoolean("INTERRUPTIBLE");
	    	String intshift = activity.getString("INTSHIFT");
	    	if (intshift == null) {
	    		intshift = "";
	    	}
	    	subSelectQuery.append(", ").append(activity.getInt("WOPRIORITY")).append(" ").append("wopriority");
	    	subSelectQuery.append(", '").append(intshift.replaceAll("'", "''")).append("' ").append("intshift");
	    	subSelectQuery.append(", ").append(interruptible ? 1 : 0).append(" ").append("interruptible");
	    	if (dbType == 1) {
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(targstartdate)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("targstartdate");
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(targcompdate)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("targcompdate");
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(sneconstraint)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("sneconstraint");
		    	subSelectQuery.append(", TO_DATE(").append(formatAsSQLDate(fnlconstraint)).append(", 'yyyy-mm-dd hh24:mi:ss') ").append("fnlconstraint");
	    	}
	    	else {
	    		subSelectQuery.append(", ").append(formatAsSQLDate(targstartdate)).append(" ").append("targstartdate");
		    	subSelectQuery.append(", ").append(formatAsSQLDate(targcompdate)).append(" ").append("targcompdate");
		    	subSelectQuery.append(", ").append(formatAsSQLDate(sneconstraint)).append(" ").append("sneconstraint");
		    	subSelectQuery.append(", ").append(formatAsSQLDate(fnlconstraint)).append(" ").append("fnlconstraint");
	    	}
	    	boolean milestone = activity.getBoolean("MILESTONE");
	    	String supervisor = activity.getString("SUPERVISOR");
	    	if (supervisor == null) {
	    		supervisor = "";
	    	}
	    	subSelectQuery.append(", ").append("'" + activity.getName().replaceAll("'", "''") + "'").append(" ").append("name");
	    	subSelectQuery.append(", ").append(milestone ? 1 : 0).append(" ").append("milestone");
	    	subSelectQuery.append(", '").append(supervisor.replaceAll("'", "''")).append("' ").append("supervisor");

	    	if (dbType == 1) {
	    		subSelectQuery.append(", " + isModified + " modified from dual");
	    	} 
	    	else if (dbType == 3) {
	    		subSelectQuery.append(", " + isModified + " modified from sysibm.sysdummy1");
	    	}
	    	else if (dbType == 2) {
	    		subSelectQuery.append(", " + isModified + " modified");
	    	}
	    	
	    	// Save activities in batches
	    	if (i % batchSize == 0 || i == activityChanges.size()) {
		    	try {
		    		subSelectQuery.append(") updact ");
		    		if (dbType == 2) {
		    			subSelectQuery.append("on skdactivity.objectid = updact.objectid where skdprojectid = ").append(projectId);
		    		}
		    		else {
			    		subSelectQuery.append("where updact.objectid = ").
				    		append("skdactivity.objectid and ").
				    		append("skdprojectid = ").
				    		append(projectId);
			    		subSelectQuery.append(") where skdprojectid = ").append(projectId).
							append(" and objectid in (").append(objectIDs).append(")");
		    		}
		    	
		    		query.append(subSelectQuery.toString());
		    	
		    		// For SQL Server the whole statement is converted to lowercase
					String sql = (dbType == 2) ? query.toString().toLowerCase() : query.toString();
					long startTime = System.currentTimeMillis();
					if (Log.isDebug()) {
						Log.debug("bulk save activity : SQL: {}", new Object[] { sql });
					}
					PreparedStatement stmt = connection.prepareStatement(sql);
					int rowsUpdated = stmt.executeUpdate();
					
			        long endTime = System.currentTimeMillis();
		            long timeTaken = endTime - startTime;
		            if (sqlLogger.isInfoEnabled()) {
		            	Object[] params = { userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, rowsUpdated };
		            	SKDAppService.logDebugStatementForInfo(sqlLogger, "actupdate", params);
		            }
			        Log.debug("UPDATE: {}", new Object[] { query });
					SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, query.toString());
					
					stmt.close();
					stmt = null;
					
			        connection.commit();
			        
			        activityCount = 0;
					resetQueryBuffersForUpdate(query, subSelectQuery, objectIDs, dbType);
	
		    	} catch (SQLException e) {
		    		throw new MXApplicationException("scheduler", "failedtosaveinitactivities", e);
		    	}
	    	}
	    }
	    
	    // Collect the work orders of parents without changed children and their start time difference
	    Double timeDiff = null;
	    StringBuilder workOrderNumbers = new StringBuilder();
	    for (String parentKey : parentActivitiesByKey.keySet()) {
    		List<Activity> children =  parentActivitiesByKey.get(parentKey);
    		if (children == null || children.isEmpty()) {
    			Activity parentActivity = activitiesByKey.get(parentKey);
    			if (parentActivity.getLong("Count") > 0 ) { 
	    			workOrderNumbers.append("'" + String.valueOf(parentActivity.get("_WONUM")).replaceAll("'", "''") + "'");
	    			workOrderNumbers.append(",");
    				timeDiff = (Double) parentActivity.remove("_STARTTIME_DIFF");
    			}
    		}
    	}
    	
    	if (workOrderNumbers.length() > 0 && timeDiff != null) {
    		// This change is reflected into the children
    		workOrderNumbers = workOrderNumbers.deleteCharAt(workOrderNumbers.length() - 1);
    		updateChildrenActivities(projectId, workOrderNumbers.toString(), timeDiff.intValue(), dbType, connection, sqlLogger, userInfo);
    	}
	    
		if (dbManager != null) {
			if (connection != null) {        	    			
				dbManager.freeConnection(userInfo.getConnectionKey());
			}
		}    	
	    
    }
    
    /**
     * Commit activities that have been changed
     * @param projectMbo
     * @param activitySet
     * @param selectedIDs
     * @throws RemoteException
     * @throws MXException
     */
    public void commitChanges(MboRemote projectMbo, MboSetRemote activitySet, String selectedIDs) throws RemoteException, MXException {
    	
    	int activityCount = activitySet.count();
    	if (activityCount == 0) {
    		return;
    	}
   	
    	UserInfo userInfo = projectMbo.getUserInfo();
    	
    	// Obtain the commit batch size
    	String strbatchSize = MXServer.getMXServer().getProperty("skd.commit.batchsize", userInfo);
		if (strbatchSize != null && strbatchSize.trim().length() > 0) {
			batchSize = new Integer(strbatchSize);
		}
    	
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        MXLogger sqlLogger = scheduler.getSqlLogger();
	    int dbType = mxServer.getDBPlatform();
	    
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();

        StringBuilder objectIDs = new StringBuilder();
	    
		if (selectedIDs == null || selectedIDs.length() == 0) {
	    	executeCommitQuery(projectId, userInfo, objectIDs, connection, dbType, sqlLogger);
		}
		else {
			objectIDs.append(selectedIDs);
			executeCommitQuery(projectId, userInfo, objectIDs, connection, dbType, sqlLogger);
		}
		
		try {
			Statement stmt = connection.createStatement();
		    String updateModifiedFlagSQL = "update skdactivity set modified = 0 where modified = 1 and skdprojectid=:1";
	    	SqlFormat sqlfmt = new SqlFormat(updateModifiedFlagSQL);
	    	sqlfmt.setLong(1, projectMbo.getUniqueIDValue());
			long startTime = System.currentTimeMillis();
		    int rowsUpdated = stmt.executeUpdate(sqlfmt.format());
			
			long endTime = System.currentTimeMillis();
			long timeTaken = endTime - startTime;
            if (sqlLogger.isInfoEnabled()) {
            	Object[] params = { userInfo.getLoginUserName(), ConnUtil.getSPID(connection), projectId, timeTaken, rowsUpdated };
            	SKDAppService.logDebugStatementForInfo(sqlLogger, "actcommit", params);
            }
			SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, updateModifiedFlagSQL);
			
			stmt.close();
			stmt = null;
			
	        connection.commit();
		} catch (SQLException e) {
        	e.printStackTrace();
        	throw new MXApplicationException("scheduler", "failedtosaveactivities", e);
		}
		
		finally {
			if (dbManager != null) {
				if (connection != null) {        	    			
					dbManager.freeConnection(userInfo.getConnectionKey());
				}
			}
		}
    }
    
    /**
     * Return the page count of activities for the specified data specification
     * @param schedule
     * @param dataSpec
     * @param parentOnly
     * @return
     * @throws RemoteException
     * @throws MXException
     */
	public int getPageCount(Schedule schedule, DataSpec dataSpec, boolean parentOnly) throws RemoteException, MXException {
		int rowCount = getRowCount(schedule, dataSpec, parentOnly);
		return (rowCount + dataSpec.getPageSize() - 1) / dataSpec.getPageSize();
	}

    /**
     * Return the total count of activities for the specified data specification
     * @param schedule
     * @param dataSpec
     * @param parentOnly
     * @return
     * @throws RemoteException
     * @throws MXException
     */
	public int getRowCount(Schedule schedule, DataSpec dataSpec, boolean parentOnly) throws RemoteException, MXException {
    	
		Integer count = -1;
		
    	MboRemote projectMbo = schedule.getProjectMbo();
    	UserInfo userInfo = projectMbo.getUserInfo();
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		MboSetInfo mboSetInfo = mxServer.getMaximoDD().getMboSetInfo( dataSpec.getObjectName() );
        MXLogger sqlLogger = scheduler.getSqlLogger();
	    int dbType = mxServer.getDBPlatform();
        String projectId = new Long(projectMbo.getUniqueIDValue()).toString();	
	    String objectIdColumnName = "." + mboSetInfo.getUniqueIDName();
	    String skdActivityTableAlias = "A";
	    String objectTableAlias = "OBJ";
        HashMap<String, SKDPropertyInfo> propertyInfoMap = scheduler.getSKDDD().getPropertyInfoMap("SKDACTIVITY", dataSpec.getObjectName());
        
        SQLValidator.validateColumns(skdActivityTableAlias);
        SQLValidator.validateColumns(dataSpec.getObjectName());
        SQLValidator.validateColumns(objectTableAlias);
        SQLValidator.validateColumns(objectIdColumnName);
		SQLValidator.validateParam(projectId);
		
        StringBuffer queryCountActivities = new StringBuffer();
		queryCountActivities.append("SELECT COUNT(*) FROM ").
			append("SKDACTIVITY").append(" ").append(skdActivityTableAlias).append(", ").
			append(dataSpec.getObjectName()).append(" ").append(objectTableAlias).
			append(" WHERE ").
			append(objectTableAlias).append(objectIdColumnName).append(" = ").append(skdActivityTableAlias).append(".OBJECTID").append(" AND ").
			append("(").append(skdActivityTableAlias).append(".DELETED IS NULL OR ").append(skdActivityTableAlias).append(".DELETED").
			append(" <> 1) AND ").
			append(skdActivityTableAlias).append(".").append("SKDPROJECTID").append(" = ").
			append(projectId);
		
		if (dataSpec.getFilters().isEmpty()) {
			if (parentOnly) {
				queryCountActivities.append(" AND ").
					append(skdActivityTableAlias).append(".").append("PARENTID").append(" IS NULL");
			}
			else {
				queryCountActivities.append(" AND ").
					append(skdActivityTableAlias).append(".").append("PARENTID").append(" IS NOT NULL");
			}
		}
		
		String filters = addFilter(scheduler.getSKDDD(), dataSpec, skdActivityTableAlias, objectTableAlias);
	    SQLValidator.validateFilters(filters);
        queryCountActivities.append(filters);
        
		try {
			String sql = (dbType == 2) ? queryCountActivities.toString().toLowerCase() : queryCountActivities.toString();
			PreparedStatement stmt = connection.prepareStatement(sql);
            int parameterIndex = 1;
            for (Filter filter: dataSpec.getFilters()) {
            	if (filter.getOperation().equals(Filter.Operation.IsNull)) {
            		continue;
            	}
            	MboValueInfo mvi = null;
            	SKDPropertyInfo propInfo = propertyInfoMap.get(filter.getColumn().toUpperCase());
            	if (propInfo == null) {
            		MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo( "SKDACTIVITY" );
            		mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase() );
            	}
            	else {
            	    mvi = mboSetInfo.getAttribute( propInfo.getAttrName() );
            	}
            	if (mvi == null) {
            		// Fall back to the SKDACTIVITY attribute
            		MboSetInfo activityMboSetInfo = mxServer.getMaximoDD().getMboSetInfo( "SKDACTIVITY" );
            		mvi = activityMboSetInfo.getAttribute(filter.getColumn().toUpperCase() );
            	}
                DataManagerUtil.setParameterValue(parameterIndex, mvi.getTypeAsInt(), filter.toSQLValue(), stmt);
                parameterIndex++;
            }
            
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
		    SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, queryCountActivities.toString());

			resultSet.close();
            stmt.close();
            stmt = null;
            
            connection.commit();
		} catch (SQLException e) {
			throw new MXApplicationException("scheduler", "failedtopopulateactivities", e);
		}
		
		finally {
			if (dbManager != null) {
				if (connection != null) {        	    			
					dbManager.freeConnection(userInfo.getConnectionKey());
				}
			}
		}
		
		return count;
 	}
	
}
