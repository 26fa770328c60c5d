package com.ibm.tivoli.maximo.skd.gworkassign.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The week data of the work assignment views and dialogs (GWASchedule.loadWeekData): the resources
 * are built (a labor under its primary craft), a labor's shift hours by day, less a day taken off
 * (MODAVAIL) and the hours of its assignments, and a craft's unassigned hours; the schedule kept for a
 * sign-in is read again for another sign-in or once forgotten.
 */
public class GWAWeekDataTest {

    @Test
    public void laborWeekShowsShiftLessTimeOffAndLoad() throws Exception {
        MXServerFixture.start();
        final UserInfo ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "schedfinish, estdur, rowstamp) values (9811, 'WK001', 'BEDFORD', 'EAGLENA', 'Rewire panel', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2024-03-05 08:00:00', timestamp '2024-03-05 12:00:00', 4, 1)");
        // Assignment 9811 loads WKLAB with 4 hours on Tuesday. Assignment 9812 has no labor and is
        // waiting, so its 2 hours count as the craft's unassigned hours on Thursday.
        s.execute("insert into assignment (wonum, siteid, orgid, craft, laborcode, laborhrs, status, scheduledate, assignmentid) values "
                + "('WK001', 'BEDFORD', 'EAGLENA', 'WKEL', 'WKLAB', 4, 'ASSIGNED', timestamp '2024-03-05 08:00:00', 9811), "
                + "('WK001', 'BEDFORD', 'EAGLENA', 'WKEL', null, 2, 'WAITASGN', timestamp '2024-03-07 08:00:00', 9812)");
        s.execute("insert into craft (craft, orgid, description, craftid) values ('WKEL', 'EAGLENA', 'Electrician', 9811)");
        s.execute("insert into person (personid, displayname, status) values ('WKPERSON', 'Wes Kay', 'ACTIVE')");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('WKLAB', 'EAGLENA', 'WKPERSON', 'ACTIVE', 9811)");
        // defaultcraft 1 makes WKEL the labor's primary craft, which is why the labor sits under
        // CRAFT_WKEL_EAGLENA.
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, skilllevel, defaultcraft, laborcraftrateid) values ('WKLAB', 'EAGLENA', 'WKEL', 'FIRST', 1, 9811)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, isprimary, personcalid) values ('WKPERSON', 'EAGLENA', 'WKCAL', 'DAY', 1, 9811)");
        // The day is spliced into the date as one digit, so d must stay below 10. This gives work
        // periods on the 4th to the 8th (Monday to Friday), 8 hours each, with ids 9814 to 9818.
        for (int d = 4; d <= 8; d++) {
            s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workhours, workperiodid) values ('EAGLENA', "
                    + "'WKCAL', 'DAY', timestamp '2024-03-0" + d + " 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00', 8, 981" + d + ")");
        }
        // Eight hours off on Wednesday the 6th cover the whole 8-hour shift, so that day is a full
        // day off with no free hours.
        s.execute("insert into modavail (personid, workdate, workhours, reasoncode, modavailid) values ('WKPERSON', timestamp '2024-03-06 00:00:00', 8, 'SICK', 9811)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, orgid, startdateacm, enddateacm, createby) values "
                + "(9811, 'WKP', 'SCHEDULER', 'EAGLENA', timestamp '2024-03-04 00:00:00', timestamp '2024-03-09 00:00:00', 'MAXADMIN')");
        // The doubled quotes escape the quote inside the SQL literal, so the query selects work
        // orders whose wonum starts with WK.
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9811, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''WK%''')");
        // Commit before loading so the service's own connection sees the rows.
        c.commit();
        c.close();

        SKDAppService service = (SKDAppService) MXServer.getMXServer().lookup("SCHEDULER");
        GWASchedule schedule = service.loadScheduleGWA("9811", new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        }).get();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date monday = f.parse("2024-03-04");
        // the project's weeks begin on its start weekday (STARTWEEKDAY 02, Monday): its first week on the 4th
        assertEquals(monday, schedule.getSelectedFirstDayWeek());
        schedule.setSelectedFirstDayWeek(monday);
        schedule.initWeekUtility();
        WeekUtility weeks = schedule.getWeekUtility();
        // Passing the week start back keeps the day and week indexes below relative to the same
        // week.
        Date weekDate = weeks.getWeekStart(monday);
        schedule.setSelectedFirstDayWeek(weekDate);
        int week = weeks.getWeekIndex(weekDate);

        // the week views build the resources and the selected week's data
        schedule.loadWeekData();
        IMXResource labor = schedule.getResourceForId("WKLAB_EAGLENA");
        assertEquals("CRAFT_WKEL_EAGLENA", labor.getString("_PARENTID"));

        int mon = weeks.getDayIndex(monday);
        int tue = weeks.getDayIndex(f.parse("2024-03-05"));
        int wed = weeks.getDayIndex(f.parse("2024-03-06"));
        // Monday has the full 8-hour shift, no load and no time off, so all 8 hours are free.
        assertEquals(8.0, labor.getDouble("WORKHOURSDAY" + mon), 0.001);
        assertEquals(8.0, labor.getDouble("DAY" + mon), 0.001);
        // Tuesday's load is the 4 hours of assignment 9811.
        assertEquals(4.0, labor.getDouble("loadLaborHrs" + tue), 0.001);
        assertEquals(4.0, labor.getDouble("WEEK" + week + "_DAY" + tue), 0.001);
        // the day taken off: a work period, no hours free
        assertTrue(labor.getBoolean("HASWORKPERIOD" + wed));
        assertTrue(labor.getBoolean("FULLDAY" + wed));
        assertEquals(0.0, labor.getDouble("DAY" + wed), 0.001);
        assertFalse(labor.getBoolean("FULLDAY" + tue));

        IMXResource craft = schedule.getResourceForId("CRAFT_WKEL_EAGLENA");
        int thu = weeks.getDayIndex(f.parse("2024-03-07"));
        assertEquals(2.0, craft.getDouble("UNASSIGNHOURSDAY" + thu), 0.001);

        // Thursday's work given to the labor elsewhere: a new sign-in, and the sign-in whose schedule
        // is forgotten (removeFutureModel, as a refresh does), read the project again
        c = DBManager.server().newConnection();
        // This changes the database after the first schedule is kept. Only a schedule read again
        // can show the 2 hours on Thursday.
        c.createStatement().execute("update assignment set laborcode = 'WKLAB', status = 'ASSIGNED' where assignmentid = 9812");
        c.commit();
        c.close();
        UserInfo signedIn = ((SecurityService) MXServer.getMXServer().lookup("SECURITY")).authenticateUser("maxadmin", "maxadmin");
        assertEquals(2.0, laborLoad(service, signedIn, weekDate, thu), 0.001);
        // Without forgetting the kept schedule, this sign-in would be given the one read before
        // the update.
        service.removeFutureModel(ui, "9811");
        assertEquals(2.0, laborLoad(service, ui, weekDate, thu), 0.001);
    }

    /** The labor's assigned hours on the day of the week, in the schedule the user's sign-in is given. */
    private static double laborLoad(SKDAppService service, final UserInfo user, Date weekDate, int day) throws Exception {
        GWASchedule schedule = service.loadScheduleGWA("9811", new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return user;
            }
        }).get();
        // The week is set before loadWeekData so the day index refers to the same week as in the
        // test.
        schedule.setSelectedFirstDayWeek(weekDate);
        schedule.loadWeekData();
        return schedule.getResourceForId("WKLAB_EAGLENA").getDouble("loadLaborHrs" + day);
    }
}
