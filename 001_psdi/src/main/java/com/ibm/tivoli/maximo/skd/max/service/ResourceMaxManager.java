/*
 * Reads a scheduling project's labor, crew, tool and zone data from the database and returns it as
 * scheduler model objects. Each public method borrows a connection keyed by the caller's UserInfo,
 * builds SQL with SqlFormat and sometimes JDBC "?" placeholders, maps each row into a Resource,
 * Reservation or map entry, commits, and frees the connection in a finally block. Several queries
 * first select the project's non-deleted WORKORDER activities from SKDACTIVITY and use that set as
 * a filter. The three DB-platform branches in the hours queries express the same shift-window test
 * for DB2, Oracle and SQL Server.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Reservation;
import com.ibm.tivoli.maximo.skd.max.model.ReservationBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Resource;
import com.ibm.tivoli.maximo.skd.max.model.ResourceBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;

import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Loads resources, reservations and availability of a scheduling project
 * from the Maximo database.
 */
public class ResourceMaxManager implements IResourceManager {
	
	/**
	 * Server handle passed to the constructor; it supplies the DB manager, the server date for
	 * reservations and the platform code that picks the SQL dialect.
	 */
	private MXServer mxServer;
	/**
	 * Scheduler service looked up by name from the static server registry, not from the injected
	 * mxServer; its only use here is to supply sqlLogger.
	 */
	private SKDAppService scheduler;
	/**
	 * When info is enabled, each method writes its final SQL text here before running it, and also
	 * passes it with the timing to logDebugStatementForTime.
	 */
	private MXLogger sqlLogger;
	
	/**
	 * A failed lookup only prints its stack trace and leaves scheduler null, so the getSqlLogger
	 * call that follows then throws NullPointerException.
	 */
	public ResourceMaxManager(MXServer mxServer) {
		this.mxServer = mxServer;
		try {
			scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}
		sqlLogger = scheduler.getSqlLogger();
	}
	
	

