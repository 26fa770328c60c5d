package com.ibm.tivoli.maximo.skd.model;

import com.ibm.tivoli.maximo.util.DateRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A scheduler model: a project's activities, resources and constraints with its calendar.
 * The calendar is kept as the merged work periods of all shifts (start, end, start, end, ...)
 * and the non-work periods between them (end, start, end, start, ...), and per shift.
 */
public interface IMXGanttModel {

    /** How the percent complete of the project's activities is worked out. */
    enum PercentCompleteType {
        NONE, TASK, ACTUAL, PHYSICAL
    }

    String getProjectId();

    /**
     * Starts at even indexes, ends at odd ones: [08:00, 12:00, 13:00, 17:00] is two periods.
     */
    ArrayList<Date> getMergedWorkPeriods();

    /**
     * In MXGanttModel, one day's work of 08:00 to 17:00 gives non-work [00:00, 08:00, 17:00, next
     * day 00:00], so each work end is a non-work start.
     */
    ArrayList<Date> getMergedNonWorkPeriod();

    HashMap<String, SKDCalendarInfo> getWorkHourList();

    HashMap<String, SKDCalendarInfo> getShiftCalendarInfo();

    String getProjectName();

    /** The earliest start and latest end of the activities as the views hold them. */
    DateRange getActualStartEnd();

    /** The reservations of the resource by the model's activities. */
    Iterator<IMXReservation> reservationIteratorForResource(IMXResource resource);

    /** How the resource views show load and availability: "1" by shift period, "2" by day, "3" by week, "4" by month. */
    String getResourceDisplay();

    /** The first day of the week, "01" (Sunday) to "07" (Saturday). */
    String getWeekDay();

    /** Whether load before today is shown. */
    boolean isAllowPastLoadEnabled();

    /** Whether the project's alternate availability replaces the resources' own. */
    boolean isAlternateAvailEnabled();

    /** The root activity of the model (the parent of the top level activities). */
    IMXActivity getRootNode();

    /**
     * Children are read by index from 0 to getChildNodeCount - 1; pass getRootNode() for the top
     * level.
     */
    int getChildNodeCount(IMXActivity activity);

    IMXActivity getChildNode(IMXActivity activity, int index);


    /** The project's own dates. */
    DateRange getProjectStartEnd();

    IGanttConfigInfo getGanttConfigInfo();

    /** The names of the shifts of the project's calendar. */
    List<String> getShifts();

    /** The resource of the model with the id; null if none. */
    IMXResource getResourceForId(String id);

    /** The actions of the views, by scheduler object (SKDACTIVITY, SKDRESOURCE, TOOLBAR) and name. */
    HashMap<String, HashMap<String, SKDActionInfo>> getSkdActionInfo();

    /** A value the views keep on the model by name (YORN_COLS: the ids of the flag columns); null if none. */
    Object getUserData(String key);

    /** The parent of the activity in the model; null for a top activity. */
    IMXActivity getParentForActivity(IMXActivity activity);
}
