package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The work periods of one shift of a calendar (the WORKPERIOD rows of the calendar and shift),
 * each a start and an end date.
 */
public class SKDCalendarInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String calnum;
    private final String shiftnum;
    private final List<Date[]> workPeriods = new ArrayList<Date[]>();

    public SKDCalendarInfo(String calnum, String shiftnum) {
        this.calnum = calnum;
        this.shiftnum = shiftnum;
    }

    public String getCalnum() {
        return calnum;
    }

    public String getShiftnum() {
        return shiftnum;
    }

    public void addWorkPeriod(Date start, Date end) {
        // Periods stay in the order added, and a repeated period is kept twice.
        workPeriods.add(new Date[] {start, end});
    }

    public List<Date[]> getWorkPeriods() {
        // This is the list itself, so changes made through it change this record.
        return workPeriods;
    }
}
