/*
 * Extends the library's general model, which holds the activity and resource trees, constraints
 * and reservations, and adds project fields that a loader fills through plain setters. The
 * calendar enters through setMergedWorkPeriods, which also derives the non-work list. Dates live
 * in four DateRange objects: the calendar's, the project's own, the saved activities' and the
 * views'. normalizeDates ties them together and reads the first three, so those must be filled
 * before it runs. Tree lookups (resource by id, parents, children, date min and max) iterate or
 * recurse over the library's tree from its root.
 */
package com.ibm.tivoli.maximo.skd.model;

import com.ibm.tivoli.maximo.skd.service.SKDAppServiceCache;
import com.ibm.tivoli.maximo.util.DateRange;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvReservation;
import ilog.views.gantt.IlvResource;
import ilog.views.gantt.model.general.IlvGeneralModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import psdi.app.common.DateUtility;
import psdi.security.UserInfo;

/**
 * The Gantt model of a scheduler project: activities, resources, constraints and reservations,
 * with the project's calendar and details (its SKDPROJECT record's settings, dates,
 * configuration and actions).
 */
public class MXGanttModel extends IlvGeneralModel implements IMXGanttModel, IMXGanttCommonConstant {

    private static final long serialVersionUID = 1L;

    private String projectId;
    /**
     * Both lists hold alternating dates. The non-work list is rebuilt only by
     * setMergedWorkPeriods, so setting work periods any other way leaves it out of step.
     */
    private ArrayList<Date> mergedWorkPeriods = new ArrayList<Date>();
    private ArrayList<Date> mergedNonWorkPeriod = new ArrayList<Date>();
    private HashMap<String, SKDCalendarInfo> workHourList = new HashMap<String, SKDCalendarInfo>();
    private HashMap<String, SKDCalendarInfo> shiftCalendarInfo = new HashMap<String, SKDCalendarInfo>();
    private String projectName;
    private String resourceDisplay;
    private String weekday;
    private boolean allowPastLoad;
    private boolean alternateAvail;
    private String projectDescription;
    private String scenarioName;
    private boolean defaultScenario;
    private String localizedScenarioTitle;
    private String useWith;
    private String projectType;
    private String calendarNum;
    private String orgId;
    private Date assignStartDate;
    private boolean viewType;
    private boolean showMaintOperFlag;
    private boolean rollingProject;
    private boolean restrictWorkToDates;
    private int projectStartOffsetDays;
    private int projectEndOffsetDays;
    private PercentCompleteType percentCompleteType;
    private Properties properties;
    private HashMap<String, HashMap<String, SKDActionInfo>> skdActionInfo;
    /**
     * The actions again, keyed by a long uid instead of by object and name.
     */
    private HashMap<Long, SKDActionInfo> skdActionUidInfo;
    private UserInfo createdUserInfo;
    private UserInfo currentUserInfo;
    private SKDAppServiceCache appServiceCache;
    /**
     * Created up front, so getGanttConfig and getGanttConfigInfo never return null, and both
     * return this same object.
     */
    private GanttConfig ganttConfig = new GanttConfig();
    /**
     * The four ranges are final and changed only in place, so a range handed out by a getter shows
     * later changes.
     */
    private final DateRange calendarStartEnd = new DateRange();
    private final DateRange projectStartEnd = new DateRange();
    private final DateRange actualProjectStartEnd = new DateRange();
    private final DateRange actualStartEnd = new DateRange();

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public ArrayList<Date> getMergedWorkPeriods() {
        return mergedWorkPeriods;
    }

    /**
     * Sets the merged work periods (start, end, ...); the non-work periods become the times
     * around them: from the first day's midnight to the first start (when it starts later), each
     * end to the next start, and the last end to the next midnight.
     */
    public void setMergedWorkPeriods(ArrayList<Date> workPeriods) {
        // The caller's list is kept by reference, so changes made to it later show here but do not
        // rebuild the non-work list.
        mergedWorkPeriods = workPeriods;
        // The non-work list starts as a copy of the work dates. A null list throws
        // NullPointerException here, and an empty list leaves both lists empty.
        mergedNonWorkPeriod = new ArrayList<Date>(workPeriods);
        if (!workPeriods.isEmpty()) {
            // For example, work from 08:00 to 12:00 and from 13:00 to 17:00 on day D gives the
            // copy [08, 12, 13, 17]. Midnight of D is before 08, so it is put in front, giving
            // [00, 08, 12, 13, 17]. Appending midnight of D+1 then gives the gaps 00–08, 12–13 and
            // 17–24.
            Date firstDay = DateUtility.getDate(workPeriods.get(0));
            if (firstDay.before(workPeriods.get(0))) {
                mergedNonWorkPeriod.add(0, firstDay);
            } else {
                // When work starts at midnight there is no leading gap, so the first start is
                // dropped. For example, [00:00, 06:00] becomes [06:00] and then [06:00, D+1
                // 00:00].
                mergedNonWorkPeriod.remove(0);
            }
            // The trailing gap closes at the midnight after the day holding the last work date.
            mergedNonWorkPeriod.add(DateUtility.addDays(DateUtility.getDate(workPeriods.get(workPeriods.size() - 1)), 1));
        }
    }

