package psdi.webclient.beans.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The work order app (WOTRACK, WOAppBean) over HTTP: a work order listed and opened, and its
 * status changed by the OK of the Change Status dialog (WOChangeStatusBean), which records the
 * change in the status history, and the page shows the new status; a status chosen and cancelled
 * is not applied by a later save, which saves the record.
 */
public class WOTrackAppTest
{
    @Test
    public void changeStatusOfListedWorkOrder() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WTORG', 'Tracking organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WTSITE', 'WTORG', 'Tracking site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid)"
                + " values ('WT1001', 'WTSITE', 'WTORG', 'Fix conveyor belt', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        String page = browser.event("filter", "results_showlist", null, "qbe_wonum=WT1001");
        assertTrue(page, page.contains("Fix conveyor belt"));
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        assertTrue(page, page.contains("value=\"WAPPR\" readonly"));
        browser.event("showmenu", "wotrack_actions", null);
        browser.event("click", "mainrec_menus", "STATUS_OPTION");
        browser.event("setvalue", "status_status-tb", "CAN");
        browser.event("dialogcancel", "status_cancel", null);
        browser.event("setvalue", "main_wo_description-tb", "Fix conveyor belt now");
        browser.event("save", null, null);
        // the cancelled dialog's row is not saved (nor checked) with the work order
        assertEquals("Fix conveyor belt now", DBManager.query("select description from workorder where wonum = 'WT1001'").get(0)[0]);
        assertEquals("WAPPR", DBManager.query("select status from workorder where wonum = 'WT1001'").get(0)[0]);
        browser.event("showmenu", "wotrack_actions", null);
        page = browser.event("click", "mainrec_menus", "STATUS_OPTION");
        assertTrue(page, page.contains("<div id=\"status\" class=\"dialog\">"));
        browser.event("setvalue", "status_status-tb", "APPR");
        page = browser.event("beforedolongop", "status_ok", null);
        assertTrue(page, !page.contains("class=\"dialog\""));
        assertEquals("APPR", DBManager.query("select status from workorder where wonum = 'WT1001'").get(0)[0]);
        assertEquals("APPR", DBManager.query("select status from wostatus where wonum = 'WT1001' order by wostatusid desc").get(0)[0]);
        assertTrue(page, page.contains("BMXAA2088I"));
        assertTrue(page, page.contains("value=\"APPR\" readonly"));

        // OK with no new status, or with one the work order refuses, is an error and no change
        browser.event("showmenu", "wotrack_actions", null);
        browser.event("click", "mainrec_menus", "STATUS_OPTION");
        page = browser.event("beforedolongop", "status_ok", null);
        assertTrue(page, page.contains("BMXAA0002E"));
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("id=\"(messagebox\\d+_ok)\"").matcher(page);
        box.find();
        browser.event("dialogclose", box.group(1), null);
        browser.event("dialogcancel", "status_cancel", null);
        changeStatus(browser, "INPRG");
        page = changeStatus(browser, "WAPPR");
        assertTrue(page, page.contains("BMXAA2020E") && !page.contains("BMXAA2088I"));
        assertEquals("INPRG", DBManager.query("select status from workorder where wonum = 'WT1001'").get(0)[0]);
    }

    /**
     * Completing a work order that a PM generated shows the PM (WORemote.pmAlertStatus); other
     * changes of it do not.
     */
    @Test
    public void completingPMWorkOrderShowsItsPM() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WAORG', 'Alert organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WASITE', 'WAORG', 'Alert site')");
            s.execute("insert into pm (pmnum, siteid, orgid, description, status, frequency, frequnit, pmuid)"
                + " values ('WAPM1', 'WASITE', 'WAORG', 'Grease pump monthly', 'ACTIVE', 30, 'DAYS', pmseq.nextval)");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, pmnum, workorderid)"
                + " values ('WA1001', 'WASITE', 'WAORG', 'Grease pump', 'WAPPR', 'WORKORDER', 0, 0, 'WAPM1', workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WA1001");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = changeStatus(browser, "APPR");
        assertTrue(page, !page.contains("Grease pump monthly"));
        page = changeStatus(browser, "COMP");
        assertTrue(page, page.contains("<div id=\"pmalert\" class=\"dialog\">") && page.contains("Grease pump monthly"));
        assertEquals("COMP", DBManager.query("select status from workorder where wonum = 'WA1001'").get(0)[0]);
    }

    /**
     * Saving a work order whose problem is already reported on another open work order of the same
     * location shows that work order and saves only when the user saves anyway.
     */
    @Test
    public void problemAlreadyReportedAsksBeforeSave() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WRORG', 'Report organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WRSITE', 'WRORG', 'Report site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, location, problemcode, workorderid) values"
                + " ('WR1001', 'WRSITE', 'WRORG', 'Valve leaks', 'WAPPR', 'WORKORDER', 0, 0, 'WRLOC', 'LEAK', workorderseq.nextval),"
                + " ('WR1002', 'WRSITE', 'WRORG', 'Water on floor', 'WAPPR', 'WORKORDER', 0, 0, 'WRLOC', null, workorderseq.nextval),"
                + " ('WR1003', 'WRSITE', 'WRORG', 'Old leak', 'CLOSE', 'WORKORDER', 0, 0, 'WRLOC', 'LEAK', workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WR1002");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("setvalue", "main_wo_problemcode-tb", "LEAK");
        String page = browser.event("SAVE", null, null);
        assertTrue(page, page.contains("BMXAA2085E"));
        page = browser.event("dialogclose", "messagebox1_ok", null);
        assertTrue(page, page.contains("<div id=\"alreadyreported\" class=\"dialog\">") && page.contains("Valve leaks")
            && !page.contains("Old leak"));
        assertEquals(0L, ((Number) DBManager.query("select count(*) from workorder where wonum = 'WR1002' and problemcode = 'LEAK'").get(0)[0]).longValue());
        page = browser.event("savewithoutalreadyreportedcheck", "alreadyreported_save", null);
        assertTrue(page, !page.contains("class=\"dialog\""));
        assertEquals(1L, ((Number) DBManager.query("select count(*) from workorder where wonum = 'WR1002' and problemcode = 'LEAK'").get(0)[0]).longValue());
    }

    /**
     * Create Follow-up Work Order: a new work order of the same site and location, originating
     * from the current one, is saved.
     */
    @Test
    public void followUpWorkOrderCreated() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WFORG', 'Follow-up organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WFSITE', 'WFORG', 'Follow-up site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, location, workorderid)"
                + " values ('WF1001', 'WFSITE', 'WFORG', 'Inspect roof', 'APPR', 'WORKORDER', 0, 0, 'WFLOC', workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WF1001");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("createWorkorder", null, null);
        List<Object[]> rows = DBManager.query("select wonum, siteid, location, description, origrecordclass from workorder where origrecordid = 'WF1001'");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0)[0] != null);
        assertEquals("WFSITE", rows.get(0)[1]);
        assertEquals("WFLOC", rows.get(0)[2]);
        assertEquals("Inspect roof", rows.get(0)[3]);
        assertEquals("WORKORDER", rows.get(0)[4]);
    }

    /**
     * Delete of a work order, answered Yes: the work order is gone.
     */
    @Test
    public void deleteWorkOrderWhenAnsweredYes() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WDORG', 'Delete organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WDSITE', 'WDORG', 'Delete site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid)"
                + " values ('WD1001', 'WDSITE', 'WDORG', 'Paint hall', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WD1001");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("DELETE", null, null);
        assertTrue(page, page.contains("BMXAA2086Y") && page.contains("messagebox1_yes"));
        browser.event("dialogyes", "messagebox1", null);
        assertEquals(0L, ((Number) DBManager.query("select count(*) from workorder where wonum = 'WD1001'").get(0)[0]).longValue());
    }

    /**
     * Delete of a work order with a task and a child work order, answered No: the work order and
     * its task are deleted, the child becomes a top-level work order.
     */
    @Test
    public void deleteKeepsChildrenWhenAnsweredNo() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WCORG', 'Children organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WCSITE', 'WCORG', 'Children site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, taskid, parent, historyflag, workorderid) values"
                + " ('WC1001', 'WCSITE', 'WCORG', 'Paint hall', 'WAPPR', 'WORKORDER', 0, null, null, 0, workorderseq.nextval),"
                + " ('WC1002', 'WCSITE', 'WCORG', 'Sand walls', 'WAPPR', 'WORKORDER', 1, 10, 'WC1001', 0, workorderseq.nextval),"
                + " ('WC1003', 'WCSITE', 'WCORG', 'Fix lights', 'WAPPR', 'WORKORDER', 0, null, 'WC1001', 0, workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WC1001");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("DELETE", null, null);
        assertTrue(page, page.contains("BMXAA2081Y") && page.contains("messagebox1_no"));
        browser.event("dialogno", "messagebox1", null);
        List<Object[]> rows = DBManager.query("select wonum, parent from workorder where wonum like 'WC10%' order by wonum");
        assertEquals(1, rows.size());
        assertEquals("WC1003", rows.get(0)[0]);
        assertEquals(null, rows.get(0)[1]);
    }

    /**
     * Change Status from the list tab changes every work order listed.
     */
    @Test
    public void changeStatusFromList() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WLORG', 'List organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WLSITE', 'WLORG', 'List site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid) values"
                + " ('WL1001', 'WLSITE', 'WLORG', 'Mow lawn', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval),"
                + " ('WL1002', 'WLSITE', 'WLORG', 'Trim hedge', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WL100");
        String page = changeStatus(browser, "APPR");
        assertTrue(page, !page.contains("class=\"dialog\""));
        List<Object[]> rows = DBManager.query("select status from workorder where wonum like 'WL100%' order by wonum");
        assertEquals("APPR", rows.get(0)[0]);
        assertEquals("APPR", rows.get(1)[0]);
    }

    private static String changeStatus(UIClient browser, String status) throws Exception
    {
        browser.event("showmenu", "wotrack_actions", null);
        browser.event("click", "mainrec_menus", "STATUS_OPTION");
        browser.event("setvalue", "status_status-tb", status);
        return browser.event("beforedolongop", "status_ok", null);
    }
}
