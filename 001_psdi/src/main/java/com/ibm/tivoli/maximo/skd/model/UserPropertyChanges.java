package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A user's changes to the column properties of one scheduler object in a project (SKDUSERPROP):
 * by property name, the changed settings (attribute name to value).
 */
public class UserPropertyChanges implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String projectId;
    private final String objectName;
    private HashMap<String, HashMap<String, Serializable>> modifiedProperties = new HashMap<String, HashMap<String, Serializable>>();

    /**
     * Project and object are fixed at construction. The changes start empty and are filled through
     * getModifiedProperties.
     */
    public UserPropertyChanges(String projectId, String objectName) {
        this.projectId = projectId;
        this.objectName = objectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public HashMap<String, HashMap<String, Serializable>> getModifiedProperties() {
        // The map held here, not a copy; callers add the changes through it.
        return modifiedProperties;
    }
}
