/*
 * Checks how ResourceData turns a hand-built Gantt model into a craft's availability and load.
 * Each availability case builds a day-shift calendar over three days and one craft resource with
 * two crews on that shift. It can also read the project's alternate availability from the
 * database, then asks getAvailableHoursData for the shift, daily, weekly and monthly buckets. The
 * last test instead adds reservations to a model and asks getLoadQuantityData for one date. The
 * server fixture must be started first, since the user and the alternate availability both come
 * from it.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import static org.junit.Assert.assertEquals;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;
import com.ibm.tivoli.maximo.skd.model.SKDCalendarInfo;
import com.ibm.tivoli.maximo.skd.resources.ListAvailDataSets;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ilog.views.gantt.model.general.IlvGeneralReservation;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;

/**
 * The availability of a craft (ResourceData.getAvailableHoursData): its crew count times the
 * shift's working minutes by shift period, summed by day, week and month; a project's alternate
 * availability replaces it on the dates it gives.
 */
public class ResourceDataTest {

    /**
     * The fixture's admin; its connection key reads the alternate availability, and ResourceData
     * receives it as well.
     */
    static UserInfo user;

    @BeforeClass
    public static void setUp() throws Exception {
        MXServerFixture.start();
        user = MXServerFixture.admin();
    }

    /**
     * Dates are counted from 1 March 2027, so day 0 is that Monday. clear() zeroes the minutes,
     * seconds and milliseconds, so these dates compare equal to bucket bounds. The lenient
     * Calendar rolls hours past 23 into the next day, so at(0, 30) is 2 March 06:00.
     */
    static Date at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2027, Calendar.MARCH, 1 + day, hour, 0);
        return c.getTime();
    }

    /** The day shift works 08:00-16:00 from Monday 1 to Wednesday 3 March 2027; two electricians work it. */
    static ListAvailDataSets availability(String projectName, boolean alternate) throws Exception {
        return availability(projectName, alternate, 8, 16);
    }

    /**
     * from and to are the hours of each day's work period; a to above 24 makes the shift cross
     * midnight.
     */
    static ListAvailDataSets availability(String projectName, boolean alternate, int from, int to) throws Exception {
        MXGanttModel model = new MXGanttModel();
        model.setProjectName(projectName);
        SKDCalendarInfo day = new SKDCalendarInfo("DAY", "DAY");
        for (int d = 0; d < 3; d++) {
            day.addWorkPeriod(at(d, from), at(d, to));
        }
        HashMap<String, SKDCalendarInfo> shifts = new HashMap<String, SKDCalendarInfo>();
        shifts.put("DAY", day);
        model.setShiftCalendarInfo(shifts);
        model.setWeekday("02");
        MXResource electricians = new MXResource("CRAFT_ELECT", "Electricians");
        electricians.setProperty("CRAFT", "ELECT");
        electricians.setProperty("_OBJECTNAME", "CRAFT");
        electricians.setProperty("_OBJECTID", 1L);
        HashMap<String, Integer> crews = new HashMap<String, Integer>();
        // Two crews on DAY, so an 8-hour period is worth 480 × 2 = 960 minutes.
        crews.put("DAY", 2);
        electricians.setProperty("_RESOURCEAVAILABILITY", crews);
        // The map is enabled only when asked, and only then is it filled from the database rows
        // whose project name matches.
        AlternateAvailHashMap alternateAvail = new AlternateAvailHashMap(projectName);
        alternateAvail.setEnabled(alternate);
        if (alternate) {
            alternateAvail.populateFromDd(user.getConnectionKey());
        }
        return new ResourceData().getAvailableHoursData(model, electricians, user, alternateAvail);
    }

    static void assertRange(DateRangeWithValue range, Date start, Date end, double minutes) {
        assertEquals(start, range.getStart());
        assertEquals(end, range.getEnd());
        assertEquals(minutes, range.getValue(), 0.001);
    }

    @Test
    public void craftAvailabilityByShiftDayWeekAndMonth() throws Exception {
        ListAvailDataSets avail = availability("H4P", false);

        // The first shift bucket holds one range per work period, each valued at 960.
        List<DateRangeWithValue> shift = avail.shiftBuckets.get(0).getData();
        assertEquals(3, shift.size());
        assertRange(shift.get(1), at(1, 8), at(1, 16), 960);
        List<DateRangeWithValue> days = avail.dailyShiftBucket.getData();
        assertEquals(3, days.size());
        assertRange(days.get(2), at(2, 0), at(3, 0), 960);
        // The week runs from Monday 1 March to Monday 8 March: three days × 960 = 2880, which is
        // also the month's total.
        assertRange(avail.weeklyShiftBucket.getData().get(0), at(0, 0), at(7, 0), 2880);
        assertEquals(2880, avail.monthlyShiftBucket.getData().get(0).getValue(), 0.001);
        // With no resource display set on the model, the daily bucket is expected to be the
        // selected one.
        assertEquals(avail.dailyShiftBucket, avail.getSelectedDataSet());
    }

    @Test
    public void nightShiftIsSharedBetweenTheDaysItSpans() throws Exception {
        // 22:00 to 06:00: 2 hours on the first day, 6 on the next, 2 crews
        List<DateRangeWithValue> days = availability("H4N", false, 22, 30).dailyShiftBucket.getData();
        // Periods run from 22:00 on days 0–2 to 06:00 on days 1–3, so four days get minutes: day 0
        // gets 2 h × 2 crews = 240, day 1 gets (6 + 2) h × 2 = 960, day 3 gets 6 h × 2 = 720.
        assertEquals(4, days.size());
        assertRange(days.get(0), at(0, 0), at(1, 0), 240);
        assertRange(days.get(1), at(1, 0), at(2, 0), 960);
        assertRange(days.get(3), at(3, 0), at(4, 0), 720);
    }

    @Test
    public void alternateAvailabilityReplacesTheCrewCountOnItsDates() throws Exception {
        Connection c = DBManager.server().newConnection();
        // Three crews on the DAY shift for ELECT on 2 March only.
        c.createStatement().execute("insert into skdoverrideavail (projectname, shiftnum, craft, quantity, orgid, startdate, enddate) values "
                + "('H4ALT', 'DAY', 'ELECT', 3, 'EAGLENA', timestamp '2027-03-02 00:00:00', timestamp '2027-03-02 23:59:00')");
        c.commit();
        c.close();
        ListAvailDataSets avail = availability("H4ALT", true);

        List<DateRangeWithValue> days = avail.dailyShiftBucket.getData();
        // On 2 March, 480 minutes × 3 crews = 1440; the other two days are expected to be 0.
        assertEquals(0, days.get(0).getValue(), 0.001);
        assertEquals(1440, days.get(1).getValue(), 0.001);
        assertEquals(0, days.get(2).getValue(), 0.001);
    }

    /** A reservation of the model, as the scheduler's Gantt model holds one. */
    static class Reservation extends IlvGeneralReservation implements IMXReservation {
        Reservation(MXResource resource, MXActivity activity) {
            super(resource, activity);
        }

        /**
         * The cast holds because the constructor accepts only MXActivity and MXResource.
         */
        public IMXActivity getMXActivity() {
            return (IMXActivity) getActivity();
        }

        public IMXResource getMXResource() {
            return (IMXResource) getResource();
        }
    }

    @Test
    public void loadQuantityCountsTheReservationsOfTheClickedWeekOnly() throws Exception {
        // by week: 2 electricians on Monday 1 March, 3 on Monday 15 March; the week of 2 March is clicked
        MXGanttModel model = new MXGanttModel();
        model.setResourceDisplay("3");
        model.setWeekday("02");
        MXActivity root = new MXActivity("ROOT", "Project", at(0, 0), at(20, 0));
        model.addActivity(root, null);
        MXResource electricians = new MXResource("CRAFT_ELECT", "Electricians");
        model.addResource(electricians, null);
        // One 08:00–12:00 activity on 1 March with a load of 2.0 and one on 15 March with a load
        // of 3.0, each reserving the electricians.
        for (int day : new int[] { 0, 14 }) {
            MXActivity work = new MXActivity("W" + day, "Work", at(day, 8), at(day, 12));
            model.addActivity(work, root);
            Reservation reservation = new Reservation(electricians, work);
            reservation.setProperty("loadDataValue", day == 0 ? 2.0 : 3.0);
            model.addReservation(reservation);
        }
        // 2 March 10:00 falls in the week starting 1 March, so only the 2.0 reservation is
        // counted.
        assertEquals(2, new ResourceData().getLoadQuantityData(model, electricians, at(1, 10)), 0.001);
    }
}
