package com.ibm.tivoli.maximo.skd.model;

import java.util.HashMap;

/**
 * A property of the scheduler's resources, mapped to an attribute of each object the resources
 * come from.
 */
public interface IMXResourcePropertyInfo extends IMXGanttPropertyInfo {

    /**
     * Application name to description for links on the given object; null if none.
     */
    HashMap<String, String> getApplinkAppList(String objectName);

    /**
     * The object the applications of getApplinkAppList open on the given object, or null.
     */
    String getApplinkObject(String objectName);

    String getAttrName(String objectName);
}
