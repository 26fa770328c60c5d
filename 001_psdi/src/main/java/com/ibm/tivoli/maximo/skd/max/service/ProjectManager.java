/*
 * Builds a Schedule for one scheduling project record. loadProject finds the SKDPROJECT row by id
 * with an exact-match query, and createScheduleFromProject then fills the schedule in a fixed
 * sequence of steps. Each step reads the project record, the lazily looked-up SCHEDULER service or
 * the callback's user info, and writes into the schedule, so later steps depend on values set by
 * earlier ones. The project's actual start and end are read straight from the database with a
 * min/max query over its activities. Several steps only log or print their failures and carry on,
 * so a schedule may come back with some parts left at defaults.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.GanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivityPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXResourcePropertyInfo;
import com.ibm.tivoli.maximo.skd.model.SKDActionInfo;
import com.ibm.tivoli.maximo.skd.service.IProjectManager;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceCache;
import com.ibm.tivoli.maximo.skd.util.AppUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.Range;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.util.StringUtility;

public class ProjectManager implements IProjectManager {
    /**
     * Cached SCHEDULER service, filled only through getScheduler; setCalendarAndShiftInfo relies
     * on it because it reads this field directly.
     */
    SKDAppService scheduler = null;

    /**
     * Returns the cached service and looks it up on first use; on a lookup exception the trace is
     * printed, null is returned and the field stays null, so the next call tries again.
     */
    SKDAppService getScheduler() {
        if (scheduler == null) {
            try {
                scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
            } catch (RemoteException | MXException e) {
                e.printStackTrace();
            }
        }
        return scheduler;
    }

    @Override
    public Schedule loadProject(String projectId, IProjectManagerCallback callback) throws RemoteException, MXException {
        MboRemote project = getProjectForId(projectId, callback);
        // When no project matches, a warning is logged and null is returned rather than an
        // exception thrown, so callers must check the result.
        if (project == null) {
            Log.warn("No Project Could be Loaded for {}", new Object[]{projectId});
            return null;
        }
        return createScheduleFromProject(project, callback);
    }

    /**
     * Order matters. setUserInfo supplies the created user, and setProjectDetails supplies the
     * project id, app service cache and project dates that setCalendarAndShiftInfo reads.
     * setScheduleColumnInfo must fill the table config before yornColumns and setDataManager read
     * its columns. setProjectDetails, setSchedulerProperties and setScheduleColumnInfo call
     * getScheduler, which fills the field that setCalendarAndShiftInfo uses.
     */
    Schedule createScheduleFromProject(MboRemote project, IProjectManagerCallback callback) throws RemoteException, MXException {
        Schedule schedule = new Schedule(project);
        setUserInfo(project, schedule, callback);
        setProjectDetails(project, schedule, callback);
        setSchedulerProperties(project, schedule, callback);
        setScheduleColumnInfo(project, schedule, callback);
        // Stores the YORN column ids under the YORN_COLS key, so it must run after the columns are
        // added.
        schedule.setUserData("YORN_COLS", yornColumns(schedule));
        setCalendarAndShiftInfo(project, schedule, callback);
        setScheduleActions(project, schedule, callback);
        setGanttConfig(project, schedule, callback);
        setDataManager(project, schedule, callback);
        setResourceManager(project, schedule, callback);
        return schedule;
    }

    /**
     * The Maximo-backed resource manager is wrapped in a caching one; on a RemoteException the
     * trace is printed and no resource manager is set.
     */
    void setResourceManager(MboRemote project, Schedule schedule, IProjectManagerCallback callback) {
        try {
            schedule.setResourceManager(new CachedResourceManager(new ResourceMaxManager( MXServer.getMXServer())));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void setDataManager(MboRemote project, Schedule schedule, IProjectManagerCallback callback) {
        try {
            ActivityMaxDataManager dm = new ActivityMaxDataManager(getMXServer());
            ConstraintMaxDataManager constraintDataManager = new ConstraintMaxDataManager(getMXServer());
            // The spec names the WORKORDER object and every column now in the table config, so it
            // sees only the columns added by setScheduleColumnInfo.
            DataSpec spec = new DataSpec("WORKORDER", schedule.getTableConfig().getAllColumnsNames(), null, null, 50);
            // The paging manager joins the activity and constraint data managers with the spec; on
            // a RemoteException no paging manager is set.
            PagingManager pager = new PagingManager(schedule, dm, constraintDataManager, spec);
            schedule.setPagingManager(pager);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void setSchedulerProperties(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws MXException {
        // SETUP PROPERTIES
        Properties props = new Properties();
        // Any failure here, including an Error or a null service, is only logged, so the schedule
        // always gets a Properties object, empty if the service call failed.
        try {
            props.putAll(getScheduler().getALLSKDViewerProperties());
            if (Log.isDebug()) {
                // Keys are sorted so the debug listing comes out in key order.
                List keys = new ArrayList<Object>(props.keySet());
                Collections.sort(keys);
                for (Object k : keys) {
                    Log.debug("SCHEDULER PROPERTY: {}={}", new Object[]{k, props.getProperty(String.valueOf(k))});
                }
            }

        } catch (Throwable t) {
            Log.error("Failed to load Scheduler Properties", t);
        }
        schedule.setProperties(props);
    }

    /** The ids of the schedule's flag (YORN) columns, whose values the views send as booleans. */
    List<String> yornColumns(Schedule schedule) {
        List<String> ids = new ArrayList<String>();
        // Only YORN-typed columns are kept; for example, if NAME is text and MILESTONE is YORN,
        // the result is just ["MILESTONE"].
        for (Column c : schedule.getTableConfig().getColumnsForMaxType(new int[] { MaxType.YORN })) {
            ids.add(c.getId());
        }
        return ids;
    }

    void setScheduleColumnInfo(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException {
        // Column definitions come from the scheduler's Gantt configuration for the current user
        // and project; setGanttConfig fetches the same info again.
        GanttConfigInfo gi = getScheduler().getGanttConfigInfo(callback.getUserInfo(), project);
        Iterator<String> activityNames = gi.getActivityPropertyNames();
        while (activityNames.hasNext()) {
            MXActivityPropertyInfo pi = (MXActivityPropertyInfo) gi.getActivityPropertyInfo(activityNames.next());
            // HIGHLIGHTED never becomes a table column; this comparison is case-insensitive, like
            // every name check in this method.
            if ("HIGHLIGHTED".equalsIgnoreCase(pi.getPropertyName())) {
                continue;
            }
            Log.debug("Adding Columns: {}", new Object[]{pi.getPropertyName()});
            Column c = new Column();
            c.setId(pi.getPropertyName());
            c.setLabel(pi.getTitle());
            c.setType(pi.isInternal() ? Column.Type.Internal : Column.Type.Data);
            c.setDataType(pi.getDataType());
            // Always-visible properties are shown and cannot be hidden; other properties show only
            // when flagged for the table, and they may be hidden.
            c.setVisible(pi.isAlwaysVisible() || pi.showTable());
            c.setCanHide(!pi.isAlwaysVisible());
            c.setCanGroup(pi.canBeGrouped());
            c.setCanSort(pi.canBeSorted());
            // A zero or negative width leaves the Column's own default in place.
            if (pi.getWidth() > 0) {
                c.setWidth(pi.getWidth());
            }
            c.setCanFilter(pi.isFilterable());
            c.setCanPrint(true);

            // Only the names in this list are made editable here; every other column is left as
            // Column constructs it.
            if ("startTime".equalsIgnoreCase(pi.getPropertyName()) || "endTime".equalsIgnoreCase(pi.getPropertyName())
                    || "PCPHYS".equalsIgnoreCase(pi.getPropertyName()) || "INTERRUPTIBLE".equalsIgnoreCase(pi.getPropertyName())
                    || "INTSHIFT".equalsIgnoreCase(pi.getPropertyName()) || "SNECONSTRAINT".equalsIgnoreCase(pi.getPropertyName())
                    || "FNLCONSTRAINT".equalsIgnoreCase(pi.getPropertyName()) || "TARGSTARTDATE".equalsIgnoreCase(pi.getPropertyName())
                    || "TARGCOMPDATE".equalsIgnoreCase(pi.getPropertyName()) || "WOPRIORITY".equalsIgnoreCase(pi.getPropertyName())
                    || "NAME".equalsIgnoreCase(pi.getPropertyName()) || "MXDURATION".equalsIgnoreCase(pi.getPropertyName())
                    || "MILESTONE".equalsIgnoreCase(pi.getPropertyName()) || "SUPERVISOR".equalsIgnoreCase(pi.getPropertyName())) {

                c.setCanEdit(true);
            }

            // The id column stays in the table but is kept out of view, export, print, sort and
            // filter, and it is given the largest short order value.
            if ("id".equalsIgnoreCase(pi.getPropertyName())) {
                c.setCanExport(false);
                c.setCanHide(false);
                c.setVisible(false);
                c.setCanPrint(false);
                c.setCanSort(false);
                c.setCanFilter(false);
                c.setOrder(Short.MAX_VALUE);
                c.setHidden(true);
            }

            schedule.getTableConfig().addColumn(c);
        }
        // Five internal columns are appended after the property columns; each is both set
        // invisible and marked hidden.
        Column duration = schedule.getTableConfig().addColumn(Column.internal("DUR", 9)).setVisible(false);
        duration.setHidden(true);
        
        Column cpmDescendents = schedule.getTableConfig().addColumn(Column.internal("_TG_DESENDANTS")).setVisible(false);
        cpmDescendents.setHidden(true);

        Column ganttCalendar = schedule.getTableConfig().addColumn(Column.internal("_GCAL")).setVisible(false);
        ganttCalendar.setHidden(true);
        
        Column nwParts = schedule.getTableConfig().addColumn(Column.internal("_NWPARTS")).setVisible(false);
        nwParts.setHidden(true);

        Column cpmEnforceLag = schedule.getTableConfig().addColumn(Column.internal("_TG_DESENDANTS_EnforceLeadLag")).setVisible(false);
        cpmEnforceLag.setHidden(true);
    }

    void setGanttConfig(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException {
        // Every activity and resource property, including the HIGHLIGHTED one that the table
        // skips, is copied into the schedule's Gantt config.
        GanttConfigInfo gi = getScheduler().getGanttConfigInfo(callback.getUserInfo(), project);
        Iterator<String> activityNames = gi.getActivityPropertyNames();
        while (activityNames.hasNext()) {
            MXActivityPropertyInfo pi = (MXActivityPropertyInfo) gi.getActivityPropertyInfo(activityNames.next());
            Log.debug("Adding Activity property info: {}", new Object[]{pi.getPropertyName()});

            schedule.getGanttConfig().addActivityPropertyInfo(pi);
        }
        Iterator<String> resourceNames = gi.getResourcePropertyNames();
        while (resourceNames.hasNext()) {
            MXResourcePropertyInfo pi = (MXResourcePropertyInfo) gi.getResourcePropertyInfo(resourceNames.next());
            Log.debug("Adding Resource property info: {}", new Object[]{pi.getPropertyName()});
            schedule.getGanttConfig().addResourcePropertyInfo(pi);
        }

    }

    void setScheduleActions(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException {
        // Looks the service up directly instead of through getScheduler, so this step does not
        // fill the cached field.
        SKDAppService scheduler = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        UserInfo userInfo = callback.getUserInfo();
        HashMap<String, HashMap<String, SKDActionInfo>> returnInfo = null;
        String baseLang = scheduler.getMaxVar().getString("BASELANGUAGE", "");
        String userLang = userInfo.getLangCode();
        // Localized action titles are fetched only when both language codes are present and the
        // user's language differs from the base language, ignoring case.
        if (baseLang != null && userLang != null && !userLang.equalsIgnoreCase(baseLang)) {
            returnInfo = scheduler.getActionTitle(userInfo, scheduler.getSKDDD().getActionInfo(project.getString("usewith")), project
                    .getString("usewith"));
        }

        // Falls back to the untranslated action info when the languages match, a code is missing,
        // or getActionTitle returned null.
        if (returnInfo != null) {
            schedule.setSkdActionInfo(returnInfo);
        } else {
            schedule.setSkdActionInfo(scheduler.getSKDDD().getActionInfo(project.getString("usewith")));
        }
        // The uid-keyed action info is set in every case, whatever the language.
        schedule.setSkdActionUidInfo(scheduler.getSKDDD().getUidActionInfo());

    }

    void setCalendarAndShiftInfo(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws SchedulerException, RemoteException {
        // Uses the project dates set earlier by setProjectDetails; when there is no range, the
        // calendar update is skipped.
        Range<Date> calDates = (Range) schedule.getProjectStartEnd();
        if (calDates != null) {
            try {
                // Reads the scheduler field directly, so getScheduler must already have run; it
                // also needs the created user and the app service cache from earlier steps. An
                // MXException is printed and loading continues.
                scheduler.updateCalendarInfoInProject(project, schedule.getCreatedUserInfo(), schedule, calDates.getStart(), calDates.getEnd(),
                        schedule.getAppServiceCache(), false);
            } catch (MXException e) {
                e.printStackTrace();
            }
        }

    }

    void setProjectDetails(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException {
        // The project id is set first because the app service cache on the next line is keyed by
        // it.
        schedule.setProjectId(project.getString("skdprojectid"));
        schedule.setAppServiceCache(new SKDAppServiceCache(schedule.getProjectId()));
        schedule.setProjectName(project.getString("name"));
        schedule.setProjectDescription(project.getString("description"));
        schedule.setScenarioName(project.getString("scenarioname"));
        schedule.setDefaultScenario(project.getBoolean("dfltscenario"));
        schedule.setLocalizedScenarioTitle(project.getThisMboSet().getMboSetInfo().getMboValueInfo("scenarioname").getTitle());
        schedule.setUseWith(project.getString("usewith"));
        // Stores the internal value behind the project type's translated value.
        schedule.setProjectType(((Mbo) project).getTranslator().toInternalString("projecttype", project.getString("projecttype")));
        schedule.setCalendarNum(project.getString("calnum"));
        schedule.setOrgId(project.getString("ORGID"));
        schedule.setAssignStartDate(project.getDate("startassigndate"));
        schedule.setViewType(project.getBoolean("viewtype"));
        schedule.setShowMaintOperFlag(project.getBoolean("showmaintoper"));
        schedule.setRollingProject(project.getBoolean("rolling"));
        schedule.setRestrictWorkToDates(project.getBoolean("daterestrict"));
        schedule.setProjectStartOffsetDays(project.getInt("sdayoffset"));
        schedule.setProjectEndOffsetDays(project.getInt("edayoffset"));

        try {
            // Any failure to translate or map the calculation method, not only an MXException,
            // leaves the percent complete type at NONE.
            String method = ((Mbo) project).getTranslator().toInternalString("projecalcmethod", project.getString("projecalcmethod"));
            schedule.setPercentCompleteType(AppUtil.toPercentCompleteType(method));
        } catch (Throwable t) {
            schedule.setPercentCompleteType(IMXGanttModel.PercentCompleteType.NONE);
        }

        // from AppService:
        DateRange calDates = getScheduler().getCalendarDates(project);
        // Three ranges are filled in turn: calendar dates and planned project dates from the
        // scheduler service, then actual dates from the activity table, before normalizeDates
        // runs.
        schedule.getCalendarStartEnd().set((Range) calDates);

        Range<Date> projectDates = (Range) getScheduler().getProjectDates(project);
 
        schedule.getProjectStartEnd().set(projectDates);

        schedule.getActualProjectStartEnd().set((Range) getDatesFromActualData(project, schedule, callback));
        schedule.normalizeDates();
      
    }

    /**
     * Reads the earliest activity start and the latest activity end for the project in one query,
     * on the connection tied to the current user's connection key.
     */
    private DateRange getDatesFromActualData(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException {
        Log.debug("Attempting to udpate project start/end from database for project {}", new Object[]{schedule.getProjectId()});
        MXServer mxServer = MXServer.getMXServer();
        DBManager dbManager = mxServer.getDBManager();
        Connection connection = dbManager.getConnection(callback.getUserInfo().getConnectionKey());
        DateRange range = new DateRange();
        try {
            final PreparedStatement ps = connection.prepareStatement("select min(STARTTIME) as minstart, max(ENDTIME) as maxend from SKDACTIVITY where SKDPROJECTID = ?");
            final NumberFormat numberFormat = NumberFormat.getInstance();
            // The id is parsed with the default-locale NumberFormat, which accepts grouping
            // separators; in a US locale, "1,234" parses to 1234.
            final long projectIdAsLong = numberFormat.parse(schedule.getProjectId()).longValue();

            ps.setLong(1, projectIdAsLong);
            ResultSet rs = ps.executeQuery();
            // Extract data from result set
            if (rs.next()) {
                //Retrieve by column name
                range.set(rs.getTimestamp("minstart"), rs.getTimestamp("maxend"));
                Log.debug("Project {} Start/End updated to {}", new Object[]{schedule.getProjectId(), range});

            } else {
                Log.debug("Project {} Has no records from which to get start/end", new Object[]{schedule.getProjectId()});
            }
            rs.close();
            ps.close();

        } catch (Throwable t) {
            Log.error("Failed to get start/end times for project: " + schedule.getProjectId(), t);
        } finally {

            // The connection is freed by its connection key on every path, including after a
            // failure.
            if (connection != null) {
                dbManager.freeConnection(callback.getUserInfo().getConnectionKey());
            }
        }
        return range;
    }

    void setUserInfo(MboRemote project, Schedule schedule, IProjectManagerCallback callback) throws RemoteException, MXException {
        // The current user is recorded before any lookup of the creator.
        schedule.setCurrentUserInfo(callback.getUserInfo());

        // set the user information of the project creator, falling back to the current user
        String createdByUserId = project.getString("CREATEBY");
        // When there is no creator id, the method returns here and the created user info is not
        // set.
        if (StringUtility.isEmpty(createdByUserId)) {
            return;
        }
        SecurityService securityService = (SecurityService) getMXServer().lookup("SECURITY");
        UserInfo userInfo = callback.getUserInfo();
        UserInfo createdByUserInfo;
        try {
            createdByUserInfo = securityService.getUserInfo(createdByUserId);
        } catch (MXAccessException e) {
            createdByUserInfo = userInfo;
        }
        schedule.setCreatedUserInfo(createdByUserInfo);

    }

    MboRemote getProjectForId(String projectId, IProjectManagerCallback callback) throws RemoteException, MXException {

        MboSetRemote projectSet = getMXServer().getMboSet("SKDPROJECT", callback.getUserInfo());
        // Exact matching makes the query compare the whole id rather than a pattern.
        projectSet.setQbeExactMatch(true);
        projectSet.setQbe("SKDPROJECTID", projectId);

        // Takes the first matching record; this is null when nothing matches.
        MboRemote project = projectSet.getMbo(0);
        if (project == null) {
            return null;
        }
        return project;
    }

    MXServer getMXServer() throws RemoteException {
        // Every server access in this class except getScheduler, setResourceManager and
        // setScheduleActions goes through this method.
        return MXServer.getMXServer();
    }
}
