package psdi.app.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic shared by the applications: adding periods, trimming to the day or minute,
 * week and month bounds, and moving a wall-clock time from one time zone to another.
 */
public class DateUtility {

    private static final long ONE_HOUR = 3600000L;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    /**
     * Calendar arithmetic in the default zone. A day added across a daylight-saving change keeps
     * the wall-clock time, so it spans 23 or 25 hours. A month added to 31 January gives the last
     * day of February.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DATE, days);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    /** Adds a number of hours, fractions included (1.5 adds 90 minutes). */
    public static Date addHours(Date date, double hours) {
        // A fixed length, unlike addDays: 24 hours across a daylight-saving change moves the wall
        // clock by an hour.
        return new Date(date.getTime() + Math.round(hours * ONE_HOUR));
    }

    /** Hours from start to end, negative when end is before start; 0 when either is null. */
    public static double durationBetweenTwoDates(Date start, Date end) {
        if (start == null || end == null) {
            return 0.0;
        }
        // 08:00 to 09:30 gives 1.5.
        return (double) (end.getTime() - start.getTime()) / ONE_HOUR;
    }

    /** Whole calendar days between the days of the two dates, whichever comes first. */
    public static int timeDiffInDays(Date date1, Date date2) {
        // Adding each midnight's zone offset puts both days on a UTC scale, so a 23- or 25-hour
        // day still counts as one day. The order of the arguments does not matter.
        long d1 = getDate(date1).getTime() + offset(getDate(date1));
        long d2 = getDate(date2).getTime() + offset(getDate(date2));
        return (int) Math.abs(Math.round((double) (d2 - d1) / ONE_DAY));
    }

    private static long offset(Date d) {
        return TimeZone.getDefault().getOffset(d.getTime());
    }

    /** The date at midnight of its day. */
    public static Date getDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date with its seconds and milliseconds dropped. */
    public static Date getDateHourMinute(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The last second of the date's day (23:59:59). */
    public static Date getEndOfDayDate(Date date) {
        // One second before the next midnight, so the milliseconds are 0 and not 999.
        return new Date(addDays(getDate(date), 1).getTime() - 1000);
    }

    /** Midnight of the first day of the date's week (the locale's first day of week). */
    public static Date getFirstDayWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDate(date));
        // Walks back at most six days.
        while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
            c.add(Calendar.DATE, -1);
        }
        return c.getTime();
    }

    /** Midnight of the last day of the date's week. */
    public static Date getLastDayWeek(Date date) {
        return addDays(getFirstDayWeek(date), 6);
    }

    public static Date getFirstDayMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDate(date));
        c.set(Calendar.DATE, 1);
        return c.getTime();
    }

    public static Date getLastDayMonth(Date date) {
        // 15 February 2024 gives 1 February, then 1 March, then 29 February.
        return addDays(addMonths(getFirstDayMonth(date), 1), -1);
    }

    /**
     * A null date counts as absent, so the other one is returned; the result is null when both are
     * null. Equal dates return d2.
     */
    public static Date getMaxDate(Date d1, Date d2) {
        if (d1 == null) {
            return d2;
        }
        return d2 == null || d1.after(d2) ? d1 : d2;
    }

    public static Date getMinDate(Date d1, Date d2) {
        if (d1 == null) {
            return d2;
        }
        return d2 == null || d1.before(d2) ? d1 : d2;
    }

    /** Compares two dates to the minute: negative, zero or positive. */
    public static int compareTime(Date d1, Date d2) {
        // Seconds are dropped, so 10:00:01 and 10:00:59 compare equal.
        return getDateHourMinute(d1).compareTo(getDateHourMinute(d2));
    }

    /** The date as "yyyy-MM-dd HH:mm:ss", the form the SQL to_date calls read. */
    public static String formatDate(Date date) {
        // Formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * The same wall-clock time read in another zone: a date that shows 10:00 in from shows 10:00
     * in to. Null stays null.
     */
    public static Date getDate(Date date, TimeZone from, TimeZone to) {
        if (date == null) {
            return null;
        }
        long t = date.getTime();
        // The wall-clock time in from, written as if it were UTC: 08:00 UTC in a +2 zone gives a
        // local value of 10:00.
        long local = t + from.getOffset(t);
        // Subtracting to's offset gives the instant that shows the same wall clock in to. The
        // offset is taken at a first guess of the result, so near a daylight-saving change it is
        // the offset that applies there. With to at -5, 10:00 local gives 15:00 UTC.
        long result = local - to.getOffset(local - to.getOffset(local));
        return new Date(result);
    }

    public static Date moveDate(Date date, TimeZone from, TimeZone to) {
        return getDate(date, from, to);
    }
}
