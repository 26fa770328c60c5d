package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Over HTTP: the GWASSIGN app (presentation gworkassign) opens a project; its schedule view serves the project's
 * assignments and its week view the labor's free hours by day; the GRESOURCE app shows the same
 * project's labor by day. With Refresh on Opening, a project opened again reads its assignments again.
 */
public class GWAViewsTest {

    @Test
    public void assignmentsAndLaborWeekServed() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // the app lists the projects of the user's organizations (those of his sites)
        s.execute("insert into site (siteid, orgid) values ('WKASITE', 'EAGLENA')");
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "schedfinish, estdur, rowstamp) values (9821, 'WKA01', 'BEDFORD', 'EAGLENA', 'Replace breaker', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2025-03-04 08:00:00', timestamp '2025-03-04 11:00:00', 3, 1)");
        s.execute("insert into assignment (wonum, siteid, orgid, craft, laborcode, laborhrs, status, scheduledate, assignmentid) values "
                + "('WKA01', 'BEDFORD', 'EAGLENA', 'WKAE', 'WKALAB', 3, 'ASSIGNED', timestamp '2025-03-04 08:00:00', 9821)");
        s.execute("insert into craft (craft, orgid, description, craftid) values ('WKAE', 'EAGLENA', 'Lineman', 9821)");
        s.execute("insert into person (personid, displayname, status) values ('WKAPERSON', 'Lee Amp', 'ACTIVE')");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('WKALAB', 'EAGLENA', 'WKAPERSON', 'ACTIVE', 9821)");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, skilllevel, defaultcraft, laborcraftrateid) values ('WKALAB', 'EAGLENA', 'WKAE', 'FIRST', 1, 9821)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, isprimary, personcalid) values ('WKAPERSON', 'EAGLENA', 'WKACAL', 'DAY', 1, 9821)");
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workhours, workperiodid) values ('EAGLENA', "
                + "'WKACAL', 'DAY', timestamp '2025-03-04 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00', 8, 9821)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, dfltscenario, historyflag, orgid, startdateacm, enddateacm, createby, "
                + "shiftnum, autorefreshgview) values (9821, 'WKA', 'GWORKASSIGN', 1, 0, 'EAGLENA', timestamp '2025-03-03 00:00:00', "
                + "timestamp '2025-03-08 00:00:00', 'MAXADMIN', 'DAY', 1)");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9821, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''WKA%''')");
        c.commit();
        c.close();

        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "gwassign");
        browser.event("filter", "results_showlist", null, "qbe_name=WKA");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // the toolbar is the app's (GWASSIGN), not its page id's
        String tab = browser.event("changetab", "maintabs", "main");
        assertTrue(tab, tab.contains(">Save</a>"));
        // both views are drawn by their script, which the web application serves
        Matcher script = Pattern.compile("<script src=\"([^\"]+/gworkassign\\.js)\" data-action=").matcher(tab);
        assertTrue(tab, script.find() && script.find() && browser.get(script.group(1)).contains("async_load_gantt_project"));

        String rows = browser.event("async_load_gantt_project", "scheduleview", null, "projectid=9821", "Data=" + UIClient.enc("{}"));
        assertTrue(rows, rows.contains("WKA01_BEDFORD_EAGLENA_9821"));

        // both layouts keep the one zoom of the week
        String layout = browser.event("async_load_gantt_project_ui", "scheduleview", null, "projectid=9821");
        assertTrue(layout, layout.matches("(?s).*\"Zoom\":\\[\\{[^]]*\"Name\".*"));
        layout = browser.event("async_load_project_ui", "hoursview", null, "projectid=9821");
        assertTrue(layout, layout.matches("(?s).*\"Zoom\":\\[\\{[^]]*\"Name\".*"));
        String week = browser.event("async_load_project_data", "hoursview", null, "projectid=9821");
        // Tuesday: 8 hours of shift, 3 assigned, 5 free
        assertTrue(week, week.contains("WKALAB_EAGLENA_DAY") && week.contains("\"TEXT\":\"5:00\""));
        // the assignment takes 5 hours (as saved in the Assignments app): with Refresh on Opening, the project
        // opened again from the list in the same sign-in shows 3 hours free
        c = DBManager.server().newConnection();
        c.createStatement().execute("update assignment set laborhrs = 5 where assignmentid = 9821");
        c.commit();
        browser.event("loadapp", null, "gwassign");
        browser.event("filter", "results_showlist", null, "qbe_name=WKA");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        week = browser.event("async_load_project_data", "hoursview", null, "projectid=9821");
        assertTrue(week, week.contains("\"TEXT\":\"3:00\""));

        // the graphical resource app (a planner of the project's organization) shows the labor by day: 3 of 8 hours free on Tuesday
        s = c.createStatement();
        s.execute("insert into person (personid, displayname, status) values ('WKAPLANNER', 'Planner', 'ACTIVE')");
        s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid) select "
                + "'WKAPLANNER', 'wkaplanner', 'WKAPLANNER', 'ACTIVE', password, 'WKASITE', 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
        s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'WKAPLANNER')");
        c.commit();
        c.close();
        browser = new UIClient();
        browser.login("wkaplanner", "maxadmin");
        browser.event("loadapp", null, "gresource");
        browser.event("filter", "results_showlist", null, "qbe_name=WKA");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("changetab", "maintabs", "main");
        layout = browser.event("async_load_project_ui", "resourceview", null, "projectid=9821");
        assertTrue(layout, layout.contains("\"Name\":\"week\"") && layout.contains("\"Name\":\"month\""));
        String days = browser.event("async_load_project_data", "resourceview", null, "projectid=9821", "ganttStart=-1");
        assertTrue(days, days.matches("(?s).*\"id\":\"WKALAB_EAGLENA\".*") && days.contains("\"DAY2\":3.0"));

        // the labor's person takes 4 hours off on Tuesday in the person availability dialog: the view has 1 hour too many;
        // a row added with no person ticked is not kept
        String dialog = browser.event("persavail", "gresource", null, "selection=[9821]", "uniqueid=9821", "objectname=LABOR", "projectid=9821");
        assertTrue(dialog, dialog.contains("[ ] WKAPERSON"));
        for (boolean ticked : new boolean[] { false, true }) {
            if (ticked) {
                assertTrue(DBManager.query("select 1 from modavail where personid = 'WKAPERSON'").isEmpty());
                browser.event("persavail", "gresource", null, "selection=[9821]", "uniqueid=9821", "objectname=LABOR", "projectid=9821");
                browser.event("selectrecord", "results1_showlist", null, "row=0");
            }
            browser.event("addrow", "v21t2-personavail_modify", null);
            browser.event("setvalue", "persavail_workdate-tb", "3/4/25");
            browser.event("setvalue", "persavail_starttime-tb", "3/4/25 8:00 AM");
            browser.event("setvalue", "persavail_endtime-tb", "3/4/25 12:00 PM");
            browser.event("setvalue", "persavail_workhours-tb", "4");
            browser.event("setvalue", "persavail_reasoncode-tb", "NON-WORK");
            browser.event("dialogok", "persavail_ok", null);
        }
        days = browser.event("async_load_project_data", "resourceview", null, "projectid=9821", "ganttStart=-1");
        assertTrue(days, days.contains("\"DAY2\":-1.0"));
        // the assignment back to 3 hours: the project opened again shows 1 hour free
        c = DBManager.server().newConnection();
        c.createStatement().execute("update assignment set laborhrs = 3 where assignmentid = 9821");
        c.commit();
        c.close();
        browser.event("loadapp", null, "gresource");
        browser.event("filter", "results_showlist", null, "qbe_name=WKA");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        days = browser.event("async_load_project_data", "resourceview", null, "projectid=9821", "ganttStart=-1");
        assertTrue(days, days.contains("\"DAY2\":1.0"));
    }

    /** A labor (person, craft, calendar of the given work periods) with an assignment of work order N01, and a work assignment project N (record ids id). */
    private static Statement laborWithAssignment(String n, int id, String... workdates) throws Exception {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "estdur, rowstamp) values (" + id + ", '" + n + "01', 'BEDFORD', 'EAGLENA', 'Splice cable', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2025-03-04 08:00:00', 3, 1)");
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('" + n + "01', '" + n + "01', 'BEDFORD', "
                + "'EAGLENA', 0, woancestorseq.nextval)");
        s.execute("insert into assignment (wonum, siteid, orgid, craft, laborcode, laborhrs, status, scheduledate, assignmentid) values "
                + "('" + n + "01', 'BEDFORD', 'EAGLENA', '" + n + "E', '" + n + "LAB', 3, 'ASSIGNED', timestamp '2025-03-04 08:00:00', " + id + ")");
        s.execute("insert into craft (craft, orgid, description, craftid) values ('" + n + "E', 'EAGLENA', 'Cable jointer', " + id + ")");
        s.execute("insert into person (personid, displayname, status) values ('" + n + "PERSON', 'Ray Ohm', 'ACTIVE')");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('" + n + "LAB', 'EAGLENA', '" + n + "PERSON', 'ACTIVE', " + id + ")");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, skilllevel, defaultcraft, laborcraftrateid) values ('" + n + "LAB', 'EAGLENA', '" + n + "E', 'FIRST', 1, " + id + ")");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, isprimary, personcalid) values ('" + n + "PERSON', 'EAGLENA', '" + n + "CAL', 'DAY', 1, " + id + ")");
        for (String day : workdates) {
            s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workhours, workperiodid) values ('EAGLENA', '" + n + "CAL', "
                    + "'DAY', timestamp '" + day + " 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00', 8, workperiodseq.nextval)");
        }
        s.execute("insert into skdproject (skdprojectid, name, usewith, dfltscenario, historyflag, orgid, startdateacm, enddateacm, createby, shiftnum) values "
                + "(" + id + ", '" + n + "', 'GWORKASSIGN', 1, 0, 'EAGLENA', timestamp '2025-03-03 00:00:00', timestamp '2025-03-15 00:00:00', 'MAXADMIN', 'DAY')");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, " + id + ", 'SKDACTIVITY', 'WORKORDER', 'wonum = ''" + n + "01''')");
        c.commit();
        return s;
    }

    private static UIClient open(String app, String project) throws Exception {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, app);
        browser.event("filter", "results_showlist", null, "qbe_name=" + project);
        browser.event("selectrecord", "results_showlist", null, "row=0");
        return browser;
    }

    private static long day(String time) {
        return TreeGridUtil.toTreeGridDate(Timestamp.valueOf(time), TimeZone.getDefault());
    }

    /**
     * The schedule view: an assignment moved a day is written to the assignment and its work order; the week turned
     * forward shows the next week in the week view (its Tuesday's shift), a day of the first week turns it back; the
     * graphical resource view turned to a day shows the weeks from that day's.
     */
    @Test
    public void assignmentMovedAndWeekTurned() throws Exception {
        MXServerFixture.start();
        Statement s = laborWithAssignment("WKD", 9851, "2025-03-04", "2025-03-05", "2025-03-11");
        UIClient browser = open("gwassign", "WKD");
        browser.event("async_load_gantt_project", "scheduleview", null, "Data=" + UIClient.enc("{}"));
        browser.event("async_load_project_data", "hoursview", null);
        String reply = browser.event("async_upload_changes", "scheduleview", null, "Data=" + UIClient.enc("{\"Changes\":[{\"id\":"
                + "\"WKD01_BEDFORD_EAGLENA_9851\",\"Changed\":1,\"startTime\":" + day("2025-03-05 08:00:00") + ",\"endTime\":"
                + day("2025-03-05 11:00:00") + "}]}"));
        ResultSet rs = s.executeQuery("select a.scheduledate, w.schedstart from assignment a, workorder w where a.assignmentid = 9851 and w.wonum = a.wonum");
        assertTrue(reply, rs.next() && rs.getTimestamp(1).equals(Timestamp.valueOf("2025-03-05 08:00:00"))
                && rs.getTimestamp(2).equals(Timestamp.valueOf("2025-03-05 08:00:00")));
        String week = browser.event("async_load_project_data", "hoursview", null);
        assertTrue(week, week.contains("\"DAY3\":5.0"));

        reply = browser.event("_gotoWeek", "scheduleview", null, "direction=1");
        assertTrue(reply, reply.contains("\"startWeekDay\":" + day("2025-03-10 00:00:00")));
        browser.event("_gotoWeek", "hoursview", null, "startWeekDay=" + day("2025-03-10 00:00:00"));
        week = browser.event("async_load_project_data", "hoursview", null);
        assertTrue(week, week.contains("\"WORKHOURSDAY2\":8.0") && week.contains("\"WORKHOURSDAY3\":0.0"));
        browser.event("_gotoWeekDate", "scheduleview", null, "selectedDate=" + day("2025-03-06 00:00:00"));
        week = browser.event("async_load_project_data", "hoursview", null);
        assertTrue(week, week.contains("\"DAY3\":5.0"));

        // the graphical resource view set to a Thursday shows the month from that week's Monday, each week computed
        browser = open("gresource", "WKD");
        browser.event("async_load_project_data", "resourceview", null, "ganttStart=-1");
        browser.event("_setStartDate", "resourceview", null, "currentDate=" + day("2025-03-06 00:00:00"));
        week = browser.event("async_load_project_data", "resourceview", null, "ganttStart=-1");
        assertTrue(week, week.contains("\"START\":" + day("2025-03-03 00:00:00")) && week.contains("\"WEEK1_WORKHOURSDAY2\":8.0"));
    }

    /**
     * The week view: a day of the labor taken off (reason code NON-WORK) is written to its person's changed
     * availability and overbooks it; Unassign All of that day takes the labor off its assignment. The person
     * availability dialog, with the list's second project chosen, adds a row of changed availability.
     */
    @Test
    public void dayTakenOffAndUnassigned() throws Exception {
        MXServerFixture.start();
        Statement s = laborWithAssignment("WKE", 9861, "2025-03-04");
        s.execute("insert into skdproject (skdprojectid, name, usewith, dfltscenario, historyflag, orgid, createby, shiftnum) "
                + "values (9859, 'WKEA', 'GWORKASSIGN', 1, 0, 'EAGLENA', 'MAXADMIN', 'DAY')");
        s.getConnection().commit();
        UIClient browser = open("gwassign", UIClient.enc("=WKE"));
        browser.event("async_load_gantt_project", "scheduleview", null, "Data=" + UIClient.enc("{}"));
        String layout = browser.event("async_load_project_ui", "hoursview", null, "projectid=9861");
        assertTrue(layout, layout.contains("\"MODAVAILRSNCODEEnumKeys\":\",REMOVE,"));
        String week = browser.event("async_load_project_data", "hoursview", null);
        assertTrue(week, week.contains("\"_OBJECTID\":9861"));
        browser.event("async_save_modavail_rsncode", "hoursview", null, "projectid=9861", "selection=9861", "objectName=LABOR",
                "date=" + day("2025-03-04 00:00:00"), "reasonCode=NON-WORK", "durationType=FULLDAY");
        ResultSet rs = s.executeQuery("select workhours from modavail where personid = 'WKEPERSON'");
        assertTrue(rs.next() && rs.getDouble(1) == 8);
        week = browser.event("async_load_project_data", "hoursview", null);
        assertTrue(week, week.contains("\"DAY2\":-3.0"));
        browser.event("async_unassign_all", "hoursview", null, "projectid=9861", "id=WKELAB_EAGLENA", "date=" + day("2025-03-04 00:00:00"));
        rs = s.executeQuery("select laborcode, status from assignment where assignmentid = 9861");
        assertTrue(rs.next() && rs.getString(1) == null && "WAITASGN".equals(rs.getString(2)));
        // the schedule view holds the assignment read again: waiting on its craft
        String rows = browser.event("async_load_gantt_project", "scheduleview", null, "Data=" + UIClient.enc("{}"));
        assertTrue(rows, rows.contains("\"STATUS\":\"WAITASGN\""));

        // the project chosen is the list's second one
        browser.event("loadapp", null, "gresource");
        browser.event("filter", "results_showlist", null, "qbe_name=WKE%");
        browser.event("selectrecord", "results_showlist", null, "row=1");
        String dialog = browser.event("persavail", "gresource", null, "selection=[9861]", "uniqueid=9861", "objectname=LABOR", "projectid=9861");
        assertTrue(dialog, dialog.contains("WKEPERSON"));
        dialog = browser.event("addrow", "v21t2-personavail_modify", null);
        // the new row above the day taken off
        assertTrue(dialog, !dialog.contains("major error") && dialog.contains("row=1\">3/4/25 12:00 AM"));
    }

    /** Person Availability with three labor ticked: a row added for the person shown and ticked is also kept for the other labor's people. */
    /**
     * The week view: a day taken off is given back (its changed availability deleted); the grid reloads, and the
     * shared plain answer of a later request keeps its result.
     */
    @Test
    public void dayTakenOffGivenBack() throws Exception {
        MXServerFixture.start();
        laborWithAssignment("WKG", 9891, "2025-03-04");
        UIClient browser = open("gwassign", UIClient.enc("=WKG"));
        browser.event("async_load_gantt_project", "scheduleview", null, "Data=" + UIClient.enc("{}"));
        browser.event("async_load_project_ui", "hoursview", null, "projectid=9891");
        browser.event("async_save_modavail_rsncode", "hoursview", null, "projectid=9891", "selection=9891", "objectName=LABOR",
                "date=" + day("2025-03-04 00:00:00"), "reasonCode=NON-WORK", "durationType=FULLDAY");
        assertTrue(!DBManager.query("select 1 from modavail where personid = 'WKGPERSON'").isEmpty());
        String reply = browser.event("async_delete_modavail_rsncode", "hoursview", null, "projectid=9891", "selection=9891",
                "objectName=LABOR", "date=" + day("2025-03-04 00:00:00"), "durationType=FULLDAY");
        assertTrue(reply, reply.contains("\"Reload\":1"));
        assertTrue(DBManager.query("select 1 from modavail where personid = 'WKGPERSON'").isEmpty());
        reply = browser.event("async_workview_selected", "hoursview", null, "selection=");
        assertTrue(reply, reply.contains("\"Result\":0") && !reply.contains("Reload"));
    }

    /** The week view: a day taken off by two labor selected together is written to each one's person. */
    @Test
    public void dayTakenOffByTwoLabor() throws Exception {
        MXServerFixture.start();
        laborWithAssignment("WKH", 9893, "2025-03-04");
        laborWithAssignment("WKI", 9894, "2025-03-04");
        UIClient browser = open("gwassign", UIClient.enc("=WKH"));
        browser.event("async_load_gantt_project", "scheduleview", null, "Data=" + UIClient.enc("{}"));
        browser.event("async_load_project_ui", "hoursview", null, "projectid=9893");
        browser.event("async_save_modavail_rsncode", "hoursview", null, "projectid=9893", "selection=9893,9894", "objectName=LABOR",
                "date=" + day("2025-03-04 00:00:00"), "reasonCode=NON-WORK", "durationType=FULLDAY");
        assertEquals(1, DBManager.query("select 1 from modavail where personid = 'WKHPERSON'").size());
        assertEquals(1, DBManager.query("select 1 from modavail where personid = 'WKIPERSON'").size());
    }

    @Test
    public void availabilityOfThreeLabor() throws Exception {
        MXServerFixture.start();
        Statement s = laborWithAssignment("X654A", 9871, "2025-03-04");
        laborWithAssignment("X654B", 9872, "2025-03-04");
        laborWithAssignment("X654C", 9873, "2025-03-04");
        UIClient browser = open("gresource", "X654A");
        // twice: the second time the person shown has a saved row, and the new one is copied once to each other person
        for (int n = 3; n <= 6; n += 3) {
            String dialog = browser.event("persavail", "gresource", null, "selection=[9871,9872,9873]", "uniqueid=9871", "objectname=LABOR", "projectid=9871");
            assertTrue(dialog, dialog.contains("[ ] X654CPERSON"));
            browser.event("selectrecord", "results1_showlist", null, "row=0");
            browser.event("addrow", "v21t2-personavail_modify", null);
            browser.event("setvalue", "persavail_workdate-tb", "3/" + n + "/25");
            browser.event("setvalue", "persavail_workhours-tb", "4");
            browser.event("setvalue", "persavail_reasoncode-tb", "NON-WORK");
            String page = browser.event("dialogok", "persavail_ok", null);
            ResultSet rs = s.executeQuery("select count(*) from modavail where personid in ('X654APERSON', 'X654BPERSON', 'X654CPERSON')");
            assertTrue(page, !page.contains("major error") && rs.next() && rs.getInt(1) == n);
        }
    }

    /** A project saved without dates: its schedule view, which starts at the project's start, shows the failure in its place. */
    @Test
    public void projectWithoutDatesShowsMessage() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into skdproject (skdprojectid, name, usewith, dfltscenario, historyflag, orgid, createby, shiftnum) "
                + "values (9841, 'WKC', 'GWORKASSIGN', 1, 0, 'EAGLENA', 'MAXADMIN', 'DAY')");
        c.commit();
        c.close();

        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "gwassign");
        browser.event("filter", "results_showlist", null, "qbe_name=WKC");
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        assertTrue(page, page.contains("<div id=\"scheduleview\" class=\"miniapp\"><span class=\"label\">Assignments</span><p class=\"message\">A major error")
                && page.contains("<div id=\"hoursview\""));
    }

    /** Assign Labor of the app: a work order's assignment waiting to be assigned is given to a labor of the schedule free that day. */
    @Test
    public void waitingAssignmentGivenToLabor() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into site (siteid, orgid) values ('WKBSITE', 'EAGLENA')");
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "estdur, rowstamp) values (9831, 'WKB01', 'BEDFORD', 'EAGLENA', 'Pull cable', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2025-03-05 08:00:00', 2, 1), (9832, 'WKB02', 'BEDFORD', 'EAGLENA', 'Test relay', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2025-03-04 08:00:00', 2, 1)");
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) select w, w, 'BEDFORD', 'EAGLENA', 0, "
                + "woancestorseq.nextval from (values ('WKB01'), ('WKB02')) t(w)");
        // WKB02's assignment names the labor (so the schedule holds it); WKB01's waits
        s.execute("insert into assignment (wonum, siteid, orgid, craft, laborcode, laborhrs, status, scheduledate, assignmentid) values "
                + "('WKB01', 'BEDFORD', 'EAGLENA', 'WKBE', null, 2, 'WAITASGN', timestamp '2025-03-05 08:00:00', 9831), "
                + "('WKB02', 'BEDFORD', 'EAGLENA', 'WKBE', 'WKBLAB', 2, 'ASSIGNED', timestamp '2025-03-04 08:00:00', 9832)");
        s.execute("insert into craft (craft, orgid, description, craftid) values ('WKBE', 'EAGLENA', 'Cable jointer', 9831)");
        s.execute("insert into person (personid, displayname, status) values ('WKBPERSON', 'Kim Volt', 'ACTIVE')");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('WKBLAB', 'EAGLENA', 'WKBPERSON', 'ACTIVE', 9831)");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, skilllevel, defaultcraft, laborcraftrateid) values ('WKBLAB', 'EAGLENA', 'WKBE', 'FIRST', 1, 9831)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, isprimary, personcalid) values ('WKBPERSON', 'EAGLENA', 'WKBCAL', 'DAY', 1, 9831)");
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workhours, workperiodid) values "
                + "('EAGLENA', 'WKBCAL', 'DAY', timestamp '2025-03-04 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00', 8, 9831), "
                + "('EAGLENA', 'WKBCAL', 'DAY', timestamp '2025-03-05 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00', 8, 9832)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, dfltscenario, historyflag, orgid, startdateacm, enddateacm, createby, shiftnum) values "
                + "(9831, 'WKB', 'GWORKASSIGN', 1, 0, 'EAGLENA', timestamp '2025-03-03 00:00:00', timestamp '2025-03-08 00:00:00', 'MAXADMIN', 'DAY')");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9831, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''WKB%''')");
        c.commit();

        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "gwassign");
        browser.event("filter", "results_showlist", null, "qbe_name=WKB");
        // the project's lists select the activities its Refresh (the toolbar's) makes of its work
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        assertTrue(page, page.contains("?event=REFRESH&amp;targetid=mainrec") && page.contains(">Refresh</a>"));
        page = browser.event("REFRESH", "mainrec", null);
        assertTrue(page, page.contains("The project was refreshed."));
        page = browser.event("dialogclose", "messagebox1_ok", null);
        assertTrue(page, page.contains("[ ] WKB01</a></td><td>WKBE</td><td></td><td></td><td>3/5/25 8:00 AM</td><td>WAITASGN"));
        browser.event("async_load_project_data", "hoursview", null, "projectid=9831");
        page = browser.event("ASSIGNLAB", "gworkassign", null, "selection=9831", "uniqueid=9831", "objectname=ASSIGNMENT", "projectid=9831");
        assertTrue(page, page.contains("assignlabdlg_ok"));
        // its OK shows the assignment given to the labor in the list at once
        page = browser.event("dialogok", "assignlabdlg_ok", null);
        assertTrue(page, page.contains("[ ] WKB01</a></td><td>WKBE</td><td>WKBLAB</td><td></td><td>3/5/25 8:00 AM</td><td>ASSIGNED"));
        java.sql.ResultSet rs = s.executeQuery("select laborcode, status from assignment where assignmentid = 9831");
        assertTrue(page, rs.next() && "WKBLAB".equals(rs.getString(1)) && "ASSIGNED".equals(rs.getString(2)));
        // the week view shows it: Wednesday 6 of the labor's 8 hours free
        String week = browser.event("async_load_project_data", "hoursview", null, "projectid=9831");
        assertTrue(week, week.contains("\"DAY3\":6.0"));
        c.close();
    }

    /**
     * Assign Crew of the app gives the chosen work to the crew chosen, when the organization has other crews; a work order
     * entry of the selection with no id (WOID_undefined) is work order 0, as for labor.
     */
    @Test
    public void waitingAssignmentGivenToTheChosenCrew() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into site (siteid, orgid) values ('WKSSITE', 'EAGLENA')");
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "estdur, rowstamp) values (9896, 'WKS01', 'BEDFORD', 'EAGLENA', 'Pull cable', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2025-03-05 08:00:00', 2, 1), (9897, 'WKS02', 'BEDFORD', 'EAGLENA', 'Test relay', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2025-03-04 08:00:00', 2, 1)");
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) select w, w, 'BEDFORD', 'EAGLENA', 0, "
                + "woancestorseq.nextval from (values ('WKS01'), ('WKS02')) t(w)");
        // WKS02's assignment names the crew (so the schedule holds it); WKS01's waits
        s.execute("insert into assignment (wonum, siteid, orgid, amcrew, laborhrs, status, scheduledate, assignmentid) values "
                + "('WKS01', 'BEDFORD', 'EAGLENA', null, 2, 'WAITASGN', timestamp '2025-03-05 08:00:00', 9896), "
                + "('WKS02', 'BEDFORD', 'EAGLENA', 'WKSCREW', 2, 'ASSIGNED', timestamp '2025-03-04 08:00:00', 9897)");
        s.execute("insert into amcrew (amcrew, orgid, description, calnum, shiftnum, status, amcrewid) values ('WKSCREW', 'EAGLENA', 'Line crew', "
                + "'WKSCAL', 'DAY', 'ACTIVE', 9896), ('WKSOTHER', 'EAGLENA', 'Tree crew', 'WKSCAL', 'DAY', 'ACTIVE', 9897)");
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workhours, workperiodid) values "
                + "('EAGLENA', 'WKSCAL', 'DAY', timestamp '2025-03-05 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00', 8, 9896)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, dfltscenario, historyflag, orgid, startdateacm, enddateacm, createby, shiftnum) values "
                + "(9896, 'WKS', 'GWORKASSIGN', 1, 0, 'EAGLENA', timestamp '2025-03-03 00:00:00', timestamp '2025-03-08 00:00:00', 'MAXADMIN', 'DAY')");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9896, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''WKS%''')");
        c.commit();

        UIClient browser = open("gwassign", "WKS");
        browser.event("REFRESH", "mainrec", null);
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("async_load_project_data", "hoursview", null, "projectid=9896");
        String page = browser.event("CRWASSIGNA", "gworkassign", null, "selection=9896%2CWOID_undefined", "uniqueid=9896", "objectname=ASSIGNMENT",
                "projectid=9896");
        assertTrue(page, page.contains("assigncrewdlg_ok"));
        browser.event("dialogok", "assigncrewdlg_ok", null);
        java.sql.ResultSet rs = s.executeQuery("select amcrew, status from assignment where assignmentid = 9896");
        assertTrue(rs.next() && "WKSCREW".equals(rs.getString(1)) && "ASSIGNED".equals(rs.getString(2)));
        c.close();
    }
}
