/*
 * Drives the work order tracking app end to end through a scripted UI client, checking both the
 * HTML each event returns and the database rows read back with DBManager.query. Each test starts
 * the server fixture, seeds an organization, a site and work orders with plain JDBC, and commits.
 * It then logs in, loads wotrack, filters the list by wonum and selects row 0 before sending menu,
 * dialog and save events. The open helper packs that seed-and-select sequence behind a key prefix.
 * changeStatus and reportDowntime wrap the event sequences of two dialogs. Each test uses its own
 * two-letter prefix, so its filters and like queries match only its own rows. Menu items need the
 * Actions menu shown first, and record actions need a selected record.
 */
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
    /**
     * Checks three status paths on WT1001 in order: a status chosen and then cancelled before an
     * unrelated save, a successful move to APPR, and two OKs that must fail (no status picked,
     * then a move back to WAPPR).
     */
    @Test
    public void changeStatusOfListedWorkOrder() throws Exception
    {
        // The fixture is started before any JDBC connection is opened; try-with-resources closes
        // the statement and the connection after the commit.
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WTORG', 'Tracking organization')");
            s.execute("insert into site (siteid, orgid, description) values ('WTSITE', 'WTORG', 'Tracking site')");
            // The work order starts in WAPPR, the status every later step is measured against;
            // workorderid comes from the sequence rather than a literal.
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid)"
                + " values ('WT1001', 'WTSITE', 'WTORG', 'Fix conveyor belt', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            // Commit so that the rows are visible to the server's own sessions, which serve the UI
            // events below.
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        // The qbe_wonum filter narrows the list to the seeded record, so row 0 in the next event
        // is WT1001.
        String page = browser.event("filter", "results_showlist", null, "qbe_wonum=WT1001");
        assertTrue(page, page.contains("Fix conveyor belt"));
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // The status field on the main tab is rendered readonly; the match is on the exact
        // attribute text, so a change in attribute order or quoting fails it.
        assertTrue(page, page.contains("value=\"WAPPR\" readonly"));
        browser.event("showmenu", "wotrack_actions", null);
        // Clicking STATUS_OPTION only works after showmenu has opened wotrack_actions.
        browser.event("click", "mainrec_menus", "STATUS_OPTION");
        browser.event("setvalue", "status_status-tb", "CAN");
        // The CAN value is set on the dialog's field and then discarded by the cancel button.
        browser.event("dialogcancel", "status_cancel", null);
        browser.event("setvalue", "main_wo_description-tb", "Fix conveyor belt now");
        // This save carries only the description edit; the two queries below show it stored while
        // the status is still WAPPR.
        browser.event("save", null, null);
        // the cancelled dialog's row is not saved (nor checked) with the work order
        assertEquals("Fix conveyor belt now", DBManager.query("select description from workorder where wonum = 'WT1001'").get(0)[0]);
        assertEquals("WAPPR", DBManager.query("select status from workorder where wonum = 'WT1001'").get(0)[0]);
        browser.event("showmenu", "wotrack_actions", null);
        page = browser.event("click", "mainrec_menus", "STATUS_OPTION");
        // Reopening the dialog after the cancel must render a fresh status dialog.
        assertTrue(page, page.contains("<div id=\"status\" class=\"dialog\">"));
        browser.event("setvalue", "status_status-tb", "APPR");
        // The dialog's OK is sent as a beforedolongop event on status_ok, not as dialogok.
        page = browser.event("beforedolongop", "status_ok", null);
        // No element with class dialog remains, so the dialog closed after the change.
        assertTrue(page, !page.contains("class=\"dialog\""));
        assertEquals("APPR", DBManager.query("select status from workorder where wonum = 'WT1001'").get(0)[0]);
        // Ordering by wostatusid descending puts the newest history row first, so get(0) is the
        // record of this change.
        assertEquals("APPR", DBManager.query("select status from wostatus where wonum = 'WT1001' order by wostatusid desc").get(0)[0]);
        // BMXAA2088I is the message key shown after a successful change; its absence is used
        // further down as the sign of a refused one.
        assertTrue(page, page.contains("BMXAA2088I"));
        assertTrue(page, page.contains("value=\"APPR\" readonly"));

        // OK with no new status, or with one the work order refuses, is an error and no change
        browser.event("showmenu", "wotrack_actions", null);
        browser.event("click", "mainrec_menus", "STATUS_OPTION");
        // The OK is sent without any setvalue, so the status field holds no new value.
        page = browser.event("beforedolongop", "status_ok", null);
        assertTrue(page, page.contains("BMXAA0002E"));
        // The message box id carries a numeric suffix that the test does not fix, so it is read
        // from the page; find() must run before group(1), which throws IllegalStateException when
        // nothing matched.
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("id=\"(messagebox\\d+_ok)\"").matcher(page);
        box.find();
        browser.event("dialogclose", box.group(1), null);
        // Closing the message box leaves the Change Status dialog open, so it is cancelled before
        // the next change.
        browser.event("dialogcancel", "status_cancel", null);
        // APPR to INPRG is accepted; the following INPRG to WAPPR must be refused with BMXAA2020E
        // and leave the row at INPRG.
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
            // The PM row must exist before the work order that names it in pmnum; pmuid comes from
            // pmseq.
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
        // Approving does not bring up the PM's description.
        assertTrue(page, !page.contains("Grease pump monthly"));
        page = changeStatus(browser, "COMP");
        // Completing opens the pmalert dialog with the PM description, and the status is still
        // stored as COMP.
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
            // All three rows share location WRLOC: WR1001 is open with LEAK, WR1002 (the one
            // edited) has no problem code, and WR1003 has LEAK but is CLOSE, so it must not be
            // listed.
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
        // Save is sent here as the upper-case SAVE event; it answers with the BMXAA2085E message
        // rather than saving.
        String page = browser.event("SAVE", null, null);
        assertTrue(page, page.contains("BMXAA2085E"));
        // Closing messagebox1 leads to the alreadyreported dialog, which lists Valve leaks
        // (WR1001) but not Old leak (WR1003).
        page = browser.event("dialogclose", "messagebox1_ok", null);
        assertTrue(page, page.contains("<div id=\"alreadyreported\" class=\"dialog\">") && page.contains("Valve leaks")
            && !page.contains("Old leak"));
        // A count of 0 shows the LEAK code was not stored by the first save.
        assertEquals(0L, ((Number) DBManager.query("select count(*) from workorder where wonum = 'WR1002' and problemcode = 'LEAK'").get(0)[0]).longValue());
        // The dialog's save button sends savewithoutalreadyreportedcheck, which stores the record
        // and closes the dialog; the count then becomes 1.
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
        // createWorkorder is sent with no control id and acts on the selected WF1001.
        browser.event("createWorkorder", null, null);
        // The follow-up is found through origrecordid, which names the source work order; exactly
        // one row must exist.
        List<Object[]> rows = DBManager.query("select wonum, siteid, location, description, origrecordclass from workorder where origrecordid = 'WF1001'");
        assertEquals(1, rows.size());
        // The new work order has a number of its own, while site, location and description are
        // copied from WF1001 and origrecordclass is WORKORDER.
        assertTrue(rows.get(0)[0] != null);
        assertEquals("WFSITE", rows.get(0)[1]);
        assertEquals("WFLOC", rows.get(0)[2]);
        assertEquals("Inspect roof", rows.get(0)[3]);
        assertEquals("WORKORDER", rows.get(0)[4]);
    }

    /**
     * Create Follow-up Work Order where the organization's WOENABLEREPFAC is 1: the follow-up takes
     * its repair facility in the dialog createWOWithRepFacility and OK saves it and shows it; Cancel
     * keeps none.
     */
    @Test
    public void followUpTakesItsRepairFacilityInTheDialog() throws Exception
    {
        // Sets WOENABLEREPFAC to 1 for WXORG only (vartype ORG), so the follow-up action in this
        // organization goes through the repair facility dialog.
        UIClient browser = open("WX", "insert into maxvars (varname, varvalue, vartype, orgid, maxvarsid)"
            + " values ('WOENABLEREPFAC', '1', 'ORG', 'WXORG', maxvarsseq.nextval)");
        String page = browser.event("createWorkorder", null, null);
        assertTrue(page, page.contains("<div id=\"createWOWithRepFacility\" class=\"dialog\">"));
        // Cancel closes the dialog; if it had kept a work order, the origrecordid query below
        // would find two rows instead of one.
        browser.event("dialogcancel", "createwowithrepfac_cancel", null);
        browser.event("createWorkorder", null, null);
        browser.event("setvalue", "createwowithrepfac_repairfacility-tb", "SHOP1");
        browser.event("setvalue", "createwowithrepfac_repfacsiteid-tb", "WXSITE");
        // The dialog's OK saves the follow-up with the two repair facility values just set.
        page = browser.event("dialogok", "createwowithrepfac_ok", null);
        List<Object[]> rows = DBManager.query("select wonum, siteid, repairfacility, repfacsiteid from workorder where origrecordid = 'WX1001'");
        assertEquals(1, rows.size());
        // Site, repair facility and its site are joined into one string so one assert shows all
        // three, e.g. WXSITE SHOP1 WXSITE.
        assertEquals("WXSITE SHOP1 WXSITE", rows.get(0)[1] + " " + rows.get(0)[2] + " " + rows.get(0)[3]);
        // The page now shows the new work order's number as a field value, and no dialog is left
        // open.
        assertTrue(page, page.contains("value=\"" + rows.get(0)[0] + "\"") && !page.contains("class=\"dialog\""));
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
        // DELETE first answers with the BMXAA2086Y question and a Yes button instead of deleting.
        String page = browser.event("DELETE", null, null);
        assertTrue(page, page.contains("BMXAA2086Y") && page.contains("messagebox1_yes"));
        // Answering Yes on messagebox1 deletes the work order, so the count drops to 0.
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
            // WC1002 is a task (istask 1, taskid 10) of WC1001, and WC1003 is an ordinary child
            // with parent WC1001.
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
        // With children present, the question is BMXAA2081Y and offers a No button.
        assertTrue(page, page.contains("BMXAA2081Y") && page.contains("messagebox1_no"));
        browser.event("dialogno", "messagebox1", null);
        // The like pattern matches all three seeded numbers; only WC1003 must remain, with its
        // parent cleared to null.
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
        // The filter value WL100 is a prefix of both seeded numbers, and no row is selected, so
        // changeStatus acts from the list on both.
        browser.event("filter", "results_showlist", null, "qbe_wonum=WL100");
        String page = changeStatus(browser, "APPR");
        assertTrue(page, !page.contains("class=\"dialog\""));
        // Ordered by wonum, rows 0 and 1 are WL1001 and WL1002.
        List<Object[]> rows = DBManager.query("select status from workorder where wonum like 'WL100%' order by wonum");
        assertEquals("APPR", rows.get(0)[0]);
        assertEquals("APPR", rows.get(1)[0]);
    }

    /**
     * Assign New Parent on the list's selected work orders, all of one site, while the first row
     * listed is of another site: the dialog opens and its OK gives them the parent.
     */
    @Test
    public void assignNewParentToSelectionOfAnotherSite() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('WJORG', 'Parent organization')");
            // Two sites of one organization: WJ1001 is on WJSITEA and the other two on WJSITEB.
            s.execute("insert into site (siteid, orgid, description) values ('WJSITEA', 'WJORG', 'North'), ('WJSITEB', 'WJORG', 'South')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid) values"
                + " ('WJ1001', 'WJSITEA', 'WJORG', 'Paint fence', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval),"
                + " ('WJ1002', 'WJSITEB', 'WJORG', 'Fix gate', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval),"
                + " ('WJ1003', 'WJSITEB', 'WJORG', 'Yard works', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=WJ100");
        // Turns on row selection in the list before a single row is checked.
        browser.event("toggleselectrecords", "results_showlist", null);
        String page = browser.event("selectrecord", "results_showlist", null, "row=1");
        // Only WJ1002 is checked, while WJ1001 of the other site stays unchecked and listed before
        // it.
        assertTrue(page, page.contains("[x] WJ1002") && page.indexOf("[ ] WJ1001") >= 0 && page.indexOf("WJ1001") < page.indexOf("WJ1002"));
        browser.event("showmenu", "wotrack_actions", null);
        page = browser.event("click", "mainrec_menus", "ASGNEWPRNT_OPTION");
        // The dialog opens and BMXAA2104E does not appear even though the first listed row is on
        // another site.
        assertTrue(page, page.contains("<div id=\"asgnewprnt\" class=\"dialog\">") && !page.contains("BMXAA2104E"));
        // WJ1003 is on the same site as the selected WJ1002.
        browser.event("setvalue", "asgnewprnt_parent-tb", "WJ1003");
        browser.event("dialogok", "asgnewprnt_ok", null);
        assertEquals("WJ1003", DBManager.query("select parent from workorder where wonum = 'WJ1002'").get(0)[0]);
    }

    /**
     * Simulate Job Plan with the work order's own row deleted and two rows added: Update Work
     * Order makes one the work order's location and lists the other.
     */
    @Test
    public void simulationReplacesPrimaryRowByNewRows() throws Exception
    {
        // Three locations are seeded; WM1001 is set to WMBAY, and a multiassetlocci row marks
        // WMBAY as its primary (isprimary 1).
        UIClient browser = open("WM", "insert into locations (location, siteid, orgid, description, type, status, locationsid) values"
            + " ('WMBAY', 'WMSITE', 'WMORG', 'Old bay', 'OPERATING', 'OPERATING', locationsseq.nextval),"
            + " ('WMBAYA', 'WMSITE', 'WMORG', 'Bay A', 'OPERATING', 'OPERATING', locationsseq.nextval),"
            + " ('WMBAYB', 'WMSITE', 'WMORG', 'Bay B', 'OPERATING', 'OPERATING', locationsseq.nextval)",
            "update workorder set location = 'WMBAY' where wonum = 'WM1001'",
            "insert into multiassetlocci (recordkey, recordclass, location, isprimary, siteid, orgid, multiid) values ('WM1001', 'WORKORDER', 'WMBAY', 1, 'WMSITE', 'WMORG', multiassetlocciseq.nextval)");
        browser.event("showmenu", "wotrack_actions", null);
        String page = browser.event("click", "mainrec_menus", "SIMULATE_OPTION");
        // The simulate dialog lists the work order's own multi row, WMBAY.
        assertTrue(page, page.contains("<div id=\"simulate\" class=\"dialog\">") && page.contains("WMBAY"));
        browser.event("selectrecord", "simulate_multi", null, "row=0");
        // toggledeleterow acts on the row selected just before, so the primary WMBAY row is marked
        // for deletion.
        browser.event("toggledeleterow", "simulate_multi", null);
        for (String location : new String[] { "WMBAYA", "WMBAYB" })
        {
            browser.event("addrow", "simulate_multi", null);
            // Each setvalue follows its own addrow, so it fills the location of the row just
            // added.
            browser.event("setvalue", "simulate_multi_row_location-tb", location);
        }
        // UPDATEWO applies the simulated rows to the work order, and the following save stores it.
        browser.event("UPDATEWO", "simulate_updatewo", null);
        page = browser.event("save", null, null);
        Object location = DBManager.query("select location from workorder where wonum = 'WM1001'").get(0)[0];
        // Either new location is accepted as the work order's location, since the test does not
        // fix which one becomes primary.
        assertTrue(page, "WMBAYA".equals(location) || "WMBAYB".equals(location));
        // Exactly one multiassetlocci row must hold the other new location; the chosen location is
        // put into the SQL text.
        assertEquals(1, DBManager.query("select 1 from multiassetlocci where recordkey = 'WM1001' and location in ('WMBAYA', 'WMBAYB') and location <> '" + location + "'").size());
    }

    /**
     * Report Downtime twice in one session: the second opens a new report, which its OK records
     * (the asset up again, the hours it was down).
     */
    @Test
    public void reportDowntimeTwice() throws Exception
    {
        // ALLOWSAMEUPDOWNTM is set to 0 for WNSITE; the asset starts running with 0 downtime and
        // is linked to WN1001.
        UIClient browser = open("WN", "insert into maxvars (varname, varvalue, siteid, orgid, maxvarsid) values ('ALLOWSAMEUPDOWNTM', '0', 'WNSITE', 'WNORG', maxvarsseq.nextval)",
            "insert into asset (assetnum, siteid, orgid, description, isrunning, totdowntime, assetid) values ('WNPUMP', 'WNSITE', 'WNORG', 'Sump pump', 1, 0, assetseq.nextval)",
            "update workorder set assetnum = 'WNPUMP' where wonum = 'WN1001'");
        // Times come from the server's date rather than the test JVM's clock.
        long now = psdi.server.MXServer.getMXServer().getDate().getTime();
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The first report sets the asset down (operational N) three hours back; the second sets
        // it up (Y) one hour back.
        reportDowntime(browser, time.format(new java.util.Date(now - 3 * 3600000L)), "N");
        String page = reportDowntime(browser, time.format(new java.util.Date(now - 3600000L)), "Y");
        assertTrue(page, !page.contains("class=\"dialog\""));
        // Each report adds one assetstatus row, so two reports give 2.
        assertEquals(2L, ((Number) DBManager.query("select count(*) from assetstatus where assetnum = 'WNPUMP'").get(0)[0]).longValue());
        // Down at now minus 3 h and up at now minus 1 h gives 2 hours of downtime; 0.001 is the
        // allowed error of the double compare.
        assertEquals(2.0, ((Number) DBManager.query("select totdowntime from asset where assetnum = 'WNPUMP'").get(0)[0]).doubleValue(), 0.001);
    }

    /**
     * Opens Report Downtime from the Actions menu, checks the dialog is new by the absence of
     * WNBREAK from any earlier report, sets the change date (yyyy-MM-dd HH:mm), the code WNBREAK
     * and the operational flag, and returns the page after OK.
     */
    private static String reportDowntime(UIClient browser, String date, String running) throws Exception
    {
        browser.event("showmenu", "wotrack_actions", null);
        String page = browser.event("click", "mainrec_menus", "REPDOWN_OPTION");
        assertTrue(page, page.contains("<div id=\"repdown\" class=\"dialog\">") && !page.contains("WNBREAK"));
        browser.event("setvalue", "repdown_statuschangedate-tb", date);
        browser.event("setvalue", "repdown_statuschangecode-tb", "WNBREAK");
        browser.event("setvalue", "repdown_operational-tb", running);
        return browser.event("dialogok", "repdown_ok", null);
    }

    /**
     * Edit History of a closed work order: its fields are open (as the page, read again, shows)
     * until it is saved.
     */
    @Test
    public void editHistoryOfClosedWorkOrder() throws Exception
    {
        // The work order is made CLOSE with historyflag 1 before it is opened.
        UIClient browser = open("WH", "update workorder set status = 'CLOSE', historyflag = 1 where wonum = 'WH1001'");
        browser.event("showmenu", "wotrack_actions", null);
        String page = browser.event("click", "mainrec_menus", "EDITHIST_OPTION");
        // After Edit History the description is rendered without readonly: the value attribute is
        // followed directly by the closing bracket.
        assertTrue(page, page.contains("value=\"Old repair\">"));
        browser.event("setvalue", "main_wo_description-tb", "Old repair, pump replaced");
        page = browser.event("SAVE", null, null);
        assertEquals("Old repair, pump replaced", DBManager.query("select description from workorder where wonum = 'WH1001'").get(0)[0]);
        // After saving, the field is rendered readonly again with the new text.
        assertTrue(page, page.contains("value=\"Old repair, pump replaced\" readonly"));
    }

    /**
     * Create Service Request tells at once that the request was made, and only then.
     */
    @Test
    public void createServiceRequestTellsAtOnce() throws Exception
    {
        // No statements are passed, so only the base organization, site and WS1001 are seeded.
        UIClient browser = open("WS");
        browser.event("showmenu", "wotrack_actions", null);
        String page = browser.event("click", "mainrec_menus", "createServiceRequest_OPTION");
        // The new request is found by origrecordid; its ticketid is part of the expected message
        // text.
        Object ticket = DBManager.query("select ticketid from ticket where origrecordid = 'WS1001'").get(0)[0];
        assertTrue(page, page.contains("SR " + ticket + " was created from work order WS1001."));
        page = browser.event("SAVE", null, null);
        // The next page, after a save, no longer carries the message.
        assertTrue(page, !page.contains("was created"));
    }

    /**
     * Work order PREFIX1001 ("Old repair") of organization PREFIXORG and site PREFIXSITE, changed by
     * the statements given, opened in the app.
     */
    private static UIClient open(String prefix, String... statements) throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // The prefix is joined into each key; for prefix WX the rows are WXORG, WXSITE and
            // WX1001.
            s.execute("insert into organization (orgid, description) values ('" + prefix + "ORG', 'Organization')");
            s.execute("insert into site (siteid, orgid, description) values ('" + prefix + "SITE', '" + prefix + "ORG', 'Site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid)"
                + " values ('" + prefix + "1001', '" + prefix + "SITE', '" + prefix + "ORG', 'Old repair', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            // Extra statements run after the base rows in the same transaction, so they can update
            // WX1001 or reference the new organization and site.
            for (String sql : statements)
                s.execute(sql);
            // A single commit makes all base and extra rows visible to the UI session together.
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        browser.event("filter", "results_showlist", null, "qbe_wonum=" + prefix + "1001");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // The returned client has the app loaded and the prefix1001 work order selected from the
        // list.
        return browser;
    }

    /**
     * Opens Change Status from the Actions menu, sets the status field and sends OK as
     * beforedolongop, returning the resulting page; it acts on the selected record, or on the list
     * when no record is selected.
     */
    private static String changeStatus(UIClient browser, String status) throws Exception
    {
        browser.event("showmenu", "wotrack_actions", null);
        browser.event("click", "mainrec_menus", "STATUS_OPTION");
        browser.event("setvalue", "status_status-tb", status);
        return browser.event("beforedolongop", "status_ok", null);
    }
}
