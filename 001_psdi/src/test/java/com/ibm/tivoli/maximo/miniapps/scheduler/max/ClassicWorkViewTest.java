/*
 * Seeds a site, a planner login, a work order with one task, their ancestry, a finish-to-start
 * relation, a one-day calendar and a project with its query straight into the database, then has
 * the project build its activities before driving the web client. The single test runs as one
 * ordered session: log in, open the project, fetch the view's script, load the grid data, upload a
 * moved task and save, then reload, delete constraints and save again. The UIClient session
 * carries the app's state from event to event, so each event relies on those before it.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The classic work view (WorkViewBean), a mini-app of the app SKDWORK served by the started
 * server: its page writes the view's script; its data event answers the project's activities, the
 * task under its work order, and the task relation between them; a task
 * moved in the grid is saved by the app's Save (SKDProjectAppBean, the session's service bean), and so
 * is the deletion of the work order's constraints (Delete Constraints).
 */
public class ClassicWorkViewTest {

    @Test
    public void activitiesServedUnderTheirParents() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into site (siteid, orgid) values ('WVSITE', 'EAGLENA')");
        s.execute("insert into person (personid, displayname, status) values ('WVPLANNER', 'Planner', 'ACTIVE')");
        // The planner copies MAXADMIN's password, so the later login with "maxadmin" succeeds, and
        // the MAXADMIN group membership below gives it the app's rights.
        s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid) select "
                + "'WVPLANNER', 'wvplanner', 'WVPLANNER', 'ACTIVE', password, 'WVSITE', 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
        s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'WVPLANNER')");
        // WVW02 is a task (istask 1) whose parent is WVW01; the order runs 08:00-12:00 for 4 hours
        // and the task runs 12:00-15:00 for 3 hours.
        s.execute("insert into workorder (workorderid, wonum, parent, siteid, orgid, description, status, woclass, historyflag, istask, "
                + "inctasksinsched, schedstart, schedfinish, estdur, rowstamp) values (9977, 'WVW01', null, 'BEDFORD', 'EAGLENA', 'Rewire', "
                + "'APPR', 'WORKORDER', 0, 0, 1, timestamp '2027-04-05 08:00:00', timestamp '2027-04-05 12:00:00', 4, 1), (9978, 'WVW02', "
                + "'WVW01', 'BEDFORD', 'EAGLENA', 'Test the circuits', 'APPR', 'WORKORDER', 0, 1, 1, timestamp '2027-04-05 12:00:00', "
                + "timestamp '2027-04-05 15:00:00', 3, 1)");
        // Each work order is its own ancestor at level 0, and WVW01 is also WVW02's ancestor at
        // level 1, which places the task under the order in the grid.
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values "
                + "('WVW01', 'WVW01', 'BEDFORD', 'EAGLENA', 0, woancestorseq.nextval), ('WVW02', 'WVW02', 'BEDFORD', 'EAGLENA', 0, "
                + "woancestorseq.nextval), ('WVW02', 'WVW01', 'BEDFORD', 'EAGLENA', 1, woancestorseq.nextval)");
        // The relation makes WVW02 follow WVW01 as FS, which the data later shows as the
        // descendant mark ending in "fs".
        s.execute("insert into wotaskrelation (wonum, siteid, orgid, predrefwonum, reltype, wotaskrelationid) values "
                + "('WVW02', 'BEDFORD', 'EAGLENA', 'WVW01', 'FS', wotaskrelationseq.nextval)");
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime) values "
                + "('EAGLENA', 'WVCAL', 'DAY', timestamp '2027-04-05 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00')");
        // The project spans 2027-04-05 to 2027-04-07 on calendar WVCAL, whose only shift is the
        // 08:00-16:00 day shift inserted above.
        s.execute("insert into skdproject (skdprojectid, name, usewith, calnum, orgid, startdateacm, enddateacm, createby, dfltscenario) values "
                + "(9977, 'WVP', 'SCHEDULER', 'WVCAL', 'EAGLENA', timestamp '2027-04-05 00:00:00', timestamp '2027-04-07 00:00:00', 'WVPLANNER', 1)");
        // The doubled quotes escape the literal, so the stored where clause is wonum like 'WVW%'
        // and matches both rows.
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9977, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''WVW%''')");
        // The inserts are committed before the server reads them through its own connections in
        // updateProjectData.
        c.commit();
        c.close();
        // updateProjectData builds the project's skdactivity rows from its query; the upload, save
        // and queries below depend on those rows.
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", MXServer.getMXServer().getUserInfo("WVPLANNER"));
        projects.setWhere("name = 'WVP'");
        ((SKDProjectRemote) projects.getMbo(0)).updateProjectData();

        UIClient browser = new UIClient();
        browser.login("wvplanner", "maxadmin");
        browser.event("loadapp", null, "skdwork");
        browser.event("filter", "results_showlist", null, "qbe_name=WVP");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // the page writes the view's script, which the web application serves
        Matcher script = Pattern.compile("<script src=\"([^\"]+)\" data-action=").matcher(browser.event("changetab", "maintabs", "main"));
        assertTrue(script.find() && browser.get(script.group(1)).contains("async_load_gantt_project"));
        String data = browser.event("async_load_gantt_project", "workview", null);
        // Requiring task > wo and an Items array opening between them confirms that the task is
        // nested after its work order.
        int wo = data.indexOf("\"WONUM\":\"WVW01\"");
        int task = data.indexOf("\"WONUM\":\"WVW02\"");
        // the task is served in the Items of its work order
        assertTrue(data, wo >= 0 && task > wo && data.substring(wo, task).contains("\"Items\":[{")
                && data.contains("\"_PARENTID\":\"WORKORDER_WVW01_BEDFORD_EAGLENA\"")
                && data.contains("\"_TG_DESENDANTS\":\"WORKORDER_WVW02_BEDFORD_EAGLENAfs\""));
        // the task moved in the grid is saved by the app's Save
        Matcher id = Pattern.compile("\"id\":\"([^\"]*WVW02[^\"]*)\"").matcher(data);
        // The grid row id containing WVW02 is read from the served data rather than built, so the
        // change targets the exact id the view uses.
        assertTrue(data, id.find());
        TimeZone tz = TimeZone.getDefault();
        // The new times, 13:00-16:00, keep the 3-hour duration and end at the shift's 16:00 close.
        String change = "{\"Changes\":[{\"id\":\"" + id.group(1) + "\",\"Changed\":1,\"startTime\":"
                + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-05 13:00:00"), tz) + ",\"endTime\":"
                + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-05 16:00:00"), tz) + "}]}";
        browser.event("async_upload_changes", "workview", null, "Data=" + UIClient.enc(change));
        // Only this Save persists the upload, so the skdactivity query is run after it.
        browser.event("save", null, null);
        List<Object[]> saved = DBManager.query("select starttime, endtime from skdactivity where skdprojectid = 9977 and id like '%WVW02%'");
        assertEquals(Timestamp.valueOf("2027-04-05 13:00:00"), saved.get(0)[0]);
        assertEquals(Timestamp.valueOf("2027-04-05 16:00:00"), saved.get(0)[1]);
        // the work order's constraints deleted in the grid shown again are deleted by Save
        browser.event("async_load_gantt_project", "workview", null);
        String wo1 = "WORKORDER_WVW01_BEDFORD_EAGLENA";
        // The selection value is a JSON string that itself holds a JSON array, hence the escaped
        // inner quotes.
        browser.event("on_handle_context_menu_item", "workview", null, "value=_DELETECONSTRAINTS", "id=" + wo1,
                "values=" + UIClient.enc("{\"selection\":\"[\\\"" + wo1 + "\\\"]\"}"));
        browser.event("save", null, null);
        // get(0) expects at least one constraint row for the project, and its deleted flag must be
        // 1 after the second Save.
        assertEquals(1, ((Number) DBManager.query("select deleted from skdconstraint where skdprojectid = 9977").get(0)[0]).intValue());
    }
}
