package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;

import ilog.views.gantt.IlvDuration;

import psdi.security.UserInfo;

/**
 * Helpers between the scheduler's models and the TreeGrid views.
 */
public class GanttUtil {

    private static final double ONE_HOUR = 3600000d;

    /**
     * The TreeGrid row id of an activity id (see GanttModelUtil.getID).
     */
    public static String getID(String id) {
        return GanttModelUtil.getID(id);
    }

    public static String getID(IMXActivity activity) {
        return getID(activity.getID());
    }

    /** A duration in hours, fractions included. */
    public static double IlvDurationToDouble(IlvDuration duration, UserInfo userInfo) {
        return duration.getMillis() / ONE_HOUR;
    }
}
