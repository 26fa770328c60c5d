package com.ibm.tivoli.maximo.skd.service;

import com.ibm.tivoli.maximo.skd.app.SKDProject;
import com.ibm.tivoli.maximo.skd.gresource.model.GRSchedule;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.service.GWAProjectManager;
import com.ibm.tivoli.maximo.skd.gworkassign.service.RefreshGWActivityDataManager;
import com.ibm.tivoli.maximo.skd.max.service.ActivityMaxDataManager;
import com.ibm.tivoli.maximo.skd.max.service.ProjectManager;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.GanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.MXActivityPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResourcePropertyInfo;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.model.SKDCalendarInfo;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.util.ConnUtil;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;
import com.ibm.tivoli.maximo.util.DateRange;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ConnectionKey;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The scheduler service (SCHEDULER): the scheduler's data dictionary, the calendars and
 * configuration of the projects, the data managers registered for the scheduler's objects and
 * the models the views load.
 */
public class SKDAppService extends AppService implements SKDAppServiceRemote {

    /** The models loaded for the views, by user and project. */
    private final Map<String, Future<MXGanttModel>> futureModels = new ConcurrentHashMap<String, Future<MXGanttModel>>();
    /** The work assignment schedules by sign-in and project (scheduleKey): its views and dialogs share one. */
    private final Map<String, GWASchedule> gwaSchedules = new ConcurrentHashMap<String, GWASchedule>();
    /** The graphical resource schedules by sign-in and project: the view and its dialogs share one. */
    private final Map<String, GRSchedule> grSchedules = new ConcurrentHashMap<String, GRSchedule>();

    /** The where clause of each project's activity queries, by project id, until a save clears them. */
    private final Map<Long, String> populateDataObjectsWhere = new ConcurrentHashMap<Long, String>();

    public SKDAppService() throws RemoteException {
        super();
    }

    public SKDAppService(MXServer mxServer) throws RemoteException {
        super(mxServer);
    }

    /**
     * Reads the scheduler's data dictionary into the maximo cache SKDDD.
     */
    public void init() {
        super.init();
        try {
            // A failed load is only logged. The service still starts, but without SKDDD in the
            // cache.
            MXServer.getMXServer().addToMaximoCache("SKDDD", new SKDDD());
        } catch (MXException e) {
            getServiceLogger().error("Failed to load the scheduler data dictionary", e);
        }
    }

    public SKDDD getSKDDD() {
        return (SKDDD) MXServer.getMXServer().getFromMaximoCache("SKDDD");
    }

    /** The logger of the SQL statements the scheduler runs. */
    public MXLogger getSqlLogger() {
        // Looked up on each call by its fixed name, so logging settings changed at run time apply.
        return MXLoggerFactory.getLogger("maximo.sql.SCHEDULER");
    }

    public Connection getDBConnection(ConnectionKey key) throws RemoteException {
        return MXServer.getMXServer().getDBManager().getConnection(key);
    }

    public void freeDBConnection(ConnectionKey key) throws RemoteException {
        MXServer.getMXServer().getDBManager().freeConnection(key);
    }

    public SKDAppServiceBeanRemote getSKDAppServiceBean(UserInfo userInfo) throws MXException, RemoteException {
        SKDAppServiceBean bean = new SKDAppServiceBean();
        bean.setUserInfo(userInfo);
        bean.setSKDAppService(this);
        bean.init();
        return bean;
    }

    /**
     * Whether the database holds the licence key.
     */
    public static boolean isLicensePresent(String licenseKey) throws RemoteException, MXException {
        return MXServer.getMXServer().getLicenseKeys().contains(licenseKey);
    }

    /**
     * Logs the scheduler message (group scheduler) of the key with its values at info level.
     */
    public static void logDebugStatementForInfo(MXLogger logger, String key, Object[] params) {
        // The message is only read and formatted when info logging is on.
        if (logger.isInfoEnabled()) {
            logger.info(MessageFormat.format(MXServer.getMXServer().getMessage("scheduler", key, null), params));
        }
    }

    /**
     * Logs a statement that took longer than the SQL time limit (mxe.db.logSQLTimeLimit), with
     * the user, the database session and the project it ran for.
     */
    public static void logDebugStatementForTime(MXLogger logger, UserInfo userInfo, Connection connection, String projectId, long timeTaken, String sql) {
        // Both conditions must hold: logging on a time limit is on, and the statement ran strictly
        // longer than the limit.
        if (DBManager.needToLogSQLOnTimeLimit() && timeTaken > DBManager.getSQLTimeLimit()) {
            logger.warn("User " + userInfo.getLoginUserName() + " (session " + ConnUtil.getSPID(connection) + "), project " + projectId + ": "
                    + timeTaken + " ms: " + sql);
        }
    }

