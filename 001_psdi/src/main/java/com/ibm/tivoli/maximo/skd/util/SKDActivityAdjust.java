/*
 * Both public overloads pass an activity and its schedule or model to one private step, which
 * reads the model's merged non-working periods, maps them by start date through the date utility
 * with the held locale and time zone, and shifts the activity when its start lies inside a period.
 */
package com.ibm.tivoli.maximo.skd.util;

import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.SKDDateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Keeps an activity on the project's merged working calendar: an activity whose start falls in a
 * non-working period of the merged shifts is moved to the end of that period, its length kept.
 */
public class SKDActivityAdjust {

    private final Locale locale;
    private final TimeZone timeZone;

    public SKDActivityAdjust(Locale locale, TimeZone timeZone) {
        this.locale = locale;
        this.timeZone = timeZone;
    }

    public void adjustActivityForMergedShiftList(Activity activity, Schedule schedule) {
        adjust(activity, schedule);
    }

    public void adjustActivityForMergedShiftList(MXActivity activity, MXGanttModel model) {
        adjust(activity, model);
    }

    private void adjust(IMXActivity activity, IMXGanttModel model) {
        ArrayList<Date> nonWork = model.getMergedNonWorkPeriod();
        Date start = activity.getStartTime();
        Date end = activity.getEndTime();
        // Nothing moves when there are no non-working periods or either end of the activity is
        // unset.
        if (nonWork == null || nonWork.isEmpty() || start == null || end == null) {
            return;
        }
        TreeMap<Date, Date> periods = SKDDateUtility.getStartEndMap(locale, timeZone, nonWork);
        // floorEntry gives the period starting at or before the activity's start, and the start is
        // inside it only when it is before that period's end.
        Map.Entry<Date, Date> period = periods.floorEntry(start);
        if (period != null && period.getValue() != null && start.before(period.getValue())) {
            // Example: an activity from 08:00 to 10:00 in a period from 06:00 to 09:00 moves to
            // 09:00 to 11:00, keeping its two hours.
            long length = end.getTime() - start.getTime();
            Date newStart = period.getValue();
            activity.setTimeInterval(newStart, new Date(newStart.getTime() + length));
        }
    }
}
