/*
 * Drives several dialogs of the inventory usage app with UIClient events and checks both the
 * rendered HTML and the stored rows. Each test seeds its own organization, site, storeroom data
 * and usages through JDBC under a distinct code prefix, then commits so the app's sessions can
 * read them. Two tests log in as a clerk user copied from MAXADMIN's stored password and placed in
 * its group, with the seeded site as default site. usageWithShippedChosen builds the shared start
 * of the two shipment tests from a prefix and returns the client with the status dialog open and
 * SHIPPED entered but not confirmed.
 */
package psdi.webclient.beans.invusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Inventory usage (app INVUSAGE, db/73-beans.sql): Select Reserved Items
 * (InvUseLineSelectReservedItems) lists, for an issue, the storeroom's reservations still to be
 * issued (not transfers, not those fully staged), and makes the selected one a usage line. Split
 * Usage Quantity (InvUseLineSplitBean) splits a line over the storeroom's bins, and its OK makes
 * the parts the line's split records. Change Status (INVUSECHANGESTATUS) stores the new status
 * (chosen there and followed by the split, the split's OK saves it and closes both dialogs);
 * to SHIPPED, its Split Usage Quantity leads through the split to the shipment dialog
 * (createshipment), whose OK saves the usage with its shipment lines and its shipment, of the
 * usage's number, and takes the parts out of their bins; the status dialog's OK with SHIPPED
 * leads there as well. The usage is opened by its row of a list that shows another before it.
 */
public class InvUsageAppTest
{
    @Test
    public void selectedReservationBecomesLine() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('IUORG', 'IUSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('IUSITE', 'IUORG')");
            // The usage is an ISSUE from IUSTORE, the storeroom all three reservations are held
            // against.
            s.execute("insert into invuse (invusenum, description, siteid, orgid, fromstoreloc, usetype, status, invuseid)"
                + " values ('IU1', 'Issue to work', 'IUSITE', 'IUORG', 'IUSTORE', 'ISSUE', 'ENTERED', invuseseq.nextval)");
            // The three reservations of one item cover each case the dialog must tell apart: IUWO1
            // has no destination store and nothing staged, so it is offered; IUWO2 has a
            // tostoreloc, which makes it a transfer; IUWO3 has 2 of 2 staged, which leaves nothing
            // to issue.
            s.execute("insert into invreserve (itemnum, itemsetid, location, siteid, orgid, wonum, tostoreloc, restype, reservedqty, stagedqty, invreserveid) values"
                + " ('IUBOLT', 'IUSET', 'IUSTORE', 'IUSITE', 'IUORG', 'IUWO1', null, 'SOFT', 5, 0, invreserveseq.nextval),"
                + " ('IUBOLT', 'IUSET', 'IUSTORE', 'IUSITE', 'IUORG', 'IUWO2', 'IUOTHER', 'SOFT', 3, 0, invreserveseq.nextval),"
                + " ('IUBOLT', 'IUSET', 'IUSTORE', 'IUSITE', 'IUORG', 'IUWO3', null, 'SOFT', 2, 2, invreserveseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "invusage");
        browser.event("filter", "results_showlist", null, "qbe_invusenum=IU1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("selectreserveditems", "main_use_selectres", null);
        // "[ ] " marks an unselected row; only IUWO1 may be listed.
        assertTrue(page, page.contains("<div id=\"selectreserveditems\" class=\"dialog\">") && page.contains("[ ] IUWO1<")
            && !page.contains("IUWO2<") && !page.contains("IUWO3<"));
        // Selecting row 0 turns IUWO1's mark into "[x]".
        page = browser.event("selectrecord", "selectreserveditems_table", null, "row=0");
        assertTrue(page, page.contains("[x] IUWO1<"));
        page = browser.event("dialogok", "selectreserveditems_ok", null);
        // After OK the dialog is gone and the new line shows the work order with the reserved 5
        // formatted to two decimals.
        assertTrue(page, !page.contains("<div id=\"selectreserveditems\"") && page.contains("<td>IUWO1</td><td>5.00</td>"));
        // saved with the usage, the reservation is pending and is not offered again
        browser.event("save", null, null);
        // Saving the line makes the reservation's pendingqty the full 5; the delta of 0 demands an
        // exact match.
        assertEquals(5.0, ((Number) DBManager.query("select pendingqty from invreserve where wonum = 'IUWO1'").get(0)[0]).doubleValue(), 0);
        page = browser.event("selectreserveditems", "main_use_selectres", null);
        // "] IUWO1<" matches either mark, so the reservation must be absent from the reopened
        // dialog altogether.
        assertTrue(page, page.contains("<div id=\"selectreserveditems\" class=\"dialog\">") && !page.contains("] IUWO1<"));
    }

    @Test
    public void lineSplitOverBins() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('ISORG', 'ISSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('ISSITE', 'ISORG')");
            s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
                + " values ('ISPIN', 'ISSET', 'ISSTORE', 'ISSITE', 'ISORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
            // Bins B1 with 3 and B2 with 5 hold 8 in all, more than the line's 4.
            s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, binnum, curbal, invbalancesid) values"
                + " ('ISPIN', 'ISSET', 'ISSTORE', 'ISSITE', 'B1', 3, invbalancesseq.nextval), ('ISPIN', 'ISSET', 'ISSTORE', 'ISSITE', 'B2', 5, invbalancesseq.nextval)");
            s.execute("insert into invuse (invusenum, description, siteid, orgid, fromstoreloc, usetype, status, invuseid)"
                + " values ('IS1', 'Pins to the line', 'ISSITE', 'ISORG', 'ISSTORE', 'ISSUE', 'ENTERED', invuseseq.nextval)");
            s.execute("insert into invuseline (invusenum, invuselinenum, siteid, orgid, usetype, itemnum, itemsetid, fromstoreloc, quantity, invuselineid)"
                + " values ('IS1', 1, 'ISSITE', 'ISORG', 'ISSUE', 'ISPIN', 'ISSET', 'ISSTORE', 4, invuselineseq.nextval)");
            s.execute("insert into person (personid, displayname, status, personuid) values ('ISCLERK', 'Store clerk', 'ACTIVE', personseq.nextval)");
            // The clerk copies MAXADMIN's stored password, which is why the login below uses
            // "maxadmin", and takes ISSITE, the usage's site, as default site.
            s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid) select 'ISCLERK', 'isclerk', 'ISCLERK',"
                + " 'ACTIVE', password, 'ISSITE', 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
            s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'ISCLERK')");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("isclerk", "maxadmin");
        browser.event("loadapp", null, "invusage");
        browser.event("filter", "results_showlist", null, "qbe_invusenum=IS1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("SPLITUSAGEQTY", "main_use_split", null);
        assertTrue(page, page.contains("<div id=\"SPLITUSAGEQTY\" class=\"dialog\">") && page.contains("<td>ISPIN</td><td>4.00</td>"));
        // The automatic split of 4 takes all 3 from B1 and the remaining 4 - 3 = 1 from B2, as the
        // query below expects.
        browser.event("AUTOSPLITQTY", "SPLITUSAGEQTY_auto", null);
        page = browser.event("VALIDATEQTY", "SPLITUSAGEQTY_ok", null);
        assertTrue(page, !page.contains("<div id=\"SPLITUSAGEQTY\""));
        browser.event("save", null, null);
        // listagg joins "bin quantity" pairs in frombin order; the int cast drops the decimals so
        // the text compares exactly.
        assertEquals("B1 3 B2 1", DBManager.query("select listagg(frombin || ' ' || cast(quantity as int), ' ') within group (order by frombin)"
            + " from invuselinesplit where itemnum = 'ISPIN'").get(0)[0]);
        // split again (as the status dialog asks before a shipment): the new parts replace the old
        browser.event("SPLITUSAGEQTY", "main_use_split", null);
        browser.event("AUTOSPLITQTY", "SPLITUSAGEQTY_auto", null);
        browser.event("VALIDATEQTY", "SPLITUSAGEQTY_ok", null);
        browser.event("save", null, null);
        // The same text after a second split shows the old split rows were replaced; had they been
        // kept, B1 and B2 would each appear twice.
        assertEquals("B1 3 B2 1", DBManager.query("select listagg(frombin || ' ' || cast(quantity as int), ' ') within group (order by frombin)"
            + " from invuselinesplit where itemnum = 'ISPIN'").get(0)[0]);

        // opened again from the List, which shows it ENTERED, and its status changed
        page = browser.event("changetab", "maintabs", "results");
        // The list row shows the storeroom and then the status, still ENTERED.
        assertTrue(page, page.contains("<td>ISSTORE</td><td>ENTERED</td>"));
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("status", "main_use_status", null);
        browser.event("setvalue", "status_status-tb", "STAGED");
        browser.event("dialogok", "status_ok", null);
        // With STAGED, the status dialog's OK stores the status without passing through a split.
        assertEquals("STAGED", DBManager.query("select status from invuse where invusenum = 'IS1'").get(0)[0]);
        // the List it was opened from shows the new status
        page = browser.event("changetab", "maintabs", "results");
        assertTrue(page, page.contains("<td>ISSTORE</td><td>STAGED</td>"));

        // a usage made with New and saved is the one a split dialog cancelled shows again
        browser.event("clearfilter", "results_showlist", null);
        // INSERT starts a new usage that gets its number and storeroom and is saved before its
        // split dialog is opened.
        browser.event("INSERT", "mainrec", null);
        browser.event("setvalue", "main_use_invusenum-tb", "IS2");
        browser.event("setvalue", "main_use_fromstoreloc-tb", "ISSTORE");
        browser.event("SAVE", "mainrec", null);
        browser.event("SPLITUSAGEQTY", "main_use_split", null);
        page = browser.event("dialogcancel", "SPLITUSAGEQTY_cancel", null);
        // After the cancel, the page must still show the new usage IS2 and not another record.
        assertTrue(page, page.contains("value=\"IS2\""));

        // another status through the status dialog's split: its OK saves it and closes both dialogs
        browser.event("changetab", "maintabs", "results");
        browser.event("filter", "results_showlist", null, "qbe_invusenum=IS1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("status", "main_use_status", null);
        browser.event("setvalue", "status_status-tb", "CANCELLED");
        // The split is opened from the status dialog's own button, so the split's OK carries the
        // chosen CANCELLED status through to the save.
        browser.event("SPLITUSAGEQTY", "status_shipment", null);
        browser.event("AUTOSPLITQTY", "SPLITUSAGEQTY_auto", null);
        page = browser.event("VALIDATEQTY", "SPLITUSAGEQTY_ok", null);
        // No element of class dialog may remain, so both the split and the status dialog are
        // closed.
        assertTrue(page, !page.contains("class=\"dialog\"") && page.contains("The status of inventory usage IS1 was changed."));
        assertEquals("CANCELLED", DBManager.query("select status from invuse where invusenum = 'IS1'").get(0)[0]);
    }

    /**
     * A new usage's split cancelled drops the usage (the app's records read again): the saved
     * usage then shown has its own line in the lines table, not the dropped usage's.
     */
    @Test
    public void cancelledSplitShowsTheUsagesOwnLines() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('X66EORG', 'X66ESET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('X66ESITE', 'X66EORG')");
            // Bin B1 holds 50 of the pin, more than either line's quantity.
            s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, binnum, curbal, invbalancesid)"
                + " values ('X66EPIN', 'X66ESET', 'X66ESTORE', 'X66ESITE', 'B1', 50, invbalancesseq.nextval)");
            s.execute("insert into invuse (invusenum, siteid, orgid, fromstoreloc, usetype, status, invuseid)"
                + " values ('X66E1', 'X66ESITE', 'X66EORG', 'X66ESTORE', 'ISSUE', 'ENTERED', invuseseq.nextval)");
            s.execute("insert into invuseline (invusenum, invuselinenum, siteid, orgid, usetype, itemnum, itemsetid, fromstoreloc, quantity, invuselineid)"
                + " values ('X66E1', 1, 'X66ESITE', 'X66EORG', 'ISSUE', 'X66EPIN', 'X66ESET', 'X66ESTORE', 5, invuselineseq.nextval)");
            s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid) select 'X66ECLERK', 'x66eclerk', 'X66ECLERK',"
                + " 'ACTIVE', password, 'X66ESITE', 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
            s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'X66ECLERK')");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("x66eclerk", "maxadmin");
        browser.event("loadapp", null, "invusage");
        browser.event("filter", "results_showlist", null, "qbe_invusenum=X66E1");
        // The filter lists the saved X66E1, then INSERT starts a new unsaved usage on which a line
        // of 20 is added.
        browser.event("INSERT", "mainrec", null);
        browser.event("setvalue", "main_use_fromstoreloc-tb", "X66ESTORE");
        browser.event("addrow", "main_lines_new", null);
        browser.event("setvalue", "main_lines_item-tb", "X66EPIN");
        browser.event("setvalue", "main_lines_qty-tb", "20");
        browser.event("SPLITUSAGEQTY", "main_use_split", null);
        browser.event("AUTOSPLITQTY", "SPLITUSAGEQTY_auto", null);
        String page = browser.event("dialogcancel", "SPLITUSAGEQTY_cancel", null);
        // After the cancel, the page must show X66E1 with its own saved line of 5 and nowhere the
        // 20 of the dropped usage's line.
        assertTrue(page, page.contains("value=\"X66E1\"") && page.contains("<td>5.00</td>") && !page.contains("<td>20.00</td>"));
    }

    /**
     * A transfer usage (P1) of 4 nuts, opened by its row of a list that shows another usage
     * before it (P0), its line sent to the store PSOUTH on the page, SHIPPED chosen in its Change
     * Status dialog.
     */
    private static UIClient usageWithShippedChosen(String p) throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Every code is built from the prefix, so each caller's rows stay apart; with "IH" the
            // store is IHSTORE and the usages IH0 and IH1.
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('" + p + "ORG', '" + p + "SET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('" + p + "SITE', '" + p + "ORG')");
            s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
                + " values ('" + p + "NUT', '" + p + "SET', '" + p + "STORE', '" + p + "SITE', '" + p + "ORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
            // The single bin holds 6 nuts; shipping the line's 4 leaves 6 - 4 = 2, as the shipment
            // test checks.
            s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid) values"
                + " ('" + p + "NUT', '" + p + "SET', '" + p + "STORE', '" + p + "SITE', '" + p + "ORG', 'B1', 6, invbalancesseq.nextval)");
            // Both usages match the filter on the prefix; the check below confirms the target is
            // row 1, so the selection opens it and not the one listed first.
            s.execute("insert into invuse (invusenum, description, siteid, orgid, fromstoreloc, usetype, status, invuseid) values"
                + " ('" + p + "0', 'Listed first', '" + p + "SITE', '" + p + "ORG', '" + p + "STORE', 'TRANSFER', 'ENTERED', invuseseq.nextval),"
                + " ('" + p + "1', 'Nuts to the south store', '" + p + "SITE', '" + p + "ORG', '" + p + "STORE', 'TRANSFER', 'ENTERED', invuseseq.nextval)");
            s.execute("insert into invuseline (invusenum, invuselinenum, siteid, orgid, usetype, itemnum, itemsetid, fromstoreloc, quantity, invuselineid)"
                + " values ('" + p + "1', 1, '" + p + "SITE', '" + p + "ORG', 'TRANSFER', '" + p + "NUT', '" + p + "SET', '" + p + "STORE', 4, invuselineseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "invusage");
        String list = browser.event("filter", "results_showlist", null, "qbe_invusenum=" + p);
        assertTrue(list, list.contains("row=1\">" + p + "1<"));
        browser.event("selectrecord", "results_showlist", null, "row=1");
        // The destination store is set on the page only; it is not saved before the status dialog
        // opens.
        browser.event("setvalue", "main_lines_tostore-tb", p + "SOUTH");
        browser.event("status", "main_use_status", null);
        browser.event("setvalue", "status_status-tb", "SHIPPED");
        // The status dialog is still open with SHIPPED entered; each caller decides how to go on.
        return browser;
    }

    @Test
    public void shippedUsageGetsItsShipmentLines() throws Exception
    {
        UIClient browser = usageWithShippedChosen("IH");
        // Opened from the status dialog with SHIPPED chosen, the split's OK leads to the shipment
        // dialog.
        browser.event("SPLITUSAGEQTY", "status_shipment", null);
        browser.event("AUTOSPLITQTY", "SPLITUSAGEQTY_auto", null);
        String page = browser.event("VALIDATEQTY", "SPLITUSAGEQTY_ok", null);
        assertTrue(page, page.contains("<div id=\"createshipment\" class=\"dialog\">"));
        // Adds the shipment row whose ship date is set next.
        browser.event("addrow", "main_use_shipment", null);
        browser.event("setvalue", "shipment_shipdate-tb", "2026-12-14 10:00");
        browser.event("dialogok", "shipment_ok", null);
        assertEquals("SHIPPED", DBManager.query("select status from invuse where invusenum = 'IH1'").get(0)[0]);
        // The shipment line carries the usage's number IH1, all 4 nuts and the store typed on the
        // page, IHSOUTH.
        assertEquals("IHNUT 4 IHSOUTH", DBManager.query("select itemnum || ' ' || cast(quantity as int) || ' ' || tostoreloc from shipmentline"
            + " where shipmentnum = 'IH1'").get(0)[0]);
        // The shipment itself takes the usage's number and the sending site.
        assertEquals("IH1 IHSITE", DBManager.query("select shipmentnum || ' ' || fromsiteid from shipment where invusenum = 'IH1'").get(0)[0]);
        // the nuts left the sending bin; the receiving store has none until the shipment is received
        assertEquals("IHSTORE 2", DBManager.query("select listagg(location || ' ' || cast(curbal as int), ',') from invbalances where itemnum = 'IHNUT'").get(0)[0]);
    }

    @Test
    public void statusOkWithShippedLeadsToTheShipment() throws Exception
    {
        UIClient browser = usageWithShippedChosen("IK");
        // The status dialog's OK with SHIPPED opens the split dialog instead of storing the
        // status, so the usage stays ENTERED until the shipment dialog's OK.
        String page = browser.event("dialogok", "status_ok", null);
        assertTrue(page, page.contains("<div id=\"SPLITUSAGEQTY\" class=\"dialog\">"));
        assertEquals("ENTERED", DBManager.query("select status from invuse where invusenum = 'IK1'").get(0)[0]);
        browser.event("AUTOSPLITQTY", "SPLITUSAGEQTY_auto", null);
        page = browser.event("VALIDATEQTY", "SPLITUSAGEQTY_ok", null);
        assertTrue(page, page.contains("<div id=\"createshipment\" class=\"dialog\">"));
        browser.event("addrow", "main_use_shipment", null);
        browser.event("setvalue", "shipment_shipdate-tb", "2026-12-14 10:00");
        page = browser.event("dialogok", "shipment_ok", null);
        // The final page must have no dialog left and must report the status change of IK1.
        assertTrue(page, !page.contains("class=\"dialog\"") && page.contains("The status of inventory usage IK1 was changed."));
    }
}
