package com.ibm.tivoli.maximo.skd.model;

import java.util.Iterator;

/**
 * The properties a scheduler model shows for its activities and resources, by property name.
 */
public interface IGanttConfigInfo {

    /**
     * GanttConfigInfo answers an unknown name with null, not an error.
     */
    IMXActivityPropertyInfo getActivityPropertyInfo(String propertyName);

    IMXResourcePropertyInfo getResourcePropertyInfo(String propertyName);

    /** The activity property names in their display order. */
    Iterator<String> getActivityPropertyNames();

    /** The resource property names in their display order. */
    Iterator<String> getResourcePropertyNames();
}