	/**
	 * Builds one UNION query with one branch per requested object type, each restricted to
	 * resources used by the project's work orders whose activity start or end falls in the range.
	 * Every row becomes a Resource through ResourceBuilder and is flagged time-based when
	 * bucketBased is false.
	 */
	public Collection<IMXResource> getResources(Schedule schedule, Range<Date> range, List<String> objectNames, boolean bucketBased) throws RemoteException, MXException {
	    Log.debug("getResources(): Range: {}", range);

	    JSONArray result = new JSONArray();

	    // get schedule object
	    MboRemote projectMbo = schedule.getProjectMbo();
	    UserInfo userInfo = projectMbo.getUserInfo();
	    DBManager dbManager = mxServer.getDBManager();
	    Connection connection = dbManager.getConnection(userInfo.getConnectionKey());

	    // The project's unique id is bound as an ALN string, so it is turned into text first.
	    String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
	    
	    // get related work orders
	    SqlFormat woQuery = new SqlFormat(schedule.getCurrentUserInfo(), "");
	    // The activity subquery is formatted to literal SQL once and pasted into every UNION
	    // branch, so its bind values are fixed here and do not count as JDBC parameters.
	    woQuery.appendStatement("SELECT WONUM FROM WORKORDER WO, ");
	    woQuery.appendStatement("SKDACTIVITY A ");
	    woQuery.appendStatement(" WHERE ");
	    woQuery.appendStatement("WO.WORKORDERID = A.OBJECTID AND ");
	    woQuery.appendStatement("A.OBJECTNAME = 'WORKORDER' AND ");
	    woQuery.appendStatement("(A.DELETED IS NULL OR ");
	    woQuery.appendStatement("A.DELETED <> 1) AND ");
	    woQuery.appendStatement("A.SKDPROJECTID = :1");
	    // Both :2 and :3 appear twice; SqlFormat puts the same value in each spot. An activity is
	    // picked only if its start or its end lies inside the range, so one that starts before the
	    // range and ends after it is not picked.
	    woQuery.appendStatement(" AND (A.STARTTIME BETWEEN :2 AND :3 OR A.ENDTIME BETWEEN :2 AND :3)");
	    woQuery.setObject(1, "ALN", projectId);
	    woQuery.setTimestamp(2, range.getStart());
	    woQuery.setTimestamp(3, range.getEnd());
	    String formattedWOQuery = woQuery.format();

	    StringBuilder query = new StringBuilder();
	    boolean addUnion = false;
	    // Counts the JDBC "?" placeholders added by the branches; they are bound after
	    // prepareStatement. Example: TOOLITEM and CRAFT both requested gives 2, and both get the
	    // same organization.
	    int orgParamCount = 0;
	    // get labor resources (specified Labor Objects)
		if (objectNames.contains("AMCREWT")) {
	        // Each branch returns the same five columns (RESOURCEKEY, DESCRIPTION, SETID,
	        // OBJECTNAME, OBJECTID) so the UNION lines up; addUnion is set after a branch so that
	        // each later branch adds UNION in front of itself.
	        query.append("SELECT AT.AMCREWTYPE RESOURCEKEY, AT.DESCRIPTION, AT.ORGID SETID, 'AMCREWT' OBJECTNAME, AT.AMCREWTID OBJECTID ");
	        query.append("FROM AMCREWT AT WHERE AT.AMCREWTYPE IN (SELECT AMCREWTYPE FROM ASSIGNMENT WHERE WONUM IN (");
            query.append(formattedWOQuery);
            query.append(")) ");
            addUnion = true;
        }
        if (objectNames.contains("TOOLITEM")) {
            if (addUnion) query.append("UNION ");
	        query.append("SELECT TI.ITEMNUM RESOURCEKEY, TI.DESCRIPTION, TI.ITEMSETID SETID, 'TOOLITEM' OBJECTNAME, TI.ITEMID OBJECTID ");
	        // Only rotating tool items are returned, and the WPTOOL lines are restricted to the
	        // project's organization through the first "?".
	        query.append("FROM TOOLITEM TI WHERE ti.rotating=1 and TI.ITEMNUM IN (SELECT ITEMNUM FROM WPTOOL WHERE ORGID = ?");
            orgParamCount++;
            query.append(" AND WONUM IN (");
            query.append(formattedWOQuery);
            query.append(")) ");
            addUnion = true;
        }
        if (objectNames.contains("CRAFT")) {
            if (addUnion) query.append("UNION ");
	        query.append("SELECT C.CRAFT RESOURCEKEY, C.DESCRIPTION, C.ORGID SETID, 'CRAFT' OBJECTNAME, C.CRAFTID OBJECTID ");
	        query.append("FROM CRAFT C WHERE C.CRAFT IN (SELECT CRAFT FROM ASSIGNMENT WHERE WONUM IN (");
            query.append(formattedWOQuery);
            // Unlike the tool branch, here the organization filter is on the CRAFT row, outside
            // the subquery.
            query.append("))  AND C.ORGID = ?");
            orgParamCount++;
            query.append("  ");
            addUnion = true;
        }
        // Zones are only loaded with the aviation license and only for the time based (not bucket based) view
	    if ((SKDAppService.isLicensePresent("AVIATIONMRO")) && (bucketBased==false)) {
            // ORDER BY appears once, at the end, so it sorts the whole UNION by object name
            // whichever branch comes last.
            if (addUnion) query.append("UNION ");
	        query.append("SELECT Z.ZONE RESOURCEKEY, Z.DESCRIPTION, Z.ITEMSETID SETID, 'PLUSAZONE' OBJECTNAME, Z.PLUSAZONEID OBJECTID ");
	        query.append("FROM PLUSAZONE Z WHERE Z.ZONE IN (SELECT ZONE FROM plusawoplanzone WHERE WONUM IN (");
            query.append(formattedWOQuery);
            query.append("))  ORDER BY OBJECTNAME ");
        } else {
            query.append(" ORDER BY OBJECTNAME ");
        }
        
	    try {
	        // The assembled text goes through SqlFormat again before it reaches prepareStatement.
	        String sql = new SqlFormat(schedule.getCurrentUserInfo(), query.toString()).format();
	        if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
	        PreparedStatement stmt  = connection.prepareStatement(sql);
	        // Every "?" gets the same organization id, so the order in which the branches added
	        // them does not matter.
	        if (orgParamCount > 0) {
	            String orgId = projectMbo.getInsertOrganization();
	            for (int i = 1; i <= orgParamCount; i++) {
	                stmt.setString(i, orgId);
	            }
	        }
	        long startTime = System.currentTimeMillis();
	        ResultSet resultSet = stmt.executeQuery();
	        // Create a ResourceBuilder for resource transformations
            ResourceBuilder builder = new ResourceBuilder(mxServer,bucketBased);
	        // The builder also gets the formatted work-order query so it can run more lookups
	        // limited to the same activities.
	        while (resultSet.next()) {
	            Resource resource = builder.build(projectMbo, resultSet, formattedWOQuery);
	            /* this resource is time based if bucketBased is false */
	            if (!bucketBased) {
	                resource.setProperty("_TIMEBASED", Boolean.TRUE);
	            }
	            result.add(resource);
	        }
	        long endTime = System.currentTimeMillis();
	        long timeTaken = (endTime - startTime);
	        Log.debug("getResources() Query took {} ms", (timeTaken));
	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
	        resultSet.close();
	        stmt.close();
	        stmt = null;
	        // Commit ends the read transaction on the borrowed connection before the finally block
	        // returns it to the pool.
	        connection.commit();
	    } catch (SQLException e) {
	        // Any JDBC failure is rethrown as one scheduler message key, with the SQLException
	        // kept as the cause.
	        throw new MXApplicationException("scheduler", "failedtoloadresource", e);
	    } finally {
	        if (connection != null) {
	            // Connections are freed by the user's connection key, not by the Connection
	            // object.
	            dbManager.freeConnection(userInfo.getConnectionKey());
	        }
	    }
	    return result;
	}



