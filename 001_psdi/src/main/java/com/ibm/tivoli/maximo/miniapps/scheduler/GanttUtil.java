package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;

import ilog.views.gantt.IlvDuration;

import psdi.security.UserInfo;

/**
 * Helpers between the scheduler's models and the TreeGrid views.
 */
public class GanttUtil {

    private static final double ONE_HOUR = 3600000d;

    /**
     * The TreeGrid row id of an activity id: letters, digits and "_" stay, every other character
     * becomes "$" and its four-digit hex code, so distinct ids stay distinct.
     */
    public static String getID(String id) {
        if (id == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(id.length());
        for (char c : id.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128 || c == '_') {
                sb.append(c);
            } else {
                sb.append('$').append(String.format("%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public static String getID(IMXActivity activity) {
        return getID(activity.getID());
    }

    /** A duration in hours, fractions included. */
    public static double IlvDurationToDouble(IlvDuration duration, UserInfo userInfo) {
        return duration.getMillis() / ONE_HOUR;
    }
}
