package com.ibm.tivoli.maximo.skd.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Turns the calendar information of the shifts into their working time.
 */
public class SKDWorkTime {

    private final Locale locale;
    private final TimeZone timeZone;
    private HashMap<String, SKDCalendarInfo> calendarInfo = new HashMap<String, SKDCalendarInfo>();
    /**
     * The days ("yyyy-MM-dd") on which a shift has no working period but the work hours given to
     * getCalendarInfo have hours, with those hours, by shift.
     */
    public HashMap<String, HashMap<String, Double>> nonWorkDaysWithModAvail = new HashMap<String, HashMap<String, Double>>();

    public SKDWorkTime(Locale locale, TimeZone timeZone) {
        this.locale = locale;
        this.timeZone = timeZone;
    }

    public void setSKDCalendarInfo(HashMap<String, SKDCalendarInfo> calendarInfo) {
        // A null map becomes an empty one, so the lookups below need no null check.
        this.calendarInfo = calendarInfo == null ? new HashMap<String, SKDCalendarInfo>() : calendarInfo;
    }

    /** The working time of every shift, by shift name. */
    public HashMap<String, SKDShiftWorkTime> getCalendarInfo() {
        return getCalendarInfo(null, calendarInfo.keySet());
    }

    /**
     * The working time of the named shifts, by shift name. With a map of modified work hours keyed
     * by "yyyy-MM-dd/shift", the days of it that are no working days of their shift are kept in
     * nonWorkDaysWithModAvail.
     */
    public HashMap<String, SKDShiftWorkTime> getCalendarInfo(HashMap<String, ? extends Map<Long, Double>> workHours, Set<String> shifts) {
        HashMap<String, SKDShiftWorkTime> result = new HashMap<String, SKDShiftWorkTime>();
        // Days are taken in the user's zone, so a period whose start is late in the evening in
        // another zone may count on the next day here.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", locale);
        day.setTimeZone(timeZone);
        for (String shift : shifts) {
            SKDShiftWorkTime work = new SKDShiftWorkTime();
            SKDCalendarInfo info = calendarInfo.get(shift);
            Set<String> workDays = new HashSet<String>();
            if (info != null) {
                for (Date[] period : info.getWorkPeriods()) {
                    // Only a period's start marks its day as a working day. A period that runs
                    // past midnight does not mark the day it ends on.
                    workDays.add(day.format(period[0]));
                    work.addWorkingPeriod(period[0], period[1]);
                }
            }
            // A shift with no calendar info still gets an entry, with no periods.
            result.put(shift, work);
            if (workHours != null) {
                for (Map.Entry<String, ? extends Map<Long, Double>> hours : workHours.entrySet()) {
                    // The key is split at the first "/" into day and shift. A key with no "/" is
                    // skipped.
                    String[] dayShift = hours.getKey().split("/", 2);
                    if (dayShift.length == 2 && dayShift[1].equals(shift) && !workDays.contains(dayShift[0])) {
                        double sum = 0;
                        for (Double h : hours.getValue().values()) {
                            // A null hour counts as 0, so 4.0, null and 3.5 sum to 7.5.
                            sum += h == null ? 0 : h;
                        }
                        // This map is never cleared, so entries build up over calls. A new sum for
                        // the same shift and day replaces the old one.
                        nonWorkDaysWithModAvail.computeIfAbsent(shift, k -> new HashMap<String, Double>()).put(dayShift[0], sum);
                    }
                }
            }
        }
        return result;
    }
}
