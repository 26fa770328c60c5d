package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * H1, H4: the views of a large schedule, mini-apps of the app SKDLARGE served by the started
 * server. The work view's layout event answers the grid of the schedule's columns and Gantt, its
 * page events the work orders a page at a time, a task moved in the grid is saved, a work
 * order takes the dates of its tasks, the critical path runs from its menu, its export is a
 * workbook of them; the resource load view's layout event answers
 * the grid of load and availability, its data event the rows of the crafts the project's work
 * orders are assigned to, with their load, a tooltip of the load of a date and a menu.
 */
public class LargeScheduleViewsTest {

    private static UIClient browser;

    @BeforeClass
    public static void projectOpenedInTheApp() throws Exception {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into site (siteid, orgid) values ('HVSITE', 'EAGLENA')");
        s.execute("insert into person (personid, displayname, status) values ('HVPLANNER', 'Planner', 'ACTIVE')");
        // a planner whose default site is in the organization of the project (its password that of maxadmin)
        s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid) select "
                + "'HVPLANNER', 'hvplanner', 'HVPLANNER', 'ACTIVE', password, 'HVSITE', 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
        s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'HVPLANNER')");
        // work order HVW01 with its task HVW02, which ends later than it
        s.execute("insert into workorder (workorderid, wonum, parent, siteid, orgid, description, status, woclass, historyflag, istask, "
                + "inctasksinsched, schedstart, schedfinish, estdur, rowstamp) values (9967, 'HVW01', null, 'BEDFORD', 'EAGLENA', 'Rewire', "
                + "'APPR', 'WORKORDER', 0, 0, 1, timestamp '2027-04-05 08:00:00', timestamp '2027-04-05 12:00:00', 4, 1), (9968, 'HVW02', "
                + "'HVW01', 'BEDFORD', 'EAGLENA', 'Test the circuits', 'APPR', 'WORKORDER', 0, 1, 1, timestamp '2027-04-05 12:00:00', "
                + "timestamp '2027-04-05 15:00:00', 3, 1)");
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values "
                + "('HVW01', 'HVW01', 'BEDFORD', 'EAGLENA', 0, woancestorseq.nextval), ('HVW02', 'HVW02', 'BEDFORD', 'EAGLENA', 0, "
                + "woancestorseq.nextval), ('HVW02', 'HVW01', 'BEDFORD', 'EAGLENA', 1, woancestorseq.nextval)");
        s.execute("insert into assignment (wonum, siteid, orgid, craft, laborhrs, status, assignmentid) values ('HVW01', 'BEDFORD', 'EAGLENA', 'HVEL', 4, 'WAITASGN', 9967)");
        s.execute("insert into wplabor (wonum, siteid, orgid, craft, quantity, laborhrs, wplaborid) values ('HVW01', 'BEDFORD', 'EAGLENA', 'HVEL', 2, 4, 9967)");
        s.execute("insert into craft (craft, orgid, description, craftid) values ('HVEL', 'EAGLENA', 'Electrician', 9967)");
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime) values "
                + "('EAGLENA', 'HVCAL', 'DAY', timestamp '2027-04-05 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00')");
        s.execute("insert into skdproject (skdprojectid, name, usewith, calnum, orgid, startdateacm, enddateacm, createby) values "
                + "(9967, 'HVP', 'SCHEDULER', 'HVCAL', 'EAGLENA', timestamp '2027-04-05 00:00:00', timestamp '2027-04-07 00:00:00', 'HVPLANNER')");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9967, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''HVW%''')");
        c.commit();
        c.close();
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", MXServer.getMXServer().getUserInfo("HVPLANNER"));
        projects.setWhere("name = 'HVP'");
        ((SKDProjectRemote) projects.getMbo(0)).updateProjectData();

        browser = new UIClient();
        browser.login("hvplanner", "maxadmin");
        browser.event("loadapp", null, "skdlarge");
        browser.event("filter", "results_showlist", null, "qbe_name=HVP");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("changetab", "maintabs", "main");
    }

    @Test
    public void workOrdersServedAPageAtATime() throws Exception {
        String layout = browser.event("async_load_gantt_project_ui", "workview", null, "projectid=9967");
        assertTrue(layout, layout.contains("\"GanttStart\":\"startTime\"") && layout.contains("\"Name\":\"WONUM\""));
        String pages = browser.event("async_load_gantt_pages", "workview", null);
        assertTrue(pages, pages.contains("\"id\":1"));
        String page = browser.event("async_load_gantt_page", "workview", null, "Data=" + UIClient.enc("{\"Body\":[{\"id\":\"1\"}]}"));
        assertTrue(page, page.contains("\"WONUM\":\"HVW01\"") && page.contains("\"Def\":\"WO"));
    }

    @Test
    public void workViewShownByItsScript() throws Exception {
        // the page of the project writes the script of the work view and of the resource view, which the web application serves
        String page = browser.event("changetab", "maintabs", "main");
        Matcher script = Pattern.compile("<script src=\"([^\"]+)\" data-action=\"\\?uisessionid=1\">").matcher(page);
        assertTrue(page, script.find());
        String js = browser.get(script.group(1));
        assertTrue(js, js.contains("async_load_gantt_project_ui") && js.contains("\"this._runCPM()\": \"_cpmall\""));
        assertTrue(page, script.find() && js.contains("async_load_project_data"));
    }

    @Test
    public void noProjectChosen() throws Exception {
        // an app with no project chosen leaves its views out of the page, with no major error
        UIClient other = new UIClient();
        other.login("hvplanner", "maxadmin");
        other.event("loadapp", null, "skdlarge");
        other.event("filter", "results_showlist", null, "qbe_name=NO SUCH");
        String page = other.event("changetab", "maintabs", "main");
        assertTrue(page, page.contains("Load and Availability") && !page.contains("A major error occurred") && !page.contains("largeschedule.js"));
    }

    @Test
    public void taskMovedInTheGrid() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        String change = "{\"Changes\":[{\"id\":\"WORKORDER_HVW02_BEDFORD_EAGLENA\",\"Changed\":1,\"startTime\":"
                + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-05 13:00:00"), tz) + ",\"endTime\":"
                + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-05 16:00:00"), tz) + "}]}";
        String reply = browser.event("async_upload_changes", "workview", null, "Data=" + UIClient.enc(change));
        assertTrue(reply, reply.contains("\"MXDURATION\":\"3:00\"") && !reply.contains("\"Result\":-1")
                && reply.contains("\"startTime\":" + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-05 13:00:00"), tz)));
        // the moved dates are saved on the task's activity
        List<Object[]> saved = DBManager.query("select starttime, endtime from skdactivity where skdprojectid = 9967 and id like '%HVW02%'");
        assertEquals(Timestamp.valueOf("2027-04-05 13:00:00"), saved.get(0)[0]);
        assertEquals(Timestamp.valueOf("2027-04-05 16:00:00"), saved.get(0)[1]);
    }

    @Test
    public void summaryTakesTheDatesOfItsTasks() throws Exception {
        browser.event("on_handle_context_menu_item", "workview", null, "value=_updateSummary", "id=", "values=");
        // the work order (08:00-12:00) takes the dates of its only task (12:00-15:00, or as the grid moved it)
        List<Object[]> task = DBManager.query("select starttime, endtime from skdactivity where skdprojectid = 9967 and id like '%HVW02%'");
        List<Object[]> saved = DBManager.query("select starttime, endtime from skdactivity where skdprojectid = 9967 and id like '%HVW01%'");
        assertEquals(task.get(0)[0], saved.get(0)[0]);
        assertEquals(task.get(0)[1], saved.get(0)[1]);
    }

    @Test
    public void criticalPathFromTheView() throws Exception {
        String reply = browser.event("on_handle_context_menu_item", "workview", null, "value=_cpmall", "id=", "values=");
        assertTrue(reply, reply.contains("\"Result\":0") && reply.contains("\"Reload\":1") && reply.contains("\"HasCritical\":true"));
        // the critical path's marks are saved on all the project's activities, moved or not
        assertTrue(((Number) DBManager.query("select count(*) from skdactivity where skdprojectid = 9967 and critical = 1").get(0)[0]).intValue() > 0);
        assertEquals(0, ((Number) DBManager.query("select count(*) from skdactivity where skdprojectid = 9967 and floatval is null").get(0)[0]).intValue());
        // a later reply of the shared answer carries nothing of it; a display mode out of its domain is not saved
        reply = browser.event("async_change_resource_display_mode", "resourceview", null, "display=FORTNIGHT");
        assertTrue(reply, !reply.contains("HasCritical"));
        assertEquals("DAY", DBManager.query("select resourcedisplay from skdproject where skdprojectid = 9967").get(0)[0]);
    }

    @Test
    public void workOrderMovedWithItsTasks() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        List<Object[]> wo = DBManager.query("select starttime, endtime from skdactivity where skdprojectid = 9967 and id like '%HVW01%'");
        List<Object[]> task = DBManager.query("select starttime, endtime from skdactivity where skdprojectid = 9967 and id like '%HVW02%'");
        long day = 24L * 3600 * 1000;
        String change = "{\"Changes\":[{\"id\":\"WORKORDER_HVW01_BEDFORD_EAGLENA\",\"Changed\":1,\"startTime\":"
                + TreeGridUtil.toTreeGridDate(new Timestamp(((Timestamp) wo.get(0)[0]).getTime() + day), tz) + ",\"endTime\":"
                + TreeGridUtil.toTreeGridDate(new Timestamp(((Timestamp) wo.get(0)[1]).getTime() + day), tz) + "}]}";
        String reply = browser.event("async_upload_changes", "workview", null, "Data=" + UIClient.enc(change));
        assertTrue(reply, !reply.contains("\"Result\":-1"));
        // its task follows it by the same day
        List<Object[]> moved = DBManager.query("select starttime, endtime from skdactivity where skdprojectid = 9967 and id like '%HVW02%'");
        assertEquals(((Timestamp) task.get(0)[0]).getTime() + day, ((Timestamp) moved.get(0)[0]).getTime());
        assertEquals(((Timestamp) task.get(0)[1]).getTime() + day, ((Timestamp) moved.get(0)[1]).getTime());
    }

    @Test
    public void scheduleExportedToAWorkbook() throws Exception {
        byte[] xls = browser.send("/ui/", "uisessionid=1&event=async_export_xls&targetid=workview&Data=" + UIClient.enc("{}")).body();
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            Sheet sheet = wb.getSheetAt(0);
            boolean found = false;
            for (Row row : sheet) {
                for (Cell cell : row) {
                    found |= cell.getCellType() == CellType.STRING && "HVW01".equals(cell.getStringCellValue());
                }
            }
            assertTrue("HVW01 in the workbook of " + sheet.getLastRowNum() + " rows", found);
            // its start is a date cell
            Row header = sheet.getRow(0);
            for (Cell cell : header) {
                if ("Start".equals(cell.getStringCellValue())) {
                    Cell start = sheet.getRow(1).getCell(cell.getColumnIndex());
                    assertTrue(start.toString(), DateUtil.isCellDateFormatted(start) && start.getDateCellValue().getYear() + 1900 == 2027);
                }
            }
        }
    }

    @Test
    public void craftLoadServedAsTreeGridRows() throws Exception {

        String layout = browser.event("async_load_project_ui", "resourceview", null, "projectid=9967");
        assertTrue(layout, layout.contains("\"GanttAvailability\":\"availcommon,loadcommon,overloadcommon\"") && layout.contains("\"CRAFT\":\"Resource\""));

        TimeZone tz = TimeZone.getDefault();
        String data = browser.event("async_load_project_data", "resourceview", null,
                "start=" + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-05 00:00:00"), tz),
                "end=" + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-07 00:00:00"), tz));
        // the electricians' row, loaded with 2 x 4 hours (480 minutes) on Monday's day shift
        assertTrue(data, data.contains("\"CRAFT\":\"HVEL\""));
        assertTrue(data, data.matches("(?s).*load(common)?\":\"[^\"]*480.*"));
        // its tooltip at Monday 10:00: the load template filled with the craft, its load and the times of the day shift
        String tip = browser.event("async_get_tooltip_for_date", "resourceview", null, "projectid=9967", "col=G", "id=CRAFT_HVEL",
                "date=" + TreeGridUtil.toTreeGridUTCDate(Timestamp.valueOf("2027-04-05 10:00:00")));
        assertTrue(tip, tip.contains("<b>Electrician</b><br/>Load 8:00 of 0:00 (8:00") && !tip.contains("/27"));
        String menu = browser.event("async_get_table_context_menu", "resourceview", null, "projectid=9967", "id=CRAFT_HVEL", "col=name",
                "value=Electrician", "selection=" + UIClient.enc("{}"));
        // its menu goes to the alternate availability of the craft (uniqueid: the craft's id)
        assertTrue(menu, menu.contains("\"Text\":\"Go To SCHOVAVAIL\"") && menu.contains("\"uniqueid\":9967"));
        // an electrician joins the day shift: the view's saved state cleared, the schedule is read again with him
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('HVE1', 'EAGLENA', 'HVPLANNER', 'ACTIVE', 9967)");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, defaultcraft, laborcraftrateid) values ('HVE1', 'EAGLENA', 'HVEL', 1, 9967)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, personcalid) values ('HVPLANNER', 'EAGLENA', 'HVCAL', 'DAY', 9967)");
        c.commit();
        c.close();
        browser.event("clear_saved_state", "resourceview", null);
        data = browser.event("async_load_project_data", "resourceview", null,
                "start=" + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-05 00:00:00"), tz),
                "end=" + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2027-04-07 00:00:00"), tz));
        tip = browser.event("async_get_tooltip_for_date", "resourceview", null, "projectid=9967", "col=G", "id=CRAFT_HVEL",
                "date=" + TreeGridUtil.toTreeGridUTCDate(Timestamp.valueOf("2027-04-05 10:00:00")));
        assertTrue(tip, tip.contains("Load 8:00 of 8:00"));
    }
}
