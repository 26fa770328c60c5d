package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.tivoli.maximo.skd.max.model.Schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;

/**
 * The schedule of a graphical work assignment project: a large schedule whose activities (work
 * orders and their assignments) are held in memory, by id and by the resource they are
 * assigned to, with the application links of each work order class.
 */
public class GWASchedule extends Schedule {

    private static final long serialVersionUID = 1L;

    private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
    private final Map<String, List<Activity>> activitiesByResource = new HashMap<String, List<Activity>>();
    private final Map<String, HashMap<String, HashMap<String, String>>> applinksByClass = new HashMap<String, HashMap<String, HashMap<String, String>>>();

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
        return list == null ? new ArrayList<Activity>() : list;
    }

    /** The application links (by property) of the activities of a work order class. */
    public HashMap<String, HashMap<String, String>> getActivityApplinkList(String woClass) {
        return applinksByClass.get(woClass);
    }

    public void setActivityApplinkList(String woClass, HashMap<String, HashMap<String, String>> applinks) {
        applinksByClass.put(woClass, applinks);
    }
}