	/**
	 * Get all the labor, crew, tool and zone reservations for the
	 * specified resource in this Project.
	 * 
	 * @param schedule
	 * @param resource
	 * @return A collection of reservations for the resource.
	 * @throws RemoteException
	 * @throws MXException
	 */
	@Override
	public Collection<IMXReservation> getReservations(Schedule schedule, IMXResource resource) throws RemoteException, MXException {
	    // get schedule object
	    MboRemote projectMbo = schedule.getProjectMbo();
	    UserInfo userInfo = projectMbo.getUserInfo();
	    DBManager dbManager = mxServer.getDBManager();
	    Connection connection = dbManager.getConnection(userInfo.getConnectionKey());

	    String projectId = new Long(projectMbo.getUniqueIDValue()).toString();
	    JSONArray result = new JSONArray();

	    // With a null visible range the date filter is left out and every non-deleted activity of
	    // the project is read.
	    Range<Date> dateRange = schedule.getCurrentVisibleRange();

	    // build the query
	    String objectName = resource.getString("_OBJECTNAME");
	    // Bind positions are given out in the order clauses are added. With a visible range:
	    // project :1, start :2, end :3, resource key :4; without one, the key becomes :2.
	    int bindPos = 1;

	    SqlFormat query = new SqlFormat(schedule.getCurrentUserInfo(), "");
	    // Zone selection and the zone join are added only for PLUSAZONE resources when the
	    // aviation license is present; the other types keep the base column list.
	    query.appendStatement("SELECT DISTINCT WL.QUANTITY, WL.LABORHRS, WT.HOURS, WT.ITEMQTY, ");
	    if ((SKDAppService.isLicensePresent("AVIATIONMRO")) && (objectName.equals("PLUSAZONE"))) {
	        query.appendStatement(" z.zone, ");
	    }
	    query.appendStatement("S.ID, S.STARTTIME, S.ENDTIME, S.DURATION, S.INTERRUPTIBLE, S.OBJECTNAME, WO.INTSHIFT ");
	    query.appendStatement("FROM WORKORDER WO JOIN ASSIGNMENT A ON WO.WONUM = A.WONUM AND WO.SITEID = A.SITEID LEFT JOIN ");
	    query.appendStatement("WPLABOR WL ON A.WONUM = WL.WONUM ");
	    if ((SKDAppService.isLicensePresent("AVIATIONMRO")) && (objectName.equals("PLUSAZONE"))) {
	        query.appendStatement("LEFT JOIN plusawoplanzone z ON ((wo.wonum = z.wonum )   or (wo.parent = z.wonum ))");
	    }
	    // The tool join also matches tool lines planned on the parent work order, and the activity
	    // table is joined by comma, with its condition in WHERE.
	    query.appendStatement("LEFT JOIN WPTOOL WT ON A.WONUM = WT.WONUM OR WO.PARENT = WT.WONUM, SKDACTIVITY S ");
	    query.appendStatement("WHERE ");
	    query.appendStatement("S.OBJECTNAME = 'WORKORDER' AND WO.WORKORDERID = S.OBJECTID AND ");
	    query.appendStatement("(S.DELETED IS NULL OR ");
	    query.appendStatement("S.DELETED <> 1) AND ");
	    query.appendStatement("S.SKDPROJECTID = :1");
	    // The project id is bound as an ALN string, the same way getResources binds it.
	    query.setObject(bindPos++, "ALN", projectId);

	    if (dateRange != null) {
	        int startTimeIndex = bindPos++;
	        int endTimeIndex = bindPos++;
	        query.appendStatement(" and (s.starttime between :" + startTimeIndex + " and :" + endTimeIndex);
	        query.appendStatement(" or s.endtime between :" + startTimeIndex + " and :" + endTimeIndex + ")");
	        query.setTimestamp(startTimeIndex, (Date) dateRange.getStart());
	        query.setTimestamp(endTimeIndex, (Date) dateRange.getEnd());
	    }

	    // All four resource types read their key from the resource's CRAFT property, whatever
	    // column it is compared with.
	    if (objectName.equals("AMCREWT")) {
	        query.appendStatement(" AND A.AMCREWTYPE = :" + bindPos);
	        query.setObject(bindPos++, "ALN", resource.getString("CRAFT"));
	    } else if (objectName.equals("CRAFT")) {
	        // For crafts, the assignment's craft must also equal the labor plan's craft, which
	        // drops rows from other labor lines of the same work order.
	        query.appendStatement(" AND A.CRAFT = WL.CRAFT");
	        query.appendStatement(" AND A.CRAFT = :" + bindPos);
	        query.setObject(bindPos++, "ALN", resource.getString("CRAFT"));
	    } else if (objectName.equals("TOOLITEM")) {
	        query.appendStatement(" AND WT.ITEMNUM = :" + bindPos);
	        query.setObject(bindPos++, "ALN", resource.getString("CRAFT"));
	    } else if (objectName.equals("PLUSAZONE")) {
	        query.appendStatement(" AND Z.ZONE = :" + bindPos);
	        query.setObject(bindPos++, "ALN", resource.getString("CRAFT"));
	    }

	    try {
	        // The server date is read once before the loop and used as the start of every activity
	        // with no start time.
	        Date currentTime = mxServer.getDate();
	        Statement stmt = connection.createStatement();
	        String sql = query.format();
	        if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
	        long startTime = System.currentTimeMillis();

	        ReservationBuilder reservationBuilder = new ReservationBuilder();

	        // Bind values were written into the SQL by SqlFormat.format, so a plain Statement is
	        // used here.
	        ResultSet resultSet = stmt.executeQuery(sql);
	        while (resultSet.next()) {
	            // work order
	            String activityID = resultSet.getString("ID");
	            Date actStartTime = resultSet.getTimestamp("STARTTIME");
	            Date actEndTime = resultSet.getTimestamp("ENDTIME");
	            boolean interruptible = resultSet.getBoolean("INTERRUPTIBLE");
	            String actObjectName = resultSet.getString("OBJECTNAME");
	            String intShift = resultSet.getString("INTSHIFT");
	            double duration = resultSet.getDouble("DURATION");
	            
	            // An activity with no end gets start plus duration, with duration in hours.
	            // Example: 2.5 hours gives 2.5*60*60 = 9000 seconds; any fractional second is
	            // dropped by the int cast.
	            if (actStartTime == null) actStartTime = currentTime;
	            if (actEndTime == null) {
	                int durationInSeconds = (int) (duration * 60 * 60);
	                actEndTime = DateUtility.addSeconds(actStartTime, durationInSeconds);
	            }
	            // Each row gets its own Activity, so one activity read in several rows appears in
	            // several reservations; the builder reads the remaining columns from the current
	            // row.
	            Activity activity = new Activity(activityID);
	            activity.setObjectName(actObjectName);
	            activity.setProperty("INTSHIFT", intShift);
	            activity.setProperty("_INTERRUPTIBLE", interruptible);
	            activity.setStartTime(actStartTime);
	            activity.setEndTime(actEndTime);
	            activity.setTimeInterval(actStartTime, actEndTime);

	            // build the Reservation
	            Reservation reservation = reservationBuilder.build(resource, activity, resultSet);
	            result.add(reservation);
	        }
	        long endTime = System.currentTimeMillis();
	        long timeTaken = (endTime - startTime);
	        Log.debug("getReservations() Query for {} took {} ms", resource.getID(), (timeTaken));
	        SKDAppService.logDebugStatementForTime(sqlLogger, userInfo, connection, projectId, timeTaken, sql);
	        resultSet.close();
	        stmt.close();
	        stmt = null;
	        // Committed and freed just as in getResources; the result array holds one Reservation
	        // per row.
	        connection.commit();
	    } catch (SQLException e) {
	        throw new MXApplicationException("scheduler", "failedtoloadresource", e);
	    } finally {
	        if (connection != null) {
	            dbManager.freeConnection(userInfo.getConnectionKey());
	        }
	    }

	    return result;
	}