    public ArrayList<Date> getMergedNonWorkPeriod() {
        return mergedNonWorkPeriod;
    }

    public HashMap<String, SKDCalendarInfo> getWorkHourList() {
        return workHourList;
    }

    public void setWorkHourList(HashMap<String, SKDCalendarInfo> workHourList) {
        this.workHourList = workHourList;
    }

    public HashMap<String, SKDCalendarInfo> getShiftCalendarInfo() {
        return shiftCalendarInfo;
    }

    public void setShiftCalendarInfo(HashMap<String, SKDCalendarInfo> shiftCalendarInfo) {
        this.shiftCalendarInfo = shiftCalendarInfo;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public void setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
    }

    public boolean isDefaultScenario() {
        return defaultScenario;
    }

    public void setDefaultScenario(boolean defaultScenario) {
        this.defaultScenario = defaultScenario;
    }

    public String getLocalizedScenarioTitle() {
        return localizedScenarioTitle;
    }

    public void setLocalizedScenarioTitle(String localizedScenarioTitle) {
        this.localizedScenarioTitle = localizedScenarioTitle;
    }

    public String getUseWith() {
        return useWith;
    }

    public void setUseWith(String useWith) {
        this.useWith = useWith;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public String getCalendarNum() {
        return calendarNum;
    }

    public void setCalendarNum(String calendarNum) {
        this.calendarNum = calendarNum;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getAssignStartDate() {
        return assignStartDate;
    }

    public void setAssignStartDate(Date assignStartDate) {
        this.assignStartDate = assignStartDate;
    }

    public boolean isViewType() {
        return viewType;
    }

    public void setViewType(boolean viewType) {
        this.viewType = viewType;
    }

    public boolean getShowMaintOperFlag() {
        return showMaintOperFlag;
    }

    public void setShowMaintOperFlag(boolean showMaintOperFlag) {
        this.showMaintOperFlag = showMaintOperFlag;
    }

    public boolean isRollingProject() {
        return rollingProject;
    }

    public void setRollingProject(boolean rollingProject) {
        this.rollingProject = rollingProject;
    }

    public boolean isRestrictWorkToDates() {
        return restrictWorkToDates;
    }

    public void setRestrictWorkToDates(boolean restrictWorkToDates) {
        this.restrictWorkToDates = restrictWorkToDates;
    }

    public int getProjectStartOffsetDays() {
        return projectStartOffsetDays;
    }

    public void setProjectStartOffsetDays(int projectStartOffsetDays) {
        this.projectStartOffsetDays = projectStartOffsetDays;
    }

    public int getProjectEndOffsetDays() {
        return projectEndOffsetDays;
    }

    public void setProjectEndOffsetDays(int projectEndOffsetDays) {
        this.projectEndOffsetDays = projectEndOffsetDays;
    }

    public PercentCompleteType getPercentCompleteType() {
        return percentCompleteType;
    }

    public void setPercentCompleteType(PercentCompleteType percentCompleteType) {
        this.percentCompleteType = percentCompleteType;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Values the views keep by name; a key never set reads as null.
     */
    private final HashMap<String, Object> userData = new HashMap<String, Object>();

    public Object getUserData(String key) {
        return userData.get(key);
    }

    public void setUserData(String key, Object value) {
        userData.put(key, value);
    }

    /** The activity's parent in the tree (the root activity for a top row), null for the root. */
    public IlvActivity getParent(MXActivity activity) {
        return getParentActivity(activity);
    }

    public IMXActivity getParentForActivity(IMXActivity activity) {
        // An activity outside the library's tree is treated as having no parent.
        IlvActivity parent = activity instanceof IlvActivity ? getParentActivity((IlvActivity) activity) : null;
        // The root is hidden from callers, so a top-level activity gets null instead of the root
        // activity.
        return parent instanceof IMXActivity && parent != getRootActivity() ? (IMXActivity) parent : null;
    }

    /** The shift numbers of the project's calendar, sorted. */
    public List<String> getShifts() {
        // The TreeSet drops shift numbers repeated across calendar entries and sorts them as
        // strings, so "10" comes before "2".
        java.util.TreeSet<String> shifts = new java.util.TreeSet<String>();
        // A null map or entries without a shift number give an empty or shorter list, never null.
        if (shiftCalendarInfo != null) {
            for (SKDCalendarInfo info : shiftCalendarInfo.values()) {
                if (info.getShiftnum() != null) {
                    shifts.add(info.getShiftnum());
                }
            }
        }
        return new ArrayList<String>(shifts);
    }

    /** The resource with the id, searched from the root resource down; null if none. */
    public IMXResource getResourceForId(String id) {
        // A depth-first search from the root. A match that does not implement IMXResource still
        // yields null.
        IlvResource r = findResource(id, getRootResource());
        return r instanceof IMXResource ? (IMXResource) r : null;
    }

    private IlvResource findResource(String id, IlvResource from) {
        // A null id or an empty branch ends the search at once.
        if (from == null || id == null) {
            return null;
        }
        // Ids are compared with equals, so case matters, and when ids repeat the first match in
        // pre-order wins.
        if (id.equals(from.getID())) {
            return from;
        }
        for (int i = 0, n = getChildResourceCount(from); i < n; i++) {
            IlvResource found = findResource(id, getChildResource(from, i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public HashMap<String, HashMap<String, SKDActionInfo>> getSkdActionInfo() {
        return skdActionInfo;
    }

    public IMXActivity getRootNode() {
        // Returns null for a null root, and throws ClassCastException if the root does not
        // implement IMXActivity.
        return (IMXActivity) getRootActivity();
    }

    public int getChildNodeCount(IMXActivity activity) {
        // An activity outside the library's tree counts as having no children.
        return activity instanceof IlvActivity ? getChildActivityCount((IlvActivity) activity) : 0;
    }

    public IMXActivity getChildNode(IMXActivity activity, int index) {
        // Unlike getChildNodeCount, this casts without checking, so an activity outside the
        // library's tree throws ClassCastException. The index must be below getChildNodeCount.
        return (IMXActivity) getChildActivity((IlvActivity) activity, index);
    }

    public void setSkdActionInfo(HashMap<String, HashMap<String, SKDActionInfo>> skdActionInfo) {
        this.skdActionInfo = skdActionInfo;
    }

    public HashMap<Long, SKDActionInfo> getSkdActionUidInfo() {
        return skdActionUidInfo;
    }

    public void setSkdActionUidInfo(HashMap<Long, SKDActionInfo> skdActionUidInfo) {
        this.skdActionUidInfo = skdActionUidInfo;
    }

    public UserInfo getCreatedUserInfo() {
        return createdUserInfo;
    }

    public void setCreatedUserInfo(UserInfo createdUserInfo) {
        this.createdUserInfo = createdUserInfo;
    }

    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void setCurrentUserInfo(UserInfo currentUserInfo) {
        this.currentUserInfo = currentUserInfo;
    }

    public SKDAppServiceCache getAppServiceCache() {
        return appServiceCache;
    }

    public void setAppServiceCache(SKDAppServiceCache appServiceCache) {
        this.appServiceCache = appServiceCache;
    }

    public GanttConfig getGanttConfig() {
        return ganttConfig;
    }

    public IGanttConfigInfo getGanttConfigInfo() {
        // The same object as getGanttConfig, handed out through the read-only interface.
        return ganttConfig;
    }

    /** The dates the project's calendar was read for. */
    public DateRange getCalendarStartEnd() {
        return calendarStartEnd;
    }

    public void setProjectStartDate(Date start) {
        // Changes the shared range in place, so holders of getProjectStartEnd see the new start.
        projectStartEnd.setStart(start);
    }

    public void setProjectEndDate(Date end) {
        projectStartEnd.setEnd(end);
    }

    /** The project's own dates (SKDPROJECT STARTDATEACM to ENDDATEACM). */
    public DateRange getProjectStartEnd() {
        return projectStartEnd;
    }

    /** The earliest start and latest end of the project's activities as saved. */
    public DateRange getActualProjectStartEnd() {
        return actualProjectStartEnd;
    }

    /** The earliest start and latest end of the activities as the views hold them. */
    public DateRange getActualStartEnd() {
        return actualStartEnd;
    }

    /** The earliest start and latest end of the activities as the model holds them now. */
    public DateRange getCalculatedProjectMinMax() {
        // Builds a fresh range on each call by walking every descendant of the root; the root's
        // own dates are left out. The range stays with a null start and end when no activity has
        // dates.
        DateRange range = new DateRange();
        addMinMax(getRootActivity(), range);
        return range;
    }

    private void addMinMax(IlvActivity parent, DateRange range) {
        if (parent == null) {
            return;
        }
        for (Iterator<IlvActivity> it = childActivityIterator(parent); it.hasNext();) {
            IlvActivity a = it.next();
            Date start = a.getStartTime();
            Date end = a.getEndTime();
            // Null dates are skipped. Because the comparison is strict, an equal later date does
            // not replace the one already held.
            if (start != null && (range.getStart() == null || start.before(range.getStart()))) {
                range.setStart(start);
            }
            if (end != null && (range.getEnd() == null || end.after(range.getEnd()))) {
                range.setEnd(end);
            }
            // Recursing after the comparison counts both summary and child activities. For
            // example, A from day 1 to day 5 with child B from day 3 to day 9 gives day 1 to day
            // 9.
            addMinMax(a, range);
        }
    }

    /** The number of children of the resource. */
    public int getChildCount(IlvResource resource) {
        // The overload called is picked by the argument's declared type, resource or activity.
        return getChildResourceCount(resource);
    }

    /** The number of children of the activity. */
    public int getChildCount(IlvActivity activity) {
        return getChildActivityCount(activity);
    }

    /**
     * Completes the project's dates from the activities' dates and the calendar's, and starts
     * the activities' range from the saved one: a project date that is unknown takes the
     * activities' date, else the calendar's.
     */
    public void normalizeDates() {
        if (projectStartEnd.getStart() == null) {
            // For example, with an unknown project start, saved activities starting on day 3 and a
            // calendar from day 1, the project start becomes day 3. With no saved activity start,
            // it becomes day 1.
            projectStartEnd.setStart(actualProjectStartEnd.getStart() != null ? actualProjectStartEnd.getStart() : calendarStartEnd.getStart());
        }
        if (projectStartEnd.getEnd() == null) {
            projectStartEnd.setEnd(actualProjectStartEnd.getEnd() != null ? actualProjectStartEnd.getEnd() : calendarStartEnd.getEnd());
        }
        // The views' range falls back to the project dates just completed, so afterwards its start
        // or end is null only where all three sources are null.
        actualStartEnd.set(actualProjectStartEnd.getStart() != null ? actualProjectStartEnd.getStart() : projectStartEnd.getStart(),
                actualProjectStartEnd.getEnd() != null ? actualProjectStartEnd.getEnd() : projectStartEnd.getEnd());
    }

    /** The project's name, and its description when it has one. */
    public String getNonEmptyTitleForProject() {
        // A null name becomes empty. Name "P1" with description "Main" gives "P1 - Main". A blank
        // description gives "P1". A null name with "Main" gives " - Main".
        String title = projectName == null ? "" : projectName;
        if (projectDescription != null && projectDescription.trim().length() > 0) {
            title = title + " - " + projectDescription;
        }
        return title;
    }

    /** The toolbar's actions (the project's actions offered on TOOLBAR), in their order. */
    public List<SKDActionInfo> getToolbarActions() {
        List<SKDActionInfo> actions = new ArrayList<SKDActionInfo>();
        // A missing map or a missing TOOLBAR entry gives an empty list.
        if (skdActionInfo != null && skdActionInfo.get("TOOLBAR") != null) {
            // The list holds the TOOLBAR map's values in that map's iteration order. It is new on
            // each call, so callers may change it.
            actions.addAll(skdActionInfo.get("TOOLBAR").values());
        }
        return actions;
    }

    /** The reservations of the resource that the model holds. */
    public Iterator<IMXReservation> reservationIteratorForResource(IMXResource resource) {
        // The reservations are copied into a new list, so the iterator does not follow later model
        // changes and its remove does not touch the model.
        List<IMXReservation> reservations = new ArrayList<IMXReservation>();
        // A resource outside the library's tree gives an empty iterator.
        if (resource instanceof IlvResource) {
            for (Iterator<IlvReservation> i = reservationIterator((IlvResource) resource); i.hasNext();) {
                IlvReservation reservation = i.next();
                // Reservations that do not implement IMXReservation are skipped.
                if (reservation instanceof IMXReservation) {
                    reservations.add((IMXReservation) reservation);
                }
            }
        }
        return reservations.iterator();
    }

    public String getResourceDisplay() {
        return resourceDisplay;
    }

    public void setResourceDisplay(String resourceDisplay) {
        this.resourceDisplay = resourceDisplay;
    }

    public String getWeekDay() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public boolean isAllowPastLoadEnabled() {
        return allowPastLoad;
    }

    public void setAllowPastLoad(boolean allowPastLoad) {
        this.allowPastLoad = allowPastLoad;
    }

    public boolean isAlternateAvailEnabled() {
        return alternateAvail;
    }

    public void setAlternateAvail(boolean alternateAvail) {
        this.alternateAvail = alternateAvail;
    }
}
