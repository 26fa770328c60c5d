package com.ibm.tivoli.maximo.skd.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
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

    public SKDWorkTime(Locale locale, TimeZone timeZone) {
        this.locale = locale;
        this.timeZone = timeZone;
    }

    public void setSKDCalendarInfo(HashMap<String, SKDCalendarInfo> calendarInfo) {
        this.calendarInfo = calendarInfo == null ? new HashMap<String, SKDCalendarInfo>() : calendarInfo;
    }

    /** The working time of every shift, by shift name. */
    public HashMap<String, SKDShiftWorkTime> getCalendarInfo() {
        return getCalendarInfo(null, calendarInfo.keySet());
    }

    /**
     * The working time of the named shifts, by shift name. With a map of work hours keyed by
     * "yyyy-MM-dd/shift", only the periods of the days that have work hours in the map count.
     */
    public HashMap<String, SKDShiftWorkTime> getCalendarInfo(HashMap<String, ? extends Map<Long, Double>> workHours, Set<String> shifts) {
        HashMap<String, SKDShiftWorkTime> result = new HashMap<String, SKDShiftWorkTime>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", locale);
        day.setTimeZone(timeZone);
        for (String shift : shifts) {
            SKDShiftWorkTime work = new SKDShiftWorkTime();
            SKDCalendarInfo info = calendarInfo.get(shift);
            if (info != null) {
                for (Date[] period : info.getWorkPeriods()) {
                    if (workHours == null || workHours.containsKey(day.format(period[0]) + "/" + shift)) {
                        work.addWorkingPeriod(period[0], period[1]);
                    }
                }
            }
            result.put(shift, work);
        }
        return result;
    }
}