	/**
	 * Returns null for any id; it does no lookup.
	 */
	@Override
	public IMXResource getResourceForId(String id) {
	    return null;
	}

	/**
	 * Returns one summed load per craft, crew type, organization and tool combination across all
	 * of the project's non-deleted work-order activities, with no date limit. Non-rotating tools
	 * are dropped while reading the rows.
	 */
	@Override
	public Collection<IMXReservation> getAllReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException {

		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		JSONArray result = new JSONArray();
		// Summed labor and tool load hours of the project's work orders
		StringBuilder query = new StringBuilder();
		// The outer query adds up the per-line loads inside each group; SUM skips NULL lines, so
		// labor-only groups still get a labor total.
		query.append("SELECT DISTINCT RES.CRAFT, RES.AMCREWTYPE, RES.ORGID, RES.ITEMNUM, RES.ITEMSETID, RES.ROTATING, SUM(RES.LABORLOADHRS) LABORLOADHRS, ");
	    query.append("SUM(RES.TOOLLOADHRS) TOOLLOADHRS FROM (");
	    // Per-line load is quantity times hours. Example: 2 workers for 4 hours give 8 labor load
	    // hours, and a tool used 3 hours with quantity 2 gives 6.
	    query.append("SELECT DISTINCT WL.CRAFT, WL.AMCREWTYPE, WL.ORGID, WT.ITEMNUM, WT.ITEMSETID, (WL.QUANTITY * WL.LABORHRS) LABORLOADHRS, ");
	    // WPLABORID and WPITEMID are selected so that DISTINCT keeps two plan lines with equal
	    // values apart; without them two 8-hour lines would collapse and sum to 8 instead of 16.
	    query.append("(WT.HOURS * WT.ITEMQTY) TOOLLOADHRS, WL.WPLABORID, WT.WPITEMID, T.ROTATING ");
	    query.append("FROM ASSIGNMENT A LEFT JOIN WPLABOR WL ON A.WONUM = WL.WONUM ");
	    // TOOLITEM is left-joined only to get ROTATING for the tool line.
	    query.append("LEFT JOIN WPTOOL WT ON A.WONUM = WT.WONUM LEFT JOIN TOOLITEM T ON WT.ITEMNUM = T.ITEMNUM, WORKORDER WO, SKDACTIVITY S ");
	    query.append("WHERE A.WONUM = WO.WONUM AND A.ORGID = WO.ORGID AND A.SITEID = WO.SITEID AND ");
	    query.append("S.OBJECTNAME = 'WORKORDER' AND WO.WORKORDERID = S.OBJECTID AND (S.DELETED IS NULL OR S.DELETED <> 1) AND ");
	    query.append("S.SKDPROJECTID = :1) RES GROUP BY CRAFT, AMCREWTYPE, ITEMNUM, ORGID, ITEMSETID, ROTATING");

	    try {
	        Statement stmt = connection.createStatement();
	        SqlFormat sqf = new SqlFormat(query.toString());
			// Bound with setLong, unlike getReservations, which binds the project id as a string.
			sqf.setLong(1, projectId);
			String sql = sqf.format();
			if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery(sql);
		    while (resultSet.next()) {
		    	// getBoolean reads SQL NULL as false, so a row with a tool but no ROTATING value
		    	// is also skipped.
		    	String tool = resultSet.getString("ITEMNUM");
		    	boolean isRotating = resultSet.getBoolean("ROTATING");
		    	// Rows with no tool (labor only) always pass this test.
		    	if (tool != null && !isRotating){
		    		// if a tool is available but not for rotating then skip it
		    		continue;
		    	}
		    	Reservation reserv = new Reservation();
		    	result.add(reserv);
				String craft = resultSet.getString("CRAFT");
				String crewType = resultSet.getString("AMCREWTYPE");				
				String orgId = resultSet.getString("ORGID");
				String itemSetId = resultSet.getString("ITEMSETID");				
				// getDouble returns 0 for SQL NULL, so a group with no labor or no tool lines
				// reports 0.0 rather than null.
				Double laborLoadHours = resultSet.getDouble("LABORLOADHRS");
				Double toolLoadhours = resultSet.getDouble("TOOLLOADHRS");		
				// add values to reservation property fields
		    	if (craft != null){
		    		reserv.setProperty("CRAFT", craft);
		    	}
		    	if (crewType != null){
		    		reserv.setProperty("AMCREWTYPE", crewType);
		    	}
		    	if (tool != null){
		    		reserv.setProperty("ITEMNUM", tool);
		    	}	
		    	// ORGID and ITEMSETID are set even when null, while CRAFT, AMCREWTYPE and ITEMNUM
		    	// are set only when present.
		    	reserv.setProperty("ORGID", orgId);	
		    	reserv.setProperty("ITEMSETID", itemSetId);				
				reserv.setProperty("loadLaborHrs", laborLoadHours);
				reserv.setProperty("loadToolHrs", toolLoadhours);
		    }
		    long endTime = System.currentTimeMillis();
		    long timeTaken = (endTime-startTime);
		    Log.debug("geAlltReservations() Query for {} took {} ms", projectId, (timeTaken));
			SKDAppService.logDebugStatementForTime(
					sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);
		    resultSet.close();
		    stmt.close();
		    stmt = null;
		    connection.commit();
		} catch (SQLException e) {
		    throw new MXApplicationException("scheduler", "failedtoloadresource", e);
		} finally {
		    if (connection != null) {
		        dbManager.freeConnection(userInfo.getConnectionKey());
		    }
		}
	    return result;
	}

