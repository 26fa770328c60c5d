/*
 * Stand-in for the Gantt library: the bounds of the time line, used as "no bound yet" values.
 */
package ilog.views.gantt;

import java.util.Date;

public final class IlvTimeScrollUtil {

    // Half the range of a long, so that adding a duration to a bound does not overflow.
    private static final long MIN_TIME = Long.MIN_VALUE / 2;
    private static final long MAX_TIME = Long.MAX_VALUE / 2;

    private IlvTimeScrollUtil() {
    }

    /**
     * A date before every date of a schedule.
     */
    public static Date getMinUnboundedTime() {
        return new Date(MIN_TIME);
    }

    /**
     * A date after every date of a schedule.
     */
    public static Date getMaxUnboundedTime() {
        return new Date(MAX_TIME);
    }
}
