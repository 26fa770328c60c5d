package com.ibm.tivoli.maximo.skd.gresource.model;

import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.util.Log;

import java.rmi.RemoteException;

import java.util.Calendar;
import java.util.Date;

import psdi.app.common.DateUtility;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The schedule of the graphical resource view: the work assignment schedule shown over a month
 * (date range 1) or a week (date range 2) starting at the first day of the month of its dates.
 */
public class GRSchedule extends GWASchedule {

    private static final long serialVersionUID = 1L;

    public static final int MONTH_RANGE = 1;
    public static final int WEEK_RANGE = 2;

    private int selectedDateRange = MONTH_RANGE;
    private Date firstDayMonth;

    public GRSchedule(MboRemote projectMbo) {
        super(projectMbo);
    }

    /** 1: the view shows a month, 2: a week. */
    public int getSelectedDateRange() {
        return selectedDateRange;
    }

    public void setSelectedDateRange(int selectedDateRange) {
        this.selectedDateRange = selectedDateRange;
    }

    /** The first day of the month the view shows. */
    public Date getFirstDayMonth() {
        return firstDayMonth;
    }

    /**
     * Shows the month of the date: its first day, and the first day of the date's week (by the project's start
     * weekday, as the view numbers the days of its weeks).
     */
    public void initDates(Date date) {
        firstDayMonth = DateUtility.getFirstDayMonth(date);
        // Before initWeekUtility there is no week utility, so the week falls back to DateUtility's
        // first day of the week.
        setSelectedFirstDayWeek(getWeekUtility() != null ? getWeekUtility().getWeekStart(date) : DateUtility.getFirstDayWeek(date));
    }

    /**
     * Computes the resources and the selected week again from their records (a person's availability
     * changed, or the view shows its dates anew).
     */
    @Override
    public void reloadWeekData() {
        super.reloadWeekData();
        try {
            // super only forgets the computed weeks; this rebuilds the resources and the shown
            // weeks. reloadWeekData throws no checked exception, so failures are only logged.
            loadWeekData();
        } catch (MXException | RemoteException e) {
            Log.error("Error reloading the week data", e);
        }
    }

    /** The days the view shows: those of the month of its first day, or a week. */
    @Override
    public int getDateRangeSize() {
        // Until initDates sets a month, a week is shown.
        if (selectedDateRange == WEEK_RANGE || firstDayMonth == null) {
            return 7;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(firstDayMonth);
        // For example, a 30-day month gives 30, and loadWeekData then computes the weeks starting
        // at days 0, 7, 14, 21 and 28.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