	/**
	 * Counts available units for the named resources: resourceType 0 counts active labor per
	 * craft, 1 counts active crews per crew type, 2 counts operating assets per tool item. Each
	 * result Resource holds the key in CRAFT and the count in AVAILHRS.
	 */
	@Override
	public Collection<IMXResource> getResourcesAvailability(Set<String> resources, UserInfo userInfo, int resourceType, Long projectId) throws RemoteException, MXException {
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		JSONArray result = new JSONArray();
		// inClause is a quoted list used only in the log messages; the query itself uses the "?"
		// list. Example: {"ELECT","MECH"} gives "'ELECT','MECH'" and "?,?".
		StringBuilder inClause = new StringBuilder();
		StringBuilder placeholders = new StringBuilder();
		for(String resource : resources){
			inClause.append("'");
			inClause.append(resource);
			inClause.append("',");
			placeholders.append("?,");
		}
		// clear off last comma
		inClause = inClause.deleteCharAt(inClause.length()-1);
		placeholders = placeholders.deleteCharAt(placeholders.length()-1);
		StringBuilder query = new StringBuilder();
		// Only the labor and crew queries contain :1 for the project, so only they bind it.
		boolean shiftBased = false;
		// Crafts
		if (resourceType == 0){ 
			// Labor is counted only if its person calendar is the project calendar, its shift is
			// one of the project's shifts, and its status maps to ACTIVE.
			query.append("select c.craft craft, count(distinct(b.laborcode)) avail ");
			query.append("from personcal a, laborcraftrate b, craft c, labor l, skdproject p ");
			query.append("where c.craft = b.craft and l.personid = a.personid and l.laborcode = b.laborcode ");
			query.append("and b.laborcode in (select laborcode from labor where laborcode = b.laborcode "); 
			query.append("and status in (select value from synonymdomain where domainid='LABORSTATUS' and maxvalue = 'ACTIVE')) ");
			query.append("and a.calnum = p.calnum and p.skdprojectid = :1 ");
			query.append("and a.shiftnum in (select shiftnum from skdprojectshifts where name = p.name) ");
			query.append("and c.craft in (" + placeholders.toString() + ") group by c.craft");
			shiftBased = true;
		} 
		// CrewTypes
		else if(resourceType == 1){
			// A crew counts if it is active and on the project calendar and one of the project's
			// shifts; the key is aliased to craft so that all three branches share one reading
			// loop.
			query.append("select b.amcrewtype craft, count(distinct(b.amcrew)) avail ");
			query.append("from amcrew b, amcrewt c, skdproject p ");
			query.append("where c.amcrewtype = b.amcrewtype ");
			query.append("and b.amcrew in (select amcrew from amcrew where amcrewtype = b.amcrewtype ");
			query.append("and status in (select value from synonymdomain where domainid = 'CREWSTATUS' and maxvalue = 'ACTIVE')) ");
			query.append("and b.calnum = p.calnum and p.skdprojectid = :1 ");
			query.append("and b.shiftnum in (select shiftnum from skdprojectshifts where name = p.name) ");
			query.append("and c.amcrewtype in (" + placeholders.toString() + ") group by b.amcrewtype");
			shiftBased = true;
		} 
		// Tools
		else if(resourceType == 2){
			// The tool branch has no project or calendar filter; it counts assets in a status that
			// maps to OPERATING, matched on item and item set.
			query.append("select t.itemnum craft, count(a.assetnum) avail ");
			query.append("from asset a, toolitem t ");
			query.append("where t.itemnum = a.itemnum and t.itemsetid = a.itemsetid ");
			query.append("and a.status in (select value from synonymdomain where domainid='LOCASSETSTATUS' and maxvalue='OPERATING') ");
			query.append("and t.itemnum in (" + placeholders.toString() + ") group by t.itemnum");
		}
	    try {
		    SqlFormat sqf = new SqlFormat(query.toString());
			if (shiftBased) {
				sqf.setLong(1, projectId);
			}
			String sql = sqf.format();
	        PreparedStatement stmt  = connection.prepareStatement(sql);
			// The "?" markers are bound in set iteration order, the same order used to build the
			// list, so each marker gets one resource name.
			if (resourceType >= 0 && resourceType <= 2) {
				int paramIndex = 1;
				for (String resource : resources) {
					stmt.setString(paramIndex++, resource);
				}
			}
			if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery();
		    while (resultSet.next()) {
		    	// A resource with no matching rows is absent from the result rather than returned
		    	// with zero.
		    	Resource resource = new Resource();
				result.add(resource);
				String craft = resultSet.getString("CRAFT");				
				Double avail = resultSet.getDouble("AVAIL");
				resource.setProperty("CRAFT", craft);
				resource.setProperty("AVAILHRS", avail);
		    }
		    long endTime = System.currentTimeMillis();
		    long timeTaken = (endTime-startTime);
		    // The debug label and the logged key are the quoted resource list, not a project id.
		    Log.debug("geAlltReservations() Query for {} took {} ms", inClause.toString(), (timeTaken));
			SKDAppService.logDebugStatementForTime(
					sqlLogger, userInfo, connection, inClause.toString(), timeTaken, sql);
		    resultSet.close();
		    stmt.close();
		    stmt = null;
		    connection.commit();
		} catch (SQLException e) {
		    throw new MXApplicationException("scheduler", "failedtoloadresource", e);
		} finally {
		    if (connection != null) {
		        dbManager.freeConnection(userInfo.getConnectionKey());
		    }
		}
	    return result;
	}

