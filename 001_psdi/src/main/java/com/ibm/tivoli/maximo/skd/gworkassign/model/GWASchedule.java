package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.tivoli.maximo.skd.gworkassign.service.WMActivityDataManager;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.IWeekGanttModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.rmi.RemoteException;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The schedule of a graphical work assignment project: a large schedule whose activities (work
 * orders and their assignments) are held in memory, by id and by the resource they are
 * assigned to, with the application links of each work order class.
 */
public class GWASchedule extends Schedule implements IWeekGanttModel {

    private static final long serialVersionUID = 1L;

    /**
     * A linked map, so getActivities returns them in load order.
     */
    private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
    private final Map<String, List<Activity>> activitiesByResource = new HashMap<String, List<Activity>>();
    private final Map<String, HashMap<String, HashMap<String, String>>> applinksByClass = new HashMap<String, HashMap<String, HashMap<String, String>>>();
    private final Map<String, MinimalResource> minimalResources = new HashMap<String, MinimalResource>();
    private final Map<String, Integer> craftSkillRanks = new HashMap<String, Integer>();
    /**
     * Transient, so after the schedule is deserialized it is null until setDataManager runs again.
     */
    private transient WMActivityDataManager dataManager;
    private Date selectedFirstDayWeek;
    private WeekUtility weekUtility;
    private final ResourceUtility resourceUtility = new ResourceUtility();
    private final List<IMXResource> resources = new ArrayList<IMXResource>();
    /**
     * A linked map, so changes reach the data manager in the order they were first kept.
     */
    private final Map<String, Activity> changedActivities = new LinkedHashMap<String, Activity>();
    private final Map<String, IMXResource> resourcesById = new HashMap<String, IMXResource>();

    public GWASchedule(MboRemote projectMbo) {
        super(projectMbo);
    }

    public void addActivity(String id, Activity activity) {
        activities.put(id, activity);
    }

    public Activity getActivityForId(String id) {
        return activities.get(id);
    }

    /** Files the activity under the resource (craft, labor, crew or crew type) it is assigned to. */
    public void addActivityByResource(String resource, Activity activity) {
        List<Activity> list = activitiesByResource.get(resource);
        if (list == null) {
            list = new ArrayList<Activity>();
            activitiesByResource.put(resource, list);
        }
        list.add(activity);
    }

    public List<Activity> getActivitiesByResource(String resource) {
        List<Activity> list = activitiesByResource.get(resource);
        // An empty list made for this call; adding to it files nothing.
        return list == null ? new ArrayList<Activity>() : list;
    }

    /** The application links (by property) of the activities of a work order class. */
    public HashMap<String, HashMap<String, String>> getActivityApplinkList(String woClass) {
        return applinksByClass.get(woClass);
    }

    public void setActivityApplinkList(String woClass, HashMap<String, HashMap<String, String>> applinks) {
        applinksByClass.put(woClass, applinks);
    }

    public WMActivityDataManager getDataManager() {
        return dataManager;
    }

