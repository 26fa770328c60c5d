package com.ibm.tivoli.maximo.skd.model;

import java.util.HashMap;

/**
 * A property of the scheduler's activities, mapped to an attribute of each object the
 * activities come from.
 */
public interface IMXActivityPropertyInfo extends IMXGanttPropertyInfo {

    /**
     * The applications (name to description) a value of this property links to on the given
     * object, or null.
     */
    HashMap<String, String> getApplinkAppList(String objectName);

    /**
     * The attribute of the given object this property is read from, or null.
     */
    String getAttrName(String objectName);
}
