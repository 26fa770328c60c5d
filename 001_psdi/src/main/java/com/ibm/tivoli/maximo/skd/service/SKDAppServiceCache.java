package com.ibm.tivoli.maximo.skd.service;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What the scheduler service keeps for one project while an application shows it (the
 * calendar it read for the project's dates), so that a reload does not read it again.
 */
public class SKDAppServiceCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String projectId;
    /**
     * Reached only through the synchronized get and put. The project id is fixed when the cache is
     * built.
     */
    private final HashMap<String, Object> entries = new HashMap<String, Object>();

    public SKDAppServiceCache(String projectId) {
        this.projectId = projectId;
    }

    /** Whether the application runs in debug mode (the views then log what they load). */
    private boolean uiDebug;

    public boolean isUIDebug() {
        return uiDebug;
    }

    public void setUIDebug(boolean uiDebug) {
        this.uiDebug = uiDebug;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Null both when the key was never stored and when null was stored for it.
     */
    public synchronized Object get(String key) {
        return entries.get(key);
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, value);
    }
}