    public void setDataManager(WMActivityDataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** Registers a resource that the assignments name, by its code. */
    public MinimalResource addMinimalResource(String id, String name, String objectName) {
        MinimalResource resource = new MinimalResource(id, name, objectName);
        minimalResources.put(id, resource);
        return resource;
    }

    public MinimalResource getMinimalResource(String id) {
        return minimalResources.get(id);
    }

    public void addCraftSkillRank(String craft, String skillLevel, int rank) {
        // The key is craft_skill level, so craft C1 with level A is "C1_A".
        craftSkillRanks.put(craft + "_" + skillLevel, rank);
    }

    /** The rank of the craft's skill level (a lower rank is a higher skill), or null if it has none. */
    public Integer getCraftSkillRank(String craft, String skillLevel) {
        return craftSkillRanks.get(craft + "_" + skillLevel);
    }

    /** The first day of the week the views show; null until a view picks one. */
    public Date getSelectedFirstDayWeek() {
        return selectedFirstDayWeek;
    }

    public void setSelectedFirstDayWeek(Date selectedFirstDayWeek) {
        this.selectedFirstDayWeek = selectedFirstDayWeek;
    }

    /** Computes the week data (availability, load, shifts) of the schedule's resources. */
    public ResourceUtility getResourceUtility() {
        return resourceUtility;
    }

    public WeekUtility getWeekUtility() {
        return weekUtility;
    }

    /**
     * Numbers the weeks, which begin on the project's start weekday, from the selected week, or from
     * the project's start when none is selected.
     */
    public void initWeekUtility() throws MXException, RemoteException {
        // The selected week wins, then the project's start, then the current time.
        Date first = selectedFirstDayWeek != null ? selectedFirstDayWeek : getProjectMbo().getDate("STARTDATEACM");
        weekUtility = new WeekUtility(first != null ? first : new Date(), getProjectMbo().getString("STARTWEEKDAY"));
    }

    /** Numbers the weeks again from the selected week, once there is a week utility. */
    public void resetWeekUtility() {
        if (weekUtility != null && selectedFirstDayWeek != null) {
            // Without a week utility there is nothing to reset; initWeekUtility later numbers from
            // the selected week anyway.
            weekUtility.reset(this, selectedFirstDayWeek);
        }
    }

    /** Takes the activity out of the schedule and out of its resource's activities. */
    public void removeActivity(Activity activity) {
        // Removes the map entry whose value is this activity, and the activity from each
        // resource's list.
        activities.values().remove(activity);
        for (List<Activity> list : activitiesByResource.values()) {
            list.remove(activity);
        }
    }

    /** Forgets the week data computed so far: each week is computed again when a view next shows it. */
    public void reloadWeekData() {
        if (weekUtility != null) {
            weekUtility.clearLoaded();
        }
    }

    /** The resources of the week views (crafts, crew types, labor and crews), once loadWeekData built them. */
    public List<IMXResource> getResources() {
        return resources;
    }

    @Override
    public IMXResource getResourceForId(String id) {
        IMXResource resource = resourcesById.get(id);
        return resource != null ? resource : super.getResourceForId(id);
    }

    /**
     * Builds the resources of the week views from the crafts, crew types, crews and labor the
     * assignments name (id: code_orgid, CRAFT_code_orgid, AMCREWT_code_orgid; a labor under its primary
     * craft, a crew under its crew type)
     * and computes the data of the weeks shown from the selected one (the project's first week when none is selected).
     */
    public void loadWeekData() throws MXException, RemoteException {
        if (weekUtility == null) {
            initWeekUtility();
        }
        if (selectedFirstDayWeek == null) {
            Date start = getProjectMbo().getDate("STARTDATEACM");
            // The first week shown is the week holding the project's start, or the current time.
            selectedFirstDayWeek = weekUtility.getWeekStart(start != null ? start : new Date());
        }
        String orgid = getProjectMbo().getString("ORGID");
        // the resources are made anew: no week of theirs is computed yet
        resources.clear();
        resourcesById.clear();
        weekUtility.clearLoaded();
        // Crafts and crew types come first, so each stands before the labor and crews whose
        // _PARENTID names it.
        for (String objectName : new String[] { "CRAFT", "AMCREWT", "LABOR", "AMCREW" }) {
            for (MinimalResource minimal : minimalResources.values()) {
                if (objectName.equals(minimal.get("_OBJECTNAME"))) {
                    addResource(minimal, objectName, orgid);
                }
            }
        }
        // With refresh false, each labor or crew record is read once and reused for the later
        // weeks of this loop.
        ResourceBuilder builder = new ResourceBuilder(MXServer.getMXServer(), weekUtility, resourceUtility, false);
        // each week of the days the views show
        for (int day = 0; day < getDateRangeSize(); day += 7) {
            // A 7-day range makes one pass; a 31-day month (GRSchedule) makes five, at days 0, 7,
            // 14, 21 and 28.
            Date weekDate = DateUtility.addDays(selectedFirstDayWeek, day);
            int week = weekUtility.getWeekIndex(weekDate);
            for (IMXResource resource : resources) {
                String objectName = resource.getString("_OBJECTNAME");
                // Labor and crews read their records; crafts and crew types only sum the work
                // waiting on them.
                if (objectName.equals("LABOR")) {
                    builder.calculateNextLaborWeeks((Resource) resource, this, weekDate, week);
                } else if (objectName.equals("AMCREW")) {
                    builder.calculateNextCrewWeeks((Resource) resource, this, weekDate, week);
                } else {
                    resourceUtility.calculateUnassignWeekData(this, resource, weekDate, weekUtility, week);
                }
            }
            // Marked even when a resource had no record, so the week is not computed again until
            // the marks are cleared.
            weekUtility.markAsLoaded(week);
        }
    }

    /** The days the views show from the selected week's first day: a week. */
    public int getDateRangeSize() {
        return 7;
    }

    private void addResource(MinimalResource minimal, String objectName, String orgid) {
        Resource resource = new Resource();
        // a craft's or crew type's id names its object: its work waits to be assigned
        String prefix = objectName.equals("CRAFT") || objectName.equals("AMCREWT") ? objectName + "_" : "";
        // For example, craft C1 in org O1 is "CRAFT_C1_O1", and labor L1 is "L1_O1".
        resource.put("id", prefix + minimal.getID() + "_" + orgid);
        resource.put("ORGID", orgid);
        resource.put("_OBJECTNAME", objectName);
        resource.put(Resource.PROPERTY_NAME, minimal.get("name"));
        for (String key : new String[] { Resource.PROPERTY_PRIMARYCRAFT, Resource.PROPERTY_SKILL, Resource.PROPERTY_SECONDARYCRAFTS, "AMCREWTYPE" }) {
            if (minimal.get(key) != null) {
                resource.put(key, minimal.get(key));
            }
        }
        // the secondary crafts, as the skill check of an assignment reads them (craft to skill level)
        Object secondary = minimal.get(Resource.PROPERTY_SECONDARYCRAFTS);
        // An empty map when there are none, so the skill check never reads null.
        resource.setUserData("_CRAFTSKILLMAP", secondary != null ? secondary : new java.util.HashMap<String, String>());
        // The code attribute the record lookup reads: LABORCODE for labor and AMCREW for a crew
        // (ResourceBuilder).
        String code = objectName.equals("AMCREWT") ? "AMCREWTYPE" : objectName.equals("LABOR") ? "LABORCODE" : objectName;
        resource.put(code, minimal.getID());
        // the views' resource column (CRAFT) holds the code of each kind of resource, as their actions read it
        resource.put("CRAFT", minimal.getID());
        String parent = objectName.equals("LABOR") ? (String) minimal.get(Resource.PROPERTY_PRIMARYCRAFT)
                : objectName.equals("AMCREW") ? (String) minimal.get("AMCREWTYPE") : null;
        if (parent != null && parent.length() > 0) {
            // Matches the parent's id built above: labor L1 with primary craft C1 in O1 gets
            // "CRAFT_C1_O1".
            resource.put("_PARENTID", (objectName.equals("LABOR") ? "CRAFT_" : "AMCREWT_") + parent + "_" + orgid);
        }
        resources.add(resource);
        // getResourceForId looks here before the base schedule.
        resourcesById.put(resource.getID(), resource);
    }

    /** The activities of the schedule, in the order they were loaded. */
    public Collection<Activity> getActivities() {
        return activities.values();
    }

    /**
     * Keeps a work assignment activity's changes to be saved by the schedule's data manager; a later
     * change of the same activity is merged into the kept one.
     */
    @Override
    public synchronized void mergeChangedActivity(com.ibm.tivoli.maximo.skd.max.model.Activity activity) {
        // Other activities keep the base schedule's handling.
        if (!(activity instanceof Activity)) {
            super.mergeChangedActivity(activity);
            return;
        }
        Activity kept = changedActivities.get(activity.getID());
        // The same object already holds its changes; a new id is kept as is.
        if (kept == null || kept == activity) {
            changedActivities.put(activity.getID(), (Activity) activity);
        } else {
            // A different object with the same id: its values overwrite the kept ones, and keys
            // only the kept one has stay.
            kept.putAll(activity);
        }
    }

    /** The changed activities not saved yet. */
    public synchronized Collection<Activity> getChangedActivities() {
        // A copy, so callers iterate without holding the lock.
        return new ArrayList<Activity>(changedActivities.values());
    }

    /** Saves the changed activities through the data manager (their assignments and work orders) and forgets them. */
    @Override
    public synchronized void saveChangedActivities() throws RemoteException, MXException {
        if (!changedActivities.isEmpty()) {
            // The kept changes are cleared only after processChanges returns, so if it throws they
            // stay to be saved again.
            dataManager.processChanges(getProjectMbo(), new ArrayList<Activity>(changedActivities.values()));
            changedActivities.clear();
        }
        // Always runs, for the activities the base schedule keeps.
        super.saveChangedActivities();
    }
}
