package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A user's Gantt view settings of a project (split pane positions, visible time window,
 * scroll position and column properties), saved in SKDGVPREF.
 */
public class GanttConfigChanges implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Names the project these view settings belong to; null until set.
     */
    private String projectId;
    /**
     * Plain ints, so a divider location never set reads as zero rather than as missing.
     */
    private int hSplitPaneDividerLocation;
    private int vSplitPaneDividerLocation;
    /**
     * With both values in milliseconds, the window runs from visibleStartTime to visibleStartTime
     * + visibleInterval; an interval of 86400000 is one day.
     */
    private long visibleStartTime;
    private long visibleInterval;
    private int verticalScrollPosition;
    /**
     * The map is stored and returned as is, not copied, so edits through either reference show in
     * both; null until set.
     */
    private HashMap<String, Object> propertyData;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public int getHSplitPaneDividerLocation() {
        return hSplitPaneDividerLocation;
    }

    public void setHSplitPaneDividerLocation(int location) {
        this.hSplitPaneDividerLocation = location;
    }

    public int getVSplitPaneDividerLocation() {
        return vSplitPaneDividerLocation;
    }

    public void setVSplitPaneDividerLocation(int location) {
        this.vSplitPaneDividerLocation = location;
    }

    /** The start of the visible time window, in milliseconds. */
    public long getVisibleStartTime() {
        return visibleStartTime;
    }

    public void setVisibleStartTime(long visibleStartTime) {
        this.visibleStartTime = visibleStartTime;
    }

    /** The length of the visible time window, in milliseconds. */
    public long getVisibleInterval() {
        return visibleInterval;
    }

    public void setVisibleInterval(long visibleInterval) {
        this.visibleInterval = visibleInterval;
    }

    public int getVerticalScrollPosition() {
        return verticalScrollPosition;
    }

    public void setVerticalScrollPosition(int position) {
        this.verticalScrollPosition = position;
    }

    public HashMap<String, Object> getPropertyData() {
        return propertyData;
    }

    public void setPropertyData(HashMap<String, Object> propertyData) {
        this.propertyData = propertyData;
    }
}
