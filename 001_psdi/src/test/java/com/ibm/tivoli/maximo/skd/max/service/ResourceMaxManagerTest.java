/*
 * Checks craft resources, availability and load for a large schedule. One work order needs the
 * H8EL craft, and two electricians work the project's calendar, each with a change to their hours
 * on the second day. All rows are committed first, and the project's data is then built by
 * updateProjectData under a planner's sign-in. Only after that is the project loaded as a schedule
 * and given a ResourceMaxManager. ResourceData turns the single craft resource into availability
 * and load data sets, with values in minutes, bucketed by day and by shift period.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import static org.junit.Assert.assertEquals;

import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.AlternateAvailHashMap;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.ResourceData;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.resources.ListAvailDataSets;
import com.ibm.tivoli.maximo.skd.resources.ListLoadDataSets;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.Range;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * H1, H4: the load of a craft in a large schedule: the crafts that the project's work orders are
 * assigned to and their planned labor (ResourceMaxManager), summed over the shift periods they
 * fall in (ResourceData), and the availability of its labor on the project's calendar.
 */
public class ResourceMaxManagerTest {

    @Test
    public void craftLoadOfTheScheduleByShiftPeriod() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // a planner whose default site is in the organization of the project
        s.execute("insert into site (siteid, orgid) values ('H8SITE', 'EAGLENA')");
        s.execute("insert into person (personid, displayname, status) values ('H8PLANNER', 'Planner', 'ACTIVE')");
        // DEFSITE H8SITE puts the planner's default site in EAGLENA, the project's organization.
        // The GROUPUSER row below adds the planner to the MAXADMIN group.
        s.execute("insert into maxuser (userid, loginid, personid, status, defsite, type, maxuserid) values "
                + "('H8PLANNER', 'h8planner', 'H8PLANNER', 'ACTIVE', 'H8SITE', 'TYPE 1', maxuserseq.nextval)");
        s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'H8PLANNER')");
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "schedfinish, estdur, rowstamp) values (981, 'H8001', 'BEDFORD', 'EAGLENA', 'Rewire', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2027-03-01 08:00:00', timestamp '2027-03-01 12:00:00', 4, 1)");
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values "
                + "('H8001', 'H8001', 'BEDFORD', 'EAGLENA', 0, woancestorseq.nextval)");
        // The craft demand: a WAITASGN assignment with no labor, for 4 hours of H8EL.
        s.execute("insert into assignment (wonum, siteid, orgid, craft, laborhrs, status, assignmentid) values ('H8001', 'BEDFORD', 'EAGLENA', 'H8EL', 4, 'WAITASGN', 9801)");
        // Planned labor of quantity 2 at 4 hours each, which gives the 480 minutes of load
        // asserted at the end (2 × 4 × 60).
        s.execute("insert into wplabor (wonum, siteid, orgid, craft, quantity, laborhrs, wplaborid) values ('H8001', 'BEDFORD', 'EAGLENA', 'H8EL', 2, 4, 9801)");
        s.execute("insert into craft (craft, orgid, description, craftid) values ('H8EL', 'EAGLENA', 'Electrician', 9801)");
        // Two eight-hour day-shift periods, 08:00 to 16:00, on H8CAL, the calendar the project
        // names.
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime) values "
                + "('EAGLENA', 'H8CAL', 'DAY', timestamp '2027-03-01 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00'), "
                + "('EAGLENA', 'H8CAL', 'DAY', timestamp '2027-03-02 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00')");
        // two electricians on the day shift of the calendar; on Tuesday one takes 2 hours off and the other works 1 hour more
        s.execute("insert into person (personid, displayname, status) values ('H8E1', 'First', 'ACTIVE'), ('H8E2', 'Second', 'ACTIVE')");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('H8E1', 'EAGLENA', 'H8E1', 'ACTIVE', 9801), "
                + "('H8E2', 'EAGLENA', 'H8E2', 'ACTIVE', 9802)");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, defaultcraft, laborcraftrateid) values ('H8E1', 'EAGLENA', 'H8EL', 1, 9801), "
                + "('H8E2', 'EAGLENA', 'H8EL', 1, 9802)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, personcalid) values ('H8E1', 'EAGLENA', 'H8CAL', 'DAY', 9801), "
                + "('H8E2', 'EAGLENA', 'H8CAL', 'DAY', 9802)");
        // The reason code gives WORKHOURS its sign, as the availability asserts expect: NON-WORK
        // hours are taken off and WORK hours are added.
        s.execute("insert into modavail (personid, workdate, workhours, reasoncode, modavailid) values "
                + "('H8E1', timestamp '2027-03-02 00:00:00', 2, 'NON-WORK', 9801), ('H8E2', timestamp '2027-03-02 00:00:00', 1, 'WORK', 9802)");
        // The project spans the same two days as the range set as visible below.
        s.execute("insert into skdproject (skdprojectid, name, usewith, calnum, orgid, startdateacm, enddateacm, createby) values "
                + "(9801, 'H8P', 'SCHEDULER', 'H8CAL', 'EAGLENA', timestamp '2027-03-01 00:00:00', timestamp '2027-03-03 00:00:00', 'MAXADMIN')");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9801, 'SKDACTIVITY', 'WORKORDER', 'wonum = ''H8001''')");
        c.commit();
        c.close();
        // The schedule is read as the planner rather than the admin, so the planner's sign-in and
        // default site apply to the update and the load.
        final UserInfo ui = MXServer.getMXServer().getUserInfo("H8PLANNER");
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("name = 'H8P'");
        MboRemote project = projects.getMbo(0);
        ((com.ibm.tivoli.maximo.skd.app.SKDProjectRemote) project).updateProjectData();

        // updateProjectData has already built the project's activities from its SKDQUERY row, so
        // loadProject finds the work order under id 9801.
        Schedule schedule = new ProjectManager().loadProject("9801", new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        });
        // The resource manager must be set before getResources, which is reached back through
        // getResourceManager.
        schedule.setResourceManager(new ResourceMaxManager(MXServer.getMXServer()));
        Range<Date> week = new Range<Date>(Timestamp.valueOf("2027-03-01 00:00:00"), Timestamp.valueOf("2027-03-03 00:00:00"));
        schedule.setCurrentVisibleRange(week);
        // Asks for CRAFT resources over the visible range and copies the returned collection into
        // a list so it can be indexed. Only H8EL is named by the assignment and planned labor.
        List<IMXResource> crafts = new ArrayList<IMXResource>(schedule.getResourceManager().getResources(schedule, week, Arrays.asList("CRAFT"), true));
        assertEquals(1, crafts.size());
        IMXResource electricians = crafts.get(0);
        assertEquals("H8EL", electricians.getString("CRAFT"));

        ResourceData data = new ResourceData();
        ListAvailDataSets avail = data.getAvailableHoursData(schedule, electricians, ui, new AlternateAvailHashMap("H8P"));
        // available: 2 x 480 minutes on Monday; on Tuesday less 120 and plus 60
        assertEquals(960, avail.dailyShiftBucket.getData().get(0).getValue(), 0.001);
        // Index 1 is the second day's bucket, after the off and extra hours are applied.
        assertEquals(900, avail.dailyShiftBucket.getData().get(1).getValue(), 0.001);
        ListLoadDataSets load = data.getLoadHoursData(schedule, electricians, ui);
        // The load data set has one entry per shift period that carries load; only the first day's
        // day shift has any.
        List<DateRangeWithValue> byShift = load.loadDataSet.getData();
        // two electricians for 4 hours: 480 minutes in Monday's day shift, and on Monday
        assertEquals(1, byShift.size());
        assertEquals(Timestamp.valueOf("2027-03-01 08:00:00").getTime(), byShift.get(0).getStart().getTime());
        assertEquals(Timestamp.valueOf("2027-03-01 16:00:00").getTime(), byShift.get(0).getEnd().getTime());
        assertEquals(480, byShift.get(0).getValue(), 0.001);
        // The first day's daily bucket carries the same 480 minutes, since the whole load falls
        // within that day.
        assertEquals(480, load.dailyShiftBucket.getData().get(0).getValue(), 0.001);
    }
}
