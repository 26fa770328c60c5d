/*
 * Checks the inventory app's Transfer and Consignment dialogs and the saving of a new inventory
 * record, driven through UIClient. Each test first writes its organization, site, item,
 * storerooms, balances or user straight into the database with plain SQL and commits, so the rows
 * exist before the browser signs in. The first test saves two transfers from one storeroom to
 * another and checks the resulting balance, then opens Consignment before and after turning
 * consignment on. The second signs in as a new user whose default site belongs to another
 * organization and checks which item set the saved record gets.
 */
package psdi.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;

/**
 * Inventory: the Consignment dialog of the inventory app (InvConsignmentBean) sets the
 * consignment fields' editability as the item stands: its vendor is read-only until the item is
 * on consignment. New, with an item and a storeroom, saves an inventory record of the user's
 * organization's item set. Transfer Current Item, opened again after a saved transfer on the same
 * record, starts a new transfer.
 */
public class InventoryConsignmentTest
{
    @Test
    public void consignmentVendorFollowsConsignment() throws Exception
    {
        MXServerFixture.start();
        // The rows take their ids from the database sequences, and the commit makes them visible
        // to the UI session's connections.
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // The organization's item set GSET is the one the item and both inventory rows belong
            // to.
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('GORG', 'GSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('GSITE', 'GORG')");
            s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('GWASHER', 'GSET', 'Washer', 'ACTIVE', 'NOLOT', itemseq.nextval)");
            // Source storeroom GSTORE, bin A1, consignment 0, so the dialog opens with the vendor
            // read-only.
            s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, category, costtype, binnum, controlacc, consignment, inventoryid)"
                + " values ('GWASHER', 'GSET', 'GSTORE', 'GSITE', 'GORG', 'ACTIVE', 'STK', 'AVERAGE', 'A1', '6000', 0, inventoryseq.nextval)");
            s.execute("insert into locations (location, siteid, orgid, type, status, locationsid) values ('GSTORE2', 'GSITE', 'GORG', 'STOREROOM', 'OPERATING', locationsseq.nextval)");
            // Destination storeroom GSTORE2 has its own inventory row with bin C3, which the
            // transferred balance is expected in.
            s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, category, costtype, binnum, controlacc, consignment, inventoryid)"
                + " values ('GWASHER', 'GSET', 'GSTORE2', 'GSITE', 'GORG', 'ACTIVE', 'STK', 'AVERAGE', 'C3', '6000', 0, inventoryseq.nextval)");
            // Only GSTORE has a balance, 10 in bin A1, which is enough for both transfers of 2 and
            // 1.
            s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid)"
                + " values ('GWASHER', 'GSET', 'GSTORE', 'GSITE', 'GORG', 'A1', 10, invbalancesseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "inventor");
        browser.event("filter", "results_showlist", null, "qbe_itemnum=GWASHER");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // The second pass opens Transfer Current Item again on the same record after a saved
        // transfer; only if it starts a new transfer does the destination end at 2 + 1 = 3.
        for (String quantity : new String[] { "2", "1" })
        {
            browser.event("showmenu", "inventor_actions", null);
            browser.event("click", "mainrec_menus", "TRANSFER_OPTION");
            browser.event("setvalue", "transfer_tositeid-tb", "GSITE");
            browser.event("setvalue", "transfer_tostoreloc-tb", "GSTORE2");
            browser.event("setvalue", "transfer_quantity-tb", quantity);
            browser.event("dialogok", "transfer_ok", null);
            // Saving inside the loop makes the second transfer follow a saved one.
            browser.event("SAVE", "mainrec", null);
        }
        // The first balance row at GSTORE2 must be bin C3 holding 3.0, the sum of both transfers.
        assertEquals("[C3, 3.0]", java.util.Arrays.toString(DBManager.query("select binnum, curbal from invbalances where location = 'GSTORE2'").get(0)));
        browser.event("showmenu", "inventor_actions", null);
        String page = browser.event("click", "mainrec_menus", "CONSIGNMENT_OPTION");
        // Before consignment the vendor renders as a read-only input with an empty value.
        assertTrue(page, page.contains("<div id=\"consignment\" class=\"dialog\">") && page.contains("CONSVENDOR <input name=\"value\" value=\"\" readonly>"));
        // Turning consignment on and confirming, then reopening the dialog, renders the vendor
        // again from the changed record.
        browser.event("setvalue", "consignment_consignment-tb", "Y");
        browser.event("dialogok", "consignment_ok", null);
        browser.event("showmenu", "inventor_actions", null);
        page = browser.event("click", "mainrec_menus", "CONSIGNMENT_OPTION");
        // The same input without readonly shows the vendor became editable once the item is on
        // consignment.
        assertTrue(page, page.contains("CONSVENDOR <input name=\"value\" value=\"\">"));
    }

    @Test
    public void newRecordTakesTheOrganizationItemSet() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('GNORG', 'GNSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('GNSITE', 'GNORG')");
            s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('GNUT', 'GNSET', 'Nut', 'ACTIVE', 'NOLOT', itemseq.nextval)");
            s.execute("insert into person (personid, displayname, status, personuid) values ('GNCLERK', 'Store clerk', 'ACTIVE', personseq.nextval)");
            // The password is copied from MAXADMIN's row, so the new user signs in with
            // "maxadmin"; its default site GNSITE belongs to GNORG.
            s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid) select 'GNCLERK', 'gnclerk', 'GNCLERK',"
                + " 'ACTIVE', password, 'GNSITE', 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
            // Putting the user in the MAXADMIN group lets it open the inventory app.
            s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'GNCLERK')");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("gnclerk", "maxadmin");
        browser.event("loadapp", null, "inventor");
        browser.event("INSERT", "mainrec", null);
        browser.event("setvalue", "main_inv_itemnum-tb", "GNUT");
        browser.event("setvalue", "main_inv_location-tb", "GNSTORE");
        String page = browser.event("SAVE", "mainrec", null);
        assertTrue(page, !page.contains("messagebox"));
        // GNSET is GNORG's item set, reached through the user's default site, not through any
        // value set in the UI.
        assertEquals("GNSET", DBManager.query("select itemsetid from inventory where itemnum = 'GNUT' and location = 'GNSTORE'").get(0)[0]);
    }
}
