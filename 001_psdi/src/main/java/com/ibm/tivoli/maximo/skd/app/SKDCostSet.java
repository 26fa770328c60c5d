package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * The weekly cost of a scheduler project (SKDCOST): the estimated hours and labor, material, tool
 * and service costs of the project's work orders, summed by the week in which the schedule starts
 * them (weeks begin on the project's start weekday, STARTWEEKDAY "01" Sunday to "07" Saturday).
 */
public class SKDCostSet extends MboSet {

    public SKDCostSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new Mbo(ms);
    }

    /** Fills the costs of the project that owns this set. */
    public void populate() throws MXException, RemoteException {
        MboRemote project = getOwner();
        populate(project.getString("startweekday"), project.getUniqueIDValue());
    }

    /** Replaces the project's cost rows in this set by the sums of its work orders by week. */
    public void populate(String startWeekDay, long skdProjectId) throws MXException, RemoteException {
        List<Object[]> rows;
        try {
            // Only work-order activities that have a start time count, so the cast of r[0] to Date
            // below never sees null.
            rows = DBManager.query("select a.starttime, w.estlabhrs, w.estlabcost, w.estmatcost, w.esttoolcost, w.estservcost"
                    + " from skdactivity a join workorder w on w.workorderid = a.objectid"
                    + " where a.skdprojectid = ? and a.objectname = 'WORKORDER' and a.starttime is not null", skdProjectId);
        } catch (SQLException e) {
            throw new MXSystemException("system", "sql", e);
        }
        // the project's start weekday is a day number: "01" Sunday, "02" Monday, ... "07" Saturday
        int firstDay = Calendar.MONDAY;
        // Takes "1" to "7" or "01" to "07", which parse to Calendar.SUNDAY (1) through
        // Calendar.SATURDAY (7). Any other value, null included, leaves weeks starting on Monday.
        if (startWeekDay != null && startWeekDay.trim().matches("0?[1-7]")) {
            firstDay = Integer.parseInt(startWeekDay.trim());
        }
        Map<Date, double[]> weeks = new TreeMap<Date, double[]>();
        for (Object[] r : rows) {
            Calendar c = Calendar.getInstance();
            c.setTime(MXFormat.getDateOnly((Date) r[0]));
            // Walks back at most six days to the week's first day. For example, with "02"
            // (Monday), a Thursday start goes back three days.
            while (c.get(Calendar.DAY_OF_WEEK) != firstDay) {
                c.add(Calendar.DATE, -1);
            }
            double[] sums = weeks.get(c.getTime());
            if (sums == null) {
                sums = new double[5];
                weeks.put(c.getTime(), sums);
            }
            for (int i = 0; i < 5; i++) {
                // Columns 1 to 5 of the row feed sums 0 to 4. A null estimate adds 0.
                sums[i] += r[i + 1] == null ? 0 : ((Number) r[i + 1]).doubleValue();
            }
        }
        // The project's earlier rows are deleted so that the set holds only this run's weeks.
        for (int i = 0; getMbo(i) != null; i++) {
            getMbo(i).delete(NOACCESSCHECK);
        }
        for (Map.Entry<Date, double[]> week : weeks.entrySet()) {
            Calendar c = Calendar.getInstance();
            // WEEK_OF_YEAR is counted with weeks that start on the project's weekday, the same day
            // the keys were rolled back to.
            c.setFirstDayOfWeek(firstDay);
            c.setTime(week.getKey());
            double[] s = week.getValue();
            MboRemote cost = add(NOACCESSCHECK);
            cost.setValue("skdprojectid", skdProjectId, NOACCESSCHECK);
            cost.setValue("year", c.get(Calendar.YEAR), NOACCESSCHECK);
            cost.setValue("period", c.get(Calendar.WEEK_OF_YEAR), NOACCESSCHECK);
            cost.setValue("startweekdate", week.getKey(), NOACCESSCHECK);
            cost.setValue("totallabhrs", s[0], NOACCESSCHECK);
            cost.setValue("totallabcost", s[1], NOACCESSCHECK);
            cost.setValue("totalmatcost", s[2], NOACCESSCHECK);
            cost.setValue("totaltoolcost", s[3], NOACCESSCHECK);
            cost.setValue("totalservcost", s[4], NOACCESSCHECK);
            // Total cost adds the four costs only. Labor hours (s[0]) are not part of it.
            cost.setValue("totalcost", s[1] + s[2] + s[3] + s[4], NOACCESSCHECK);
        }
        // The deletes and the new rows are saved together.
        save();
    }
}