	/**
	 * Sums the workhours of the calendar's work periods whose shift window fits inside the
	 * project's start and end, counting only the project's own shifts. Returns 0.0 when no rows
	 * match.
	 */
	@Override
	public Double getTotalWorkHours(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());		
		// The platform code picks how date and time are joined; any other platform keeps the
		// default clause.
		int dbType = mxServer.getDBPlatform();
		// The default compares only the work date with the project bounds, not the shift's start
		// and end times.
		String betweenClause = "wp.workdate >= sp.startdateacm and wp.workdate <= sp.enddateacm";
		// DB2
		if (dbType == DBManager.DBDB2) {
			// DB2 builds one timestamp from the work date's date part and the shift's start or end
			// time, so the whole shift must lie inside the project window.
			betweenClause = "timestamp(date(wp.workdate), wp.starttime) >= sp.startdateacm and timestamp(date(wp.workdate), wp.endtime) <= sp.enddateacm";
		// Oracle
		} else if (dbType == DBManager.DBORACLE) {
			// combine the date portion of the work date with the shift's start and end time
			betweenClause = "to_date(to_char(wp.workdate,'yyyy-mm-dd') || ' ' || to_char(wp.starttime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') >= ";
			betweenClause += "sp.startdateacm and ";
			betweenClause += "to_date(to_char(wp.workdate,'yyyy-mm-dd') || ' ' || to_char(wp.endtime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') <= ";
			betweenClause += "sp.enddateacm";
		// SQL Server
		} else if (dbType == DBManager.DBSQLSERVER) {
			// The minutes since midnight of starttime are added to midnight of workdate. Example:
			// 07:30 is 450 minutes, so the result is that work date at 07:30; any seconds are
			// lost.
			betweenClause = "dateadd(minute,datediff(minute,convert(date,wp.starttime),wp.starttime),";
			betweenClause += "convert(datetime,convert(date,wp.workdate))) >= sp.startdateacm and ";
			betweenClause += "dateadd(minute,datediff(minute,convert(date,wp.endtime),wp.endtime),";
			betweenClause += "convert(datetime,convert(date,wp.workdate))) <= sp.enddateacm";

		}
		

		StringBuilder query = new StringBuilder();
		// Joining skdprojectshifts on project name and organization limits the sum to the shifts
		// chosen for the project.
		query.append("select sum(workhours) from workperiod wp, skdproject sp, skdprojectshifts s ");
		query.append("where wp.calnum = sp.calnum and sp.name = s.name and sp.orgid = s.orgid ");
		query.append("and wp.shiftnum = s.shiftnum and ");
		query.append(betweenClause);
		query.append(" and sp.skdprojectid = :1");

