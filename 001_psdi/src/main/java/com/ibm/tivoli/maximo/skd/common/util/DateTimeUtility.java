package com.ibm.tivoli.maximo.skd.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import psdi.app.common.DateUtility;

/**
 * The scheduler's date helpers: trimming, adding, and moving dates to the user's time zone.
 */
public class DateTimeUtility {

    public static Date addHours(Date date, double hours) {
        return DateUtility.addHours(date, hours);
    }

    public static Date addDays(Date date, int days) {
        return DateUtility.addDays(date, days);
    }

    /** Minutes from start to end (its callers add them as minutes, or divide them by 60). */
    public static double durationBetweenTwoDates(Date start, Date end) {
        // DateUtility gives hours here, and times 60 makes minutes. For example, 1.5 hours gives
        // 90.
        return DateUtility.durationBetweenTwoDates(start, end) * 60;
    }

    public static int timeDiffInDays(Date date1, Date date2) {
        return DateUtility.timeDiffInDays(date1, date2);
    }

    public static Date trimToDay(Date date) {
        return DateUtility.getDate(date);
    }

    /** A calendar at the start of the day of cal. */
    public static Calendar trimToDay(Calendar cal) {
        // A clone, so the caller's calendar keeps its time, and the copy keeps the caller's zone
        // and settings.
        Calendar c = (Calendar) cal.clone();
        c.setTime(trimToDay(cal.getTime()));
        return c;
    }

    /** The date with seconds and milliseconds dropped; null stays null. */
    public static Date trimToHourMinute(Date date) {
        return date == null ? null : DateUtility.getDateHourMinute(date);
    }

    /** 23:59 of the day of the date. */
    public static Date getLastHourMinuteForDate(Date date) {
        // The next day's start less 60000 ms (one minute), which gives 23:59:00 with seconds and
        // milliseconds at zero.
        return new Date(DateUtility.addDays(DateUtility.getDate(date), 1).getTime() - 60000);
    }

    /** A calendar at the last minute of the day of cal. */
    public static Calendar getLastHourMinuteForDate(Calendar cal) {
        Calendar c = (Calendar) cal.clone();
        c.setTime(getLastHourMinuteForDate(cal.getTime()));
        return c;
    }

    /** The day of date with the time of day of time (hours, minutes, seconds). */
    public static Date addTime(Date date, Date time) {
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        Calendar c = Calendar.getInstance();
        // This starts from the start of the day, so milliseconds stay zero and only hours, minutes
        // and seconds come from time.
        c.setTime(DateUtility.getDate(date));
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, t.get(Calendar.SECOND));
        return c.getTime();
    }

    /** A server wall-clock date read as the same wall-clock time in the user's zone. */
    public static Date convertDateToUserTimezone(Date date, Locale locale, TimeZone timeZone) {
        return DateUtility.getDate(date, TimeZone.getDefault(), timeZone);
    }

    /** Parses text with a SimpleDateFormat mask; null when it does not parse. */
    public static Date parseDate(String mask, String text) {
        try {
            // A new format each call, since SimpleDateFormat is not thread-safe. parse reads from
            // the start of text and may leave trailing text unread.
            return new SimpleDateFormat(mask).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date returnEarliest(Date d1, Date d2) {
        return DateUtility.getMinDate(d1, d2);
    }

    public static Date returnLatest(Date d1, Date d2) {
        return DateUtility.getMaxDate(d1, d2);
    }
}
