/*
 * Stand-in for the Gantt library's calendar helpers: the earlier or later of two dates.
 */
package ilog.views.util.time;

import java.util.Date;

public final class IlvCalendarUtil {

    private IlvCalendarUtil() {
    }

    /**
     * The earlier of the two dates; when one is null, the other.
     */
    public static Date min(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return d1 == null ? d2 : d1;
        }
        return d2.before(d1) ? d2 : d1;
    }

    /**
     * The later of the two dates; when one is null, the other.
     */
    public static Date max(Date d1, Date d2) {
        if (d1 == null || d2 == null) {
            return d1 == null ? d2 : d1;
        }
        return d2.after(d1) ? d2 : d1;
    }
}