	    try {
	    	// Stays 0.0 unless a row is read; getDouble also turns the NULL that SUM gives for no
	    	// matching rows into 0.0.
	    	Double totalWorkHours = 0.0;
	        Statement stmt = connection.createStatement();
	        SqlFormat sqf = new SqlFormat(query.toString());
			sqf.setLong(1, projectId);
			String sql = sqf.format();
			if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery(sql);
		    if (resultSet.next()) {
		    	totalWorkHours = resultSet.getDouble(1);
		    }
		    long endTime = System.currentTimeMillis();
		    long timeTaken = (endTime-startTime);
		    Log.debug("getTotalWorkHours() Query for {} took {} ms", projectId, (timeTaken));
			SKDAppService.logDebugStatementForTime(
					sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);
		    resultSet.close();
		    stmt.close();
		    stmt = null;
		    connection.commit();
			return totalWorkHours;
		} catch (SQLException e) {
		    throw new MXApplicationException("scheduler", "failedtoloadresource", e);
		} finally {
		    if (connection != null) {
		        dbManager.freeConnection(userInfo.getConnectionKey());
		    }
		}
	}

	/**
	 * Returns modified-availability hours summed per default craft, counting only active labor,
	 * records inside the project window, reason codes whose mapped value matches type, and crafts
	 * that appear on the project's work-order labor plans.
	 */
	@Override
	public Map<String, Double> getModifiedAvailabilityHours(Long projectId, String type, UserInfo userInfo) throws RemoteException, MXException {
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());	
		Map<String, Double> modAvailMap = new HashMap<String, Double>();

		int dbType = mxServer.getDBPlatform();
		// Same default and per-platform shift-window tests as getTotalWorkHours, here on modavail
		// rows.
		String betweenClause = "m.workdate >= p.startdateacm and m.workdate <= p.enddateacm";
		// DB2
		if (dbType == DBManager.DBDB2) {
			betweenClause = "timestamp(m.workdate, m.starttime) >= p.startdateacm and timestamp(m.workdate, m.endtime) <= p.enddateacm";
		// Oracle
		} else if (dbType == DBManager.DBORACLE) {
			betweenClause = "to_date(to_char(m.workdate,'yyyy-mm-dd') || ' ' || to_char(m.starttime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') >= ";
			betweenClause += "p.startdateacm and ";
			betweenClause += "to_date(to_char(m.workdate,'yyyy-mm-dd') || ' ' || to_char(m.endtime,'hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss') <= ";
			betweenClause += "p.enddateacm";
		// SQL Server
		} else if (dbType == DBManager.DBSQLSERVER) {
			betweenClause = "dateadd(minute,datediff(minute,convert(date,m.starttime),m.starttime),";
			betweenClause += "convert(datetime,convert(date,m.workdate))) >= p.startdateacm and ";
			betweenClause += "dateadd(minute,datediff(minute,convert(date,m.endtime),m.endtime),";
			betweenClause += "convert(datetime,convert(date,m.workdate))) <= p.enddateacm";
		}
		

		StringBuilder query = new StringBuilder();
		// Hours are grouped by each person's default craft (defaultcraft = 1), so a person's hours
		// count under one craft only.
		query.append("select sum(m.workhours), b.craft ");
		query.append("from modavail m, laborcraftrate b, labor l, skdproject p ");
		query.append("where m.personid = l.personid and p.skdprojectid = :1 and ");
		query.append(betweenClause);
		query.append(" and b.laborcode = l.laborcode and b.defaultcraft = 1 and l.status in "); 
		query.append("(select value from synonymdomain where domainid='LABORSTATUS' and maxvalue = 'ACTIVE') ");
		// The reason code's internal value is compared with the caller's type, which is bound as
		// :2.
		query.append("and m.reasoncode in (select value from synonymdomain where domainid='RSNCODE' and maxvalue = :2) ");
		// The craft must be one that is planned on a work order in this project; entries for other
		// crafts are left out.
		query.append("and b.craft in (select distinct wl.craft from wplabor wl, workorder wo, skdactivity a ");
		query.append("where a.skdprojectid = p.skdprojectid and wo.workorderid = a.objectid and wl.craft is not null ");
		query.append("and wl.wonum = wo.wonum and wo.orgid = wl.orgid and a.objectname = 'WORKORDER') ");
		query.append("group by b.craft");

	    try {
	        Statement stmt = connection.createStatement();
	        SqlFormat sqf = new SqlFormat(query.toString());
			sqf.setLong(1, projectId);
			// The type is bound with the UPPER type in SqlFormat, not ALN as elsewhere.
			sqf.setObject(2, "UPPER", type);
			String sql = sqf.format();
			if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery(sql);
		    while (resultSet.next()) {
		    	Double workHours = resultSet.getDouble(1);
		    	String craft = resultSet.getString(2);
		        // GROUP BY makes each craft appear once, so no map entry is overwritten.
		        modAvailMap.put(craft, workHours);
		    }
		    long endTime = System.currentTimeMillis();
		    long timeTaken = (endTime-startTime);
		    Log.debug("getModifiedAvailabilityHours() Query for {} took {} ms", projectId, (timeTaken));
			SKDAppService.logDebugStatementForTime(
					sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);
		    
		    resultSet.close();
		    stmt.close();
		    stmt = null;
		    connection.commit();
			return modAvailMap;
		} catch (SQLException e) {
		    throw new MXApplicationException("scheduler", "failedtoloadresource", e);
		} finally {
		    if (connection != null) {
		        dbManager.freeConnection(userInfo.getConnectionKey());
		    }
		}
	}

	/**
	 * Returns each zone planned on the project's work orders together with its capacity, stored as
	 * AVAILHRS.
	 */
	@Override
	public Collection<IMXResource> getZoneAvailability(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		JSONArray result = new JSONArray();
		StringBuilder query = new StringBuilder();
		// DISTINCT returns a zone once even when several work orders plan it.
		query.append("select distinct z.zone, z.capacity from plusawoplanzone wop, plusazone z, workorder wo, skdactivity a ");
		query.append("where wop.zone = z.zone and ");
		// A planned-zone row matches a work order either as a whole (no task) or through the task
		// id equal to the work order's task.
		query.append("((wop.wonum = wo.wonum and wop.wotask is null) or (wop.wonum = wo.wonum and wop.wotask = wo.taskid)) and ");
		query.append("wo.workorderid = a.objectid and a.objectname = 'WORKORDER' and a.skdprojectid = :1");

	    try {
	        Statement stmt = connection.createStatement();
	        SqlFormat sqf = new SqlFormat(query.toString());
			sqf.setLong(1, projectId);
			String sql = sqf.format();
			if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery(sql);
		    while (resultSet.next()) {
		    	Resource resource = new Resource();
				result.add(resource);
				String craft = resultSet.getString("ZONE");				
				Double avail = resultSet.getDouble("CAPACITY");
				// The zone code goes into ZONE, not CRAFT as in getResourcesAvailability.
				resource.setProperty("ZONE", craft);
				resource.setProperty("AVAILHRS", avail);
		    }
		    long endTime = System.currentTimeMillis();
		    long timeTaken = (endTime-startTime);
		    Log.debug("getZoneAvailability() Query for {} took {} ms", projectId, (timeTaken));
			SKDAppService.logDebugStatementForTime(
					sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);
		    resultSet.close();
		    stmt.close();
		    stmt = null;
		    connection.commit();
		} catch (SQLException e) {
		    throw new MXApplicationException("scheduler", "failedtoloadresource", e);
		} finally {
		    if (connection != null) {
		        dbManager.freeConnection(userInfo.getConnectionKey());
		    }
		}
	    return result;
	}

	/**
	 * Sums labor load hours per zone, model and item set over the project's non-deleted work-order
	 * activities, matched through planned zones in the same way as getZoneAvailability.
	 */
	@Override
	public Collection<IMXReservation> getAllZoneReservations(Long projectId, UserInfo userInfo) throws RemoteException, MXException {
		DBManager dbManager = mxServer.getDBManager();
		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
		JSONArray result = new JSONArray();
		StringBuilder query = new StringBuilder();
		// The outer query sums the per-line loads inside each zone group; zones whose work orders
		// have no labor lines get a NULL sum, which getDouble reads as 0.0.
		query.append("select distinct res.zone, res.model, res.itemsetid, sum(res.laborloadhrs) laborloadhrs from (");
		// wplaborid keeps equal-valued labor lines apart under DISTINCT. Example: two lines of 2
		// workers times 3 hours sum to 12, not 6.
		query.append("select distinct wop.zone, z.model, z.itemsetid, (wl.quantity * wl.laborhrs) laborloadhrs, wl.wplaborid ");
		query.append("from assignment a left join wplabor wl on a.wonum = wl.wonum, workorder wo, ");
		query.append("plusawoplanzone wop, plusazone z, skdactivity s ");
		query.append("where a.wonum = wo.wonum and a.orgid = wo.orgid and a.siteid = wo.siteid and wop.zone = z.zone and ");
		query.append("s.objectname = 'WORKORDER' and wo.workorderid = s.objectid and (s.deleted is null or s.deleted <> 1) and ");
		query.append("((wop.wonum = wo.wonum and wop.wotask is null) or (wop.wonum = wo.wonum and wop.wotask = wo.taskid)) and "); 
		query.append("s.skdprojectid = :1) res group by zone, model, itemsetid");

	    try {
	        Statement stmt = connection.createStatement();
	        SqlFormat sqf = new SqlFormat(query.toString());
			sqf.setLong(1, projectId);
			String sql = sqf.format();
			if (sqlLogger.isInfoEnabled()) sqlLogger.info(sql);
			long startTime = System.currentTimeMillis();
		    ResultSet resultSet = stmt.executeQuery(sql);
		    while (resultSet.next()) {
		    	Reservation reserv = new Reservation();
		    	result.add(reserv);
				String zone = resultSet.getString("ZONE");
				Double laborHours = resultSet.getDouble("LABORLOADHRS");
				String model = resultSet.getString("MODEL");
				String itemSetId = resultSet.getString("ITEMSETID");				
				// Model and item set go with the zone so that each reservation names the exact
				// zone definition; loadLaborHrs uses the same property name as getAllReservations.
				reserv.setProperty("ZONE", zone);
				reserv.setProperty("MODEL", model);
				reserv.setProperty("ITEMSETID", itemSetId);
				reserv.setProperty("loadLaborHrs", laborHours);
		    }
		    long endTime = System.currentTimeMillis();
		    long timeTaken = (endTime-startTime);
		    Log.debug("geAlltReservations() Query for {} took {} ms", projectId, (timeTaken));
			SKDAppService.logDebugStatementForTime(
					sqlLogger, userInfo, connection, projectId.toString(), timeTaken, sql);
		    resultSet.close();
		    stmt.close();
		    stmt = null;
		    connection.commit();
		} catch (SQLException e) {
		    throw new MXApplicationException("scheduler", "failedtoloadresource", e);
		} finally {
		    if (connection != null) {
		        dbManager.freeConnection(userInfo.getConnectionKey());
		    }
		}
	    return result;
	}
}
