package com.ibm.tivoli.maximo.skd.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Calendar arithmetic of the scheduler in the user's locale and time zone.
 */
public class SKDDateUtility {

    /**
     * Hours are rounded to whole minutes: 1.5 hours adds 90 minutes, and 0.004 hours (14.4
     * seconds) adds none.
     */
    private static Date addMinutes(Locale locale, TimeZone tz, Date date, double hours) {
        Calendar c = Calendar.getInstance(tz, locale);
        c.setTime(date);
        c.add(Calendar.MINUTE, (int) Math.round(hours * 60));
        return c.getTime();
    }

    /** The date a number of hours after start. */
    public static Date findEndDate(Locale locale, TimeZone tz, Date start, double hours) {
        return addMinutes(locale, tz, start, hours);
    }

    /** The date a number of hours before end. */
    public static Date findStartDate(Locale locale, TimeZone tz, Date end, double hours) {
        // The hours are negated, so the same rounding runs backward: 1.5 hours before 10:00 is
        // 8:30.
        return addMinutes(locale, tz, end, -hours);
    }

    /**
     * A list of period bounds (begin, end, begin, end, ...) as a map of each begin to its end,
     * in order of begin; an unpaired last begin maps to null.
     */
    public static TreeMap<Date, Date> getStartEndMap(Locale locale, TimeZone tz, ArrayList<Date> periods) {
        TreeMap<Date, Date> map = new TreeMap<Date, Date>();
        // Even positions are begins and odd positions are ends. A null begin drops its pair. A
        // begin that repeats keeps the end of its later pair.
        for (int i = 0; i < periods.size(); i += 2) {
            Date begin = periods.get(i);
            if (begin != null) {
                map.put(begin, i + 1 < periods.size() ? periods.get(i + 1) : null);
            }
        }
        return map;
    }
}
