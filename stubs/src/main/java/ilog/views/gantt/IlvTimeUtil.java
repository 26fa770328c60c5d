/*
 * Stand-in for the Gantt library: arithmetic between dates and durations.
 */
package ilog.views.gantt;

import java.util.Date;

public final class IlvTimeUtil {

    private IlvTimeUtil() {
    }

    /**
     * The duration from date2 to date1 (negative when date1 is before date2).
     */
    public static IlvDuration subtract(Date date1, Date date2) {
        return new IlvDuration(date1.getTime() - date2.getTime());
    }

    /**
     * The date the duration before the given one.
     */
    public static Date subtract(Date date, IlvDuration duration) {
        return new Date(date.getTime() - duration.getMillis());
    }

    public static IlvDuration min(IlvDuration d1, IlvDuration d2) {
        return d1.compareTo(d2) <= 0 ? d1 : d2;
    }
}
