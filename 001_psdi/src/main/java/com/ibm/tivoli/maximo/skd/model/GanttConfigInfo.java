/*
 * Keeps two insertion-ordered maps keyed by property name, one for activity infos and one for
 * resource infos. The add methods fill them, and the lookups and name iterators read them back.
 * The iterators therefore yield names in the order each name was first added.
 */
package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The activity and resource properties of a scheduler project for one user, in display order.
 */
public class GanttConfigInfo implements IGanttConfigInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps the order of first insertion. Adding a name again replaces its info
     * but keeps its first position.
     */
    private LinkedHashMap<String, IMXActivityPropertyInfo> activityProperties = new LinkedHashMap<String, IMXActivityPropertyInfo>();
    private LinkedHashMap<String, IMXResourcePropertyInfo> resourceProperties = new LinkedHashMap<String, IMXResourcePropertyInfo>();

    public void addActivityPropertyInfo(IMXActivityPropertyInfo info) {
        // The key is read from the info, so a null info throws NullPointerException; an info with
        // an existing name replaces the earlier one.
        activityProperties.put(info.getPropertyName(), info);
    }

    public void addResourcePropertyInfo(IMXResourcePropertyInfo info) {
        resourceProperties.put(info.getPropertyName(), info);
    }

    public IMXActivityPropertyInfo getActivityPropertyInfo(String propertyName) {
        return activityProperties.get(propertyName);
    }

    public IMXResourcePropertyInfo getResourcePropertyInfo(String propertyName) {
        return resourceProperties.get(propertyName);
    }

    public Iterator<String> getActivityPropertyNames() {
        // The iterator runs over the map's live key set: its remove drops the property from this
        // config, and an add during iteration makes it fail.
        return activityProperties.keySet().iterator();
    }

    public Iterator<String> getResourcePropertyNames() {
        return resourceProperties.keySet().iterator();
    }
}
