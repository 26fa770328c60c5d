package com.ibm.tivoli.maximo.miniapps.scheduler;

/** The Gantt chart's units (TreeGrid's GanttUnits): hours unless a view chooses others. */
public class GanttUnits {

    public static final String HOURS = "h";

    /**
     * The default is hours ("h"); a view that wants other units must set them itself.
     */
    public static String getDefaultUnits() {
        return HOURS;
    }
}
