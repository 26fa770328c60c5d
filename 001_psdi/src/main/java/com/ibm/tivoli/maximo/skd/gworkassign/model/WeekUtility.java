package com.ibm.tivoli.maximo.skd.gworkassign.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import psdi.app.common.DateUtility;

/**
 * Numbers the weeks of a graphical work assignment schedule from a first week (index 0) and the
 * days of a week from 1 to 7, and remembers which weeks' resource data are loaded. Weeks begin on
 * the project's start weekday (STARTWEEKDAY "01" Sunday, "02" Monday, ... "07" Saturday; Monday
 * when it names no day).
 */
public class WeekUtility implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date firstWeek;
    private final int firstDay;
    private final Set<Integer> loadedWeeks = new HashSet<Integer>();

    public WeekUtility(Date firstDayWeek, String startWeekDay) {
        // Accepts "1" to "7" or "01" to "07", so the value is Calendar.SUNDAY (1) to
        // Calendar.SATURDAY (7); anything else, null or blank gives Calendar.MONDAY.
        firstDay = startWeekDay != null && startWeekDay.trim().matches("0?[1-7]") ? Integer.parseInt(startWeekDay.trim()) : Calendar.MONDAY;
        this.firstWeek = getWeekStart(firstDayWeek);
    }

    /** The first day of the date's week, at midnight. */
    public Date getWeekStart(Date date) {
        return DateUtility.addDays(DateUtility.getDate(date), 1 - getDayIndex(date));
    }

    /** Whole weeks from the first week to the date's week (negative before it). */
    public int getWeekIndex(Date date) {
        int days = DateUtility.timeDiffInDays(firstWeek, getWeekStart(date));
        // The sign comes from the order of the two week starts, not from the day difference.
        return (getWeekStart(date).before(firstWeek) ? -days : days) / 7;
    }

    /** The date's day in its week, 1 for the first day to 7. */
    public int getDayIndex(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Adding 7 keeps the remainder non-negative. With Monday first (2), a Sunday (1) gives (1
        // - 2 + 7) % 7 + 1 = 7.
        return (c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7 + 1;
    }

    public boolean isLoaded(int week) {
        return loadedWeeks.contains(week);
    }

    public void markAsLoaded(int week) {
        loadedWeeks.add(week);
    }

    /** No week counts as loaded any more. */
    public void clearLoaded() {
        loadedWeeks.clear();
    }

    /** Numbers the weeks from the given first week again; no week counts as loaded. */
    public void reset(GWASchedule schedule, Date firstDayWeek) {
        // The first weekday stays the one given to the constructor.
        firstWeek = getWeekStart(firstDayWeek);
        loadedWeeks.clear();
    }
}