    /**
     * Records the use of the project's resources of one kind (CRAFT, LABOR, AMCREWT or AMCREW)
     * by its activities: for each assignment of an activity's work order, a reservation
     * (SKDRESERVATION) of the resource the assignment names, unless it is recorded already; then
     * the resources of the kind that are reserved are the ones in use (SKDRESOURCEUSE), which a
     * later update of the project's resources keeps. The caller commits.
     */
    public static void populateResourceUse(Connection connection, UserInfo userInfo, String projectId, MXLogger sqlLogger, String resourceType)
            throws SQLException {
        // Each join ties the assignment's resource code to the record behind the SKDRESOURCE row
        // (r.objectid) within the same organization. Any type other than the first three is taken
        // as AMCREW.
        String resourceJoin;
        if ("CRAFT".equals(resourceType)) {
            resourceJoin = "craft k on k.craft = asg.craft and k.orgid = asg.orgid and k.craftid = r.objectid";
        } else if ("LABOR".equals(resourceType)) {
            resourceJoin = "labor k on k.laborcode = asg.laborcode and k.orgid = asg.orgid and k.laborid = r.objectid";
        } else if ("AMCREWT".equals(resourceType)) {
            resourceJoin = "amcrewt k on k.amcrewtype = asg.amcrewtype and k.orgid = asg.orgid and k.amcrewtid = r.objectid";
        } else {
            resourceJoin = "amcrew k on k.amcrew = asg.amcrew and k.orgid = asg.orgid and k.amcrewid = r.objectid";
        }
        // The not exists clause makes the insert repeatable: a second run for the same project
        // adds no duplicate reservations. Deleted activities are left out.
        String sql = "insert into skdreservation (skdprojectid, skdresourceid, skdactivityid, objectname, refobjname, objectid, initialized) "
                + "select distinct a.skdprojectid, r.id, a.id, 'ASSIGNMENT', 'ASSIGNMENT', asg.assignmentid, 1 "
                + "from skdactivity a join workorder wo on wo.workorderid = a.objectid and a.objectname = 'WORKORDER' "
                + "join assignment asg on asg.wonum = wo.wonum and asg.siteid = wo.siteid "
                + "join skdresource r on r.skdprojectid = a.skdprojectid and r.refobjname = ? join " + resourceJoin + " "
                + "where a.skdprojectid = ? and (a.deleted is null or a.deleted = 0) and not exists (select 1 from skdreservation v "
                + "where v.skdprojectid = a.skdprojectid and v.skdresourceid = r.id and v.skdactivityid = a.id)";
        // The order matters: reservations first, then the type's use rows are deleted and rebuilt
        // from the reservations, so use always matches reservations of the moment. Every statement
        // binds the resource type first and the project second.
        String[] statements = { sql, "delete from skdresourceuse where refobjname = ? and skdprojectid = ?",
                "insert into skdresourceuse (skdprojectid, objectid, objectname, refobjname) select distinct r.skdprojectid, r.objectid, "
                        + "r.objectname, r.refobjname from skdresource r where r.refobjname = ? and r.skdprojectid = ? and exists (select 1 "
                        + "from skdreservation v where v.skdprojectid = r.skdprojectid and v.skdresourceid = r.id and (v.deleted is null or v.deleted = 0))" };
        for (String statement : statements) {
            if (sqlLogger.isInfoEnabled()) {
                sqlLogger.info(statement);
            }
            java.sql.PreparedStatement stmt = connection.prepareStatement(statement);
            try {
                stmt.setString(1, resourceType);
                // The project id must be numeric, or parseLong throws NumberFormatException before
                // the statement runs.
                stmt.setLong(2, Long.parseLong(projectId));
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * All the system properties (MAXPROPVALUE); the scheduler's views read their settings from
     * them.
     */
    public Properties getALLSKDViewerProperties() throws MXException, RemoteException {
        Properties props = new Properties();
        try {
            // Null values are left out by the query; Properties takes no null value.
            for (Object[] r : DBManager.query("select propname, propvalue from maxpropvalue where propvalue is not null")) {
                props.setProperty((String) r[0], (String) r[1]);
            }
        } catch (SQLException e) {
            throw new SchedulerException("failedtoloadproperties", e);
        }
        return props;
    }

    /**
     * The titles of the actions in the user's language. Translations are not kept, so the
     * actions keep their titles.
     */
    public HashMap<String, HashMap<String, SKDActionInfo>> getActionTitle(UserInfo userInfo, HashMap<String, HashMap<String, SKDActionInfo>> actions,
            String useWith) {
        return actions;
    }

    /**
     * The activity and resource properties of the project for the user: the SKDPROPERTY records,
     * with the user's settings for the project (SKDUSERPROP) over them, in their order, each with
     * its mappings on the objects and the data type of the attribute it is mapped to.
     */
    public GanttConfigInfo getGanttConfigInfo(UserInfo userInfo, MboRemote project) throws MXException, RemoteException {
        GanttConfigInfo info = new GanttConfigInfo();
        try {
            // A user's setting (SKDUSERPROP for this project name and user) replaces the
            // SKDPROPERTY value only where it is not null. Rows sort by that merged order, then by
            // name.
            List<Object[]> rows = DBManager.query("select p.skdobjectname, p.propertyname, p.title, p.internal, p.alwaysvisible, "
                    + "coalesce(u.showtable, p.showtable), coalesce(u.canbesorted, p.canbesorted), coalesce(u.filterable, p.filterable), "
                    + "p.canbegrouped, p.canedit, coalesce(u.width, p.width), coalesce(u.propertyorder, p.propertyorder) ord "
                    + "from skdproperty p left outer join skduserprop u on u.skdobjectname = p.skdobjectname and u.propertyname = p.propertyname "
                    + "and u.projectname = ? and u.userid = ? where p.skdobjectname in ('SKDACTIVITY', 'SKDRESOURCE') order by ord, p.propertyname",
                    project.getString("name"), userInfo.getUserName());
            for (Object[] r : rows) {
                boolean activity = "SKDACTIVITY".equals(r[0]);
                // Any other object name can only be SKDRESOURCE here, so the cast when it is added
                // below holds.
                MXActivityPropertyInfo pi = activity ? new MXActivityPropertyInfo((String) r[1]) : new MXResourcePropertyInfo((String) r[1]);
                if (r[2] != null) {
                    pi.setTitle((String) r[2]);
                }
                pi.setInternal(isTrue(r[3]));
                pi.setAlwaysVisible(isTrue(r[4]));
                pi.setShowTable(isTrue(r[5]));
                pi.setCanBeSorted(isTrue(r[6]));
                pi.setFilterable(isTrue(r[7]));
                pi.setCanBeGrouped(isTrue(r[8]));
                pi.setCanEdit(isTrue(r[9]));
                // A null width becomes 0.
                pi.setWidth(r[10] == null ? 0 : ((Number) r[10]).intValue());
                pi.setDataType(addMappings(pi, (String) r[0], userInfo));
                if (activity) {
                    info.addActivityPropertyInfo(pi);
                } else {
                    info.addResourcePropertyInfo((MXResourcePropertyInfo) pi);
                }
            }
        } catch (SQLException e) {
            throw new SchedulerException("failedtoloadproperties", e);
        }
        return info;
    }

    /**
     * Adds the property's mappings (SKDPROPERTYMAP) and returns the data type of the first
     * attribute it is mapped to: the scheduler table's column, else the object's attribute,
     * else the scheduler table's column of the property's name, else ALN.
     */
    private int addMappings(MXActivityPropertyInfo pi, String skdObjectName, UserInfo userInfo) throws SQLException, MXException, RemoteException {
        // Only the first mapping sets the type. Later mappings are still added, but do not change
        // it.
        Integer type = null;
        for (Object[] m : DBManager.query("select objectname, attributename, skdattributename, applinkapp from skdpropertymap "
                + "where skdobjectname = ? and propertyname = ?", skdObjectName, pi.getPropertyName())) {
            String objectName = (String) m[0];
            HashMap<String, String> apps = null;
            if (m[3] != null) {
                apps = new HashMap<String, String>();
                // APPLINKAPP holds a comma-separated list; spaces around the commas are dropped.
                // An application without a MAXAPPS row is shown by its own name.
                for (String app : ((String) m[3]).split("\\s*,\\s*")) {
                    List<Object[]> d = DBManager.query("select description from maxapps where app = ?", app);
                    apps.put(app, d.isEmpty() ? app : (String) d.get(0)[0]);
                }
            }
            pi.addMapping(objectName, (String) m[1], apps, objectName);
            if (type == null) {
                // The scheduler table's column is tried first, then the mapped object's attribute.
                type = attributeType(skdObjectName, (String) m[2]);
                if (type == null) {
                    type = attributeType(objectName, (String) m[1]);
                }
            }
        }
        if (type == null) {
            type = attributeType(skdObjectName, pi.getPropertyName());
        }
        return type == null ? MaxType.ALN : type.intValue();
    }

    private Integer attributeType(String objectName, String attributeName) {
        // A dotted name is a path through a relationship and has no attribute of its own here, so
        // it gives no type.
        if (objectName == null || attributeName == null || attributeName.contains(".")) {
            return null;
        }
        MboSetInfo msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
        MboValueInfo mvi = msi == null ? null : msi.getAttribute(attributeName.toUpperCase());
        return mvi == null ? null : Integer.valueOf(mvi.getTypeAsInt());
    }

    private static boolean isTrue(Object o) {
        // A null is false, and so is any number 0. The value must be a Number.
        return o != null && ((Number) o).intValue() != 0;
    }

    /**
     * The project's dates (STARTDATEACM to ENDDATEACM); an end missing or before the start is
     * taken as the start.
     */
    public DateRange getProjectDates(MboRemote project) throws MXException, RemoteException {
        Date start = project.getDate("STARTDATEACM");
        Date end = project.getDate("ENDDATEACM");
        // Example: start on day 10 with end on day 8 gives 10 to 10. With no start, the end is
        // kept as it is.
        if (start != null && (end == null || end.before(start))) {
            end = start;
        }
        return new DateRange(start, end);
    }

    /**
     * The dates the project's calendar is read for: the project's dates, the start moved back
     * by SDAYOFFSET days and the end on by EDAYOFFSET days; from today when the project has no
     * start.
     */
    public DateRange getCalendarDates(MboRemote project) throws MXException, RemoteException {
        DateRange projectDates = getProjectDates(project);
        // With no start, today is the start; with no end, the end is the start.
        Date start = projectDates.getStart() != null ? projectDates.getStart() : MXServer.getMXServer().getDate();
        Date end = projectDates.getEnd() != null ? projectDates.getEnd() : start;
        // Example: dates day 10 to day 20, SDAYOFFSET 3 and EDAYOFFSET 2 give day 7 to day 22.
        return new DateRange(DateUtility.addDays(start, -project.getInt("SDAYOFFSET")), DateUtility.addDays(end, project.getInt("EDAYOFFSET")));
    }

    /**
     * Fills the model's calendar from the work periods (WORKPERIOD) of the project's calendar
     * (CALNUM of its ORGID) between the dates: the periods of each shift, and all of them merged
     * into one ordered list of work periods. The periods read are kept in the cache for the
     * dates, and are read again only when refresh is set.
     */
    @SuppressWarnings("unchecked")
    public void updateCalendarInfoInProject(MboRemote project, UserInfo userInfo, MXGanttModel model, Date start, Date end, SKDAppServiceCache cache,
            boolean refresh) throws MXException, RemoteException {
        // The cache key holds only the two dates, so a cache passed in must belong to one
        // calendar.
        String key = "CALENDAR/" + start.getTime() + "/" + end.getTime();
        // A refresh skips the cached periods and replaces them with the ones read now.
        HashMap<String, SKDCalendarInfo> shifts = cache == null || refresh ? null : (HashMap<String, SKDCalendarInfo>) cache.get(key);
        if (shifts == null) {
            shifts = new HashMap<String, SKDCalendarInfo>();
            String calnum = project.getString("CALNUM");
            try {
                for (Object[] r : DBManager.query("select shiftnum, workdate, starttime, endtime from workperiod where calnum = ? and orgid = ? "
                        + "and workdate >= ? and workdate <= ? order by workdate, starttime", calnum, project.getString("ORGID"),
                        new java.sql.Timestamp(DateUtility.getDate(start).getTime()), new java.sql.Timestamp(end.getTime()))) {
                    Date[] period = workPeriod((Date) r[1], (Date) r[2], (Date) r[3]);
                    // Shifts come in the order of their first work period; each shift gets its own
                    // calendar.
                    SKDCalendarInfo info = shifts.get(r[0]);
                    if (info == null) {
                        info = new SKDCalendarInfo(calnum, (String) r[0]);
                        shifts.put((String) r[0], info);
                    }
                    info.addWorkPeriod(period[0], period[1]);
                }
            } catch (SQLException e) {
                throw new SchedulerException("failedtoloadcalendar", e);
            }
            if (cache != null) {
                cache.put(key, shifts);
            }
        }
        // All three model views of the calendar come from the same shifts, cached or read.
        model.setShiftCalendarInfo(shifts);
        model.setWorkHourList(shifts);
        model.setMergedWorkPeriods(mergeWorkPeriods(shifts));
    }

    /**
     * The start and end of a work period: its day at its start and end times; an end not after
     * the start falls on the next day.
     */
    private static Date[] workPeriod(Date workDate, Date startTime, Date endTime) {
        Date day = DateUtility.getDate(workDate);
        // Only the time of day of the start and end columns is used, on the work date's day.
        Date start = new Date(day.getTime() + timeOfDay(startTime));
        Date end = new Date(day.getTime() + timeOfDay(endTime));
        // Example: 22:00 to 06:00 ends at 06:00 the next day. Equal times give a 24-hour period.
        if (!end.after(start)) {
            end = DateUtility.addDays(end, 1);
        }
        return new Date[] { start, end };
    }

    private static long timeOfDay(Date time) {
        // Milliseconds since the start of the time's day, e.g. 08:30 gives 30,600,000.
        return time.getTime() - DateUtility.getDate(time).getTime();
    }

    /**
     * The work periods of all shifts as one ordered list start, end, start, end, ... in which
     * overlapping or touching periods are joined.
     */
    private static ArrayList<Date> mergeWorkPeriods(HashMap<String, SKDCalendarInfo> shifts) {
        List<Date[]> periods = new ArrayList<Date[]>();
        for (SKDCalendarInfo info : shifts.values()) {
            periods.addAll(info.getWorkPeriods());
        }
        // Sorted by start only. Merging needs starts in order; ends can fall in any order.
        Collections.sort(periods, (a, b) -> a[0].compareTo(b[0]));
        ArrayList<Date> merged = new ArrayList<Date>();
        for (Date[] p : periods) {
            int last = merged.size() - 1;
            // merged always holds start and end pairs, so last is an end. A start not after it
            // (touching included) joins the period. Example: 8–12, 11–14, 12–13, 15–16 gives 8,
            // 14, 15, 16.
            if (last > 0 && !p[0].after(merged.get(last))) {
                // A period inside the joined one leaves its end as it is.
                if (p[1].after(merged.get(last))) {
                    merged.set(last, p[1]);
                }
            } else {
                merged.add(p[0]);
                merged.add(p[1]);
            }
        }
        return merged;
    }

    /** The project's activity queries as one where clause, kept from the first call until cleared. */
    public String getPopulateDataObjectsWhere(SKDProject project) throws MXException, RemoteException {
        // Kept per project id across users, so one project's where clause serves every caller
        // until cleared.
        Long id = Long.valueOf(project.getUniqueIDValue());
        String where = populateDataObjectsWhere.get(id);
        if (where == null) {
            where = project.getPopulateDataObjectsWhere();
            populateDataObjectsWhere.put(id, where);
        }
        return where;
    }

    /** Forgets the kept where clauses, so that changed project queries are read again. */
    public void clearPopulateDataObjectsWhere() {
        populateDataObjectsWhere.clear();
    }

    /**
     * Forgets the model and the work assignment schedules loaded for the user's views of the
     * project, so that the next view loads them again (its work orders and assignments as they
     * now stand).
     */
    public void removeFutureModel(UserInfo userInfo, String projectId) {
        if (userInfo != null && projectId != null) {
            // The model is keyed by user and project only. The schedules below are keyed by
            // sign-in too, and are also forgotten for this sign-in only.
            futureModels.remove(new SKDState(userInfo.getUserName(), projectId).getKey());
            gwaSchedules.remove(scheduleKey(userInfo, projectId));
            grSchedules.remove(scheduleKey(userInfo, projectId));
        }
    }

    /** A kept work assignment schedule belongs to a sign-in (its MAXSESSION id): a new sign-in reads the project again. */
    private static String scheduleKey(UserInfo userInfo, String projectId) {
        // Example: user u1 on session 7 for project 15 gives "u1/7/15". Without a user the key is
        // the project id alone.
        return userInfo == null ? projectId : userInfo.getUserName() + "/" + userInfo.getMaxSessionID() + "/" + projectId;
    }

    /**
     * A new instance of the data manager class the SKDOBJECT record names, made with the server
     * (a constructor taking MXServer) or without arguments; null when it cannot be made.
     */
    public Object getDataManagerInstance(SKDObjectManagerInfo objectManagerInfo) {
        try {
            // A new instance on every call, so managers keep no state between calls.
            Class<?> c = Class.forName(objectManagerInfo.getClassName());
            try {
                // The MXServer constructor is preferred; the no-argument constructor is used only
                // when that one is missing.
                return c.getConstructor(MXServer.class).newInstance(MXServer.getMXServer());
            } catch (NoSuchMethodException e) {
                return c.getConstructor().newInstance();
            }
        } catch (Exception e) {
            // Any failure, also from the constructor, is logged and gives null; the callers'
            // instanceof checks skip a null.
            getServiceLogger().error("Cannot create the data manager " + objectManagerInfo.getClassName(), e);
            return null;
        }
    }

    public DataManagerContext createDataManagerContext(UserInfo userInfo, MboRemote projectMbo, String objectName) {
        DefaultDataManagerContext context = new DefaultDataManagerContext();
        context.setUserInfo(userInfo);
        context.setProjectMbo(projectMbo);
        context.setObjectName(objectName);
        context.setLogger(getServiceLogger());
        context.setSqlLogger(getSqlLogger());
        return context;
    }

    /** The model of the project for the user's views: loaded once, kept until removed. */
    public Future<MXGanttModel> getFutureModel(UserInfo userInfo, String projectId) throws MXException, RemoteException {
        return getFutureModel(userInfo, projectId, null);
    }

    /** The model of the project for the user, loaded if not yet kept. */
    public MXGanttModel getModel(UserInfo userInfo, String projectId) throws MXException, RemoteException {
        try {
            // Blocks until the model is loaded. A failed load comes back as failedtoloadmodel with
            // its cause.
            return getFutureModel(userInfo, projectId).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new SchedulerException("failedtoloadmodel", e);
        }
    }

    /**
     * The graphical work assignment schedule of the project, loaded for the first caller (a view or a
     * dialog) of the sign-in and kept until removeFutureModel: the views and the assignment dialogs
     * share its selected week and week data. A load that fails gives a future that fails.
     */
    public Future<GWASchedule> loadScheduleGWA(String projectId, IProjectManagerCallback callback) {
        CompletableFuture<GWASchedule> future = new CompletableFuture<GWASchedule>();
        // The user's sign-in is part of the key, so another sign-in of the same user loads its own
        // schedule.
        String key = scheduleKey(callback.getUserInfo(), projectId);
        try {
            GWASchedule schedule = gwaSchedules.get(key);
            if (schedule == null) {
                schedule = new GWAProjectManager().loadProject(projectId, callback);
                // the week's resources, which the assignment actions read, are there from the start
                schedule.loadWeekData();
                gwaSchedules.put(key, schedule);
            }
            // The future is already complete when returned; get never waits.
            future.complete(schedule);
        } catch (MXException | RemoteException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * The graphical resource schedule of the project: the work assignment schedule, loaded as a
     * GRSchedule once for the sign-in and kept as loadScheduleGWA keeps it. A load that fails gives
     * a future that fails.
     */
    public Future<GRSchedule> loadScheduleGR(String projectId, IProjectManagerCallback callback) {
        CompletableFuture<GRSchedule> future = new CompletableFuture<GRSchedule>();
        String key = scheduleKey(callback.getUserInfo(), projectId);
        try {
            GRSchedule schedule = grSchedules.get(key);
            if (schedule == null) {
                // The manager is subclassed only to make a GRSchedule, so the cast of the result
                // holds.
                schedule = (GRSchedule) new GWAProjectManager() {
                    protected GWASchedule newSchedule(MboRemote project) {
                        return new GRSchedule(project);
                    }
                }.loadProject(projectId, callback);
                // Kept apart from gwaSchedules, so the two views do not share one schedule object.
                grSchedules.put(key, schedule);
            }
            future.complete(schedule);
        } catch (MXException | RemoteException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Reads the given activities of the model again from their records, through the refreshable
     * data managers of their objects (a work assignment schedule's own refresher when its objects
     * register none); the caller's list is refilled with the activities read again and returned.
     */
    public List<IMXActivity> refreshSelectedActivities(IMXGanttModel model, UserInfo userInfo, MboRemote project,
            List<IMXActivity> activities, boolean selectedOnly) throws MXException, RemoteException {
        Map<String, List<IMXActivity>> byObject = new HashMap<String, List<IMXActivity>>();
        for (IMXActivity activity : activities) {
            // Null entries are dropped; they are not in the returned list either.
            if (activity == null) {
                continue;
            }
            // Activities are grouped by object, because each object has its own data managers.
            String objectName = activity.getString("_OBJECTNAME");
            List<IMXActivity> list = byObject.get(objectName);
            if (list == null) {
                list = new ArrayList<IMXActivity>();
                byObject.put(objectName, list);
            }
            list.add(activity);
        }
        HashMap<String, SKDObjectInfo> objects = getSKDDD().getObjectInfoMapBySKDObjectName("SKDACTIVITY");
        for (Map.Entry<String, List<IMXActivity>> entry : byObject.entrySet()) {
            boolean refreshed = false;
            SKDObjectInfo info = objects == null ? null : objects.get(entry.getKey());
            if (info != null) {
                // Every refreshable manager registered for the object reloads the group, not only
                // the first.
                for (Iterator<SKDObjectManagerInfo> it = info.getObjectManagerInfoIterator(); it.hasNext();) {
                    Object manager = getDataManagerInstance(it.next());
                    if (manager instanceof RefreshableDataManager) {
                        ((RefreshableDataManager) manager).reloadDataObjects(model, project, entry.getKey(), entry.getValue(), selectedOnly);
                        refreshed = true;
                    }
                }
            }
            // The work assignment refresher is used only when no registered manager took the group
            // and the model is a work assignment schedule. Otherwise the group is returned as it
            // is.
            if (!refreshed && model instanceof GWASchedule) {
                new RefreshGWActivityDataManager(MXServer.getMXServer()).reloadDataObjects(model, project, entry.getKey(), entry.getValue(), selectedOnly);
            }
        }
        // The caller's list is refilled group by group in map order, so the original order is not
        // kept.
        activities.clear();
        for (List<IMXActivity> list : byObject.values()) {
            activities.addAll(list);
        }
        return activities;
    }

    /** Reads all the activities of the model again from their records. */
    public void refreshModel(UserInfo userInfo, MboRemote project, MXGanttModel model) throws MXException, RemoteException {
        List<IMXActivity> all = new ArrayList<IMXActivity>();
        // Starts at the root, so the root is in the list too; activities with selectedOnly false
        // also get their children reloaded.
        collect(model, model.getRootNode(), all);
        refreshSelectedActivities(model, userInfo, project, all, false);
    }

    private static void collect(IMXGanttModel model, IMXActivity activity, List<IMXActivity> all) {
        // Depth first, each parent before its children; the recursion goes as deep as the tree.
        if (activity == null) {
            return;
        }
        all.add(activity);
        for (int i = 0; i < model.getChildNodeCount(activity); i++) {
            collect(model, model.getChildNode(activity, i), all);
        }
    }

    /**
     * Deletes the project's uncommitted constraints that repeat a committed constraint (such as
     * the one a refresh made of the relation a split wrote) or an earlier one between the same two
     * activities.
     */
    public void deleteUncommitedDuplicateConstraints(long projectId, UserInfo userInfo) throws MXException, RemoteException {
        // A null modified counts as committed. For each pair of activities the committed
        // constraint stays; when none is committed, the one with the lowest id stays. Example:
        // committed 5 with uncommitted 9 and 12 deletes 9 and 12; with no committed one, 12 is
        // deleted and 9 stays.
        update(userInfo, "delete from skdconstraint c where c.skdprojectid = ? and c.modified = 1 and exists (select 1 from skdconstraint d"
                + " where d.skdprojectid = c.skdprojectid and d.fromactivityid = c.fromactivityid and d.toactivityid = c.toactivityid"
                + " and (coalesce(d.modified, 0) = 0 or d.skdconstraintid < c.skdconstraintid))", projectId);
    }

    private int update(UserInfo userInfo, String sql, Object... values) throws MXException, RemoteException {
        // Runs on the user's connection and commits at once, apart from any MBO transaction. The
        // connection is freed in every case.
        ConnectionKey key = userInfo.getConnectionKey();
        Connection connection = getDBConnection(key);
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                // Values are bound in order to the statement's ? marks, the first to index 1.
                ps.setObject(i + 1, values[i]);
            }
            int count = ps.executeUpdate();
            ps.close();
            connection.commit();
            return count;
        } catch (SQLException e) {
            throw new SchedulerException("failedtosaveactivities", e);
        } finally {
            freeDBConnection(key);
        }
    }

    /**
     * Whether the commit of the project runs as a background job: when more activities wait to
     * be committed than skd.commit.asyncthreshold allows (no threshold: never).
     */
    public boolean asyncCommitNeeded(SKDProjectRemote project) throws MXException, RemoteException {
        String threshold = MXServer.getMXServer().getProperty("skd.commit.asyncthreshold");
        // A missing or blank threshold means the commit never runs in the background. A threshold
        // that is not a number throws NumberFormatException.
        if (threshold == null || threshold.trim().length() == 0) {
            return false;
        }
        MboSetRemote pending = project.getMboSet("$SKDCOMMITCOUNT", "SKDACTIVITY", "skdprojectid = :skdprojectid and modified = 1");
        // Strictly more than the threshold: with 500, exactly 500 pending activities still commit
        // at once.
        return pending.count() > Integer.parseInt(threshold.trim());
    }

    public void commitScenario(UserInfo userInfo, String projectId) throws MXException, RemoteException {
        commit(userInfo, projectId, null, false);
    }

    public void commitScenario(UserInfo userInfo, String projectId, String ids) throws MXException, RemoteException {
        commit(userInfo, projectId, ids, false);
    }

    public void commitMaxSchedule(UserInfo userInfo, String projectId, boolean commitConstraints) throws MXException, RemoteException {
        commit(userInfo, projectId, null, commitConstraints);
    }

    public void commitMaxSchedule(UserInfo userInfo, String projectId, String ids, boolean commitConstraints) throws MXException, RemoteException {
        commit(userInfo, projectId, ids, commitConstraints);
    }

    public void commitModifiedModelChanges(UserInfo userInfo, String projectId) throws MXException, RemoteException {
        commit(userInfo, projectId, null, false);
    }

    public void commitModifiedModelChanges(UserInfo userInfo, String projectId, String ids, String objectName) throws MXException, RemoteException {
        commit(userInfo, projectId, ids, false);
    }

    public void commitModifiedModelChanges(UserInfo userInfo, String projectId, boolean commitConstraints) throws MXException, RemoteException {
        commit(userInfo, projectId, null, commitConstraints);
    }

    public void commitModifiedModelChanges(UserInfo userInfo, String projectId, String ids, String objectName, boolean commitConstraints)
            throws MXException, RemoteException {
        commit(userInfo, projectId, ids, commitConstraints);
    }

    /**
     * Writes the project's changed activities (all, or the given object ids) back to their work
     * orders; with commitConstraints the project's changed constraints are committed too.
     */
    private void commit(UserInfo userInfo, String projectId, String ids, boolean commitConstraints) throws MXException, RemoteException {
        MboSetRemote projects = getMboSet("SKDPROJECT", userInfo);
        MboRemote project = projects.getMboForUniqueId(Long.parseLong(projectId));
        // An unknown project id commits nothing and raises no error; an id that is not numeric
        // throws NumberFormatException.
        if (project == null) {
            return;
        }
        // Only activities marked modified are passed; ids narrows them further to the given object
        // ids.
        MboSetRemote changed = project.getMboSet("$SKDCOMMIT", "SKDACTIVITY", "skdprojectid = :skdprojectid and modified = 1");
        new ActivityMaxDataManager(MXServer.getMXServer()).commitChanges(project, changed, ids);
        if (commitConstraints) {
            // Constraints are marked committed only after the activities were written back.
            update(userInfo, "update skdconstraint set modified = 0 where skdprojectid = ? and modified = 1", project.getUniqueIDValue());
        }
    }

    /**
     * The model of the project for the user's views: loaded once (by the project manager, in the
     * calling thread) and kept until the state is cleared or the model is removed.
     */
    public Future<MXGanttModel> getFutureModel(final UserInfo userInfo, final String projectId, SKDAppServiceCache cache) {
        // The key holds user and project only, so every sign-in of a user shares one model.
        String key = new SKDState(userInfo.getUserName(), projectId).getKey();
        FutureTask<MXGanttModel> task = new FutureTask<MXGanttModel>(new Callable<MXGanttModel>() {
            public MXGanttModel call() throws Exception {
                return new ProjectManager().loadProject(projectId, new IProjectManagerCallback() {
                    public UserInfo getUserInfo() {
                        return userInfo;
                    }
                });
            }
        });
        // Only the caller whose task went into the map runs the load; any other caller gets that
        // same future and waits on get until it is done.
        Future<MXGanttModel> model = futureModels.putIfAbsent(key, task);
        if (model == null) {
            // The load runs in this thread, so this call returns only when the model is loaded or
            // failed. A failed future stays kept, and later callers get the same failure until the
            // model is removed.
            task.run();
            model = task;
        }
        return model;
    }

    /** Forgets the model kept for the state's user and project. */
    public void clearState(SKDState state) {
        futureModels.remove(state.getKey());
    }

    /** The messages and date patterns of the user's language for a scheduler application. */
    public SKDUIInfo getSKDUIInfo(UserInfo userInfo, String appName) throws MXException, RemoteException {
        return new SKDUIInfo(appName, userInfo.getLocale(), userInfo.getLangCode());
    }

    /**
     * The applications of the list the user may open (READ granted), each with its description
     * (MAXAPPS), in the list's order; the descriptions are also put in appDesc.
     */
    public Map<String, String> getAuthAppDescMap(UserInfo userInfo, List<String> apps, HashMap<String, String> appDesc) throws MXException, RemoteException {
        // Keeps the order of the given list.
        Map<String, String> auth = new LinkedHashMap<String, String>();
        ProfileRemote profile = MXServer.getMXServer().getProfile(userInfo);
        for (String app : apps) {
            // Applications without READ are left out of both maps.
            if (!profile.getAppOptionAuth(app, "READ", null)) {
                continue;
            }
            String desc = getAppDesc(userInfo, app);
            appDesc.put(app, desc);
            auth.put(app, desc);
        }
        return auth;
    }

    /** The description of the application (MAXAPPS), else its name. */
    public String getAppDesc(UserInfo userInfo, String app) throws MXException, RemoteException {
        MboSetRemote set = MXServer.getMXServer().getMboSet("MAXAPPS", userInfo);
        SqlFormat where = new SqlFormat("app = :1");
        where.setObject(1, "MAXAPPS", "APP", app);
        set.setWhere(where.format());
        MboRemote a = set.getMbo(0);
        // An empty description, or no MAXAPPS row, gives the application's name.
        String desc = a == null || a.getString("DESCRIPTION").length() == 0 ? app : a.getString("DESCRIPTION");
        // Closed here, since the set is made on each call.
        set.close();
        return desc;
    }
}
