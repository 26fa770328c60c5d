package com.ibm.tivoli.maximo.skd.model;

import java.util.Date;
import java.util.TreeSet;

/**
 * The working time of a shift as the ordered bounds of its periods: start, end, start, end, ...
 */
public class SKDShiftWorkTime {

    private final TreeSet<Date> workingPeriods = new TreeSet<Date>();

    /**
     * A bound that is already present is removed, not added. Adding 8–12 and then 12–16 leaves {8,
     * 16}. A period whose start equals its end adds nothing. Start and end alternate only while
     * the periods do not overlap.
     */
    public void addWorkingPeriod(Date start, Date end) {
        // A bound shared with an adjacent period joins the two periods into one.
        if (!workingPeriods.remove(start)) {
            workingPeriods.add(start);
        }
        if (!workingPeriods.remove(end)) {
            workingPeriods.add(end);
        }
    }

    /**
     * Returns the live set, so a caller's change alters this working time.
     */
    public TreeSet<Date> getWorkingPeriodMap() {
        return workingPeriods;
    }
}
