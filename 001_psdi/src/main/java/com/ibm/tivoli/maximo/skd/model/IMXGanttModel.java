package com.ibm.tivoli.maximo.skd.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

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

    ArrayList<Date> getMergedWorkPeriods();

    ArrayList<Date> getMergedNonWorkPeriod();

    HashMap<String, SKDCalendarInfo> getWorkHourList();

    HashMap<String, SKDCalendarInfo> getShiftCalendarInfo();
}
