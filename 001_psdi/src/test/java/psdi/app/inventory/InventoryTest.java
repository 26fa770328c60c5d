/*
 * Checks inventory behaviour against a live server started by MXServerFixture. setUp writes the
 * fixture once over JDBC: organization E1IORG with item set E1ISET, site E1ISITE, storeroom
 * CENTRAL, items with bins, balances and average costs, and a clerk E1ISTORE whose default site is
 * E1ISITE and who belongs to MAXADMIN. Many tests insert more rows the same way, then work through
 * MBO sets and the INVENTORY and INVUSE services, as the admin user or the clerk. They read the
 * saved state back through fresh sets or DBManager.query. Balances asserted in one test (BOLT in
 * A1, NUT in B2) start from the fixture values and change only by what that test does.
 */
package psdi.app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.inventory.virtual.SplitUseLineSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * An item stocked in a storeroom (10 in bin A1 at an average cost of 2.50); an issue made
 * from it takes its cost, bin and control account from the storeroom, moves the balance and asks
 * for the material status of the work orders using the item to be recomputed.
 */
public class InventoryTest
{
    /**
     * Admin user from the fixture, set once in setUp; tests that act as the clerk fetch E1ISTORE's
     * user info instead.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The server is started before anything else, since the admin user and the JDBC connection
        // both come from it.
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Items in this file use E1ISET, the item set named on this organization. The tests that
        // give no item set expect to get it from here.
        s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('E1IORG', 'E1ISET', 'USD')");
        s.execute("insert into site (siteid, orgid) values ('E1ISITE', 'E1IORG')");
        s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('BOLT', 'E1ISET', 'Bolt', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into locations (location, siteid, orgid, type, status, locationsid) values ('CENTRAL', 'E1ISITE', 'E1IORG', 'STOREROOM', 'OPERATING', locationsseq.nextval)");
        // BOLT's inventory names A1 as its default bin and 6000 as its control account, while its
        // invcost row below has 6100. The issue test expects glcreditacct 6100, the cost row's
        // account.
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, category, costtype, binnum, controlacc, inventoryid)"
            + " values ('BOLT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'STK', 'AVERAGE', 'A1', '6000', inventoryseq.nextval)");
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, physcnt, invbalancesid)"
            + " values ('BOLT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'A1', 10, 10, invbalancesseq.nextval)");
        // Average cost 2.5 gives an issue of 3 BOLT a line cost of 3 × 2.5 = 7.5.
        s.execute("insert into invcost (itemnum, itemsetid, location, siteid, orgid, avgcost, controlacc, invcostid)"
            + " values ('BOLT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 2.5, '6100', invcostseq.nextval)");
        s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('NUT', 'E1ISET', 'Nut', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        // NUT's default bin is B2, holding 10; NUT has no invcost row.
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, category, costtype, binnum, controlacc, inventoryid)"
            + " values ('NUT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'STK', 'AVERAGE', 'B2', '6000', inventoryseq.nextval)");
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, physcnt, invbalancesid)"
            + " values ('NUT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'B2', 10, 10, invbalancesseq.nextval)");
        // GASKET, 5 in bin A1, is issued by a storeroom clerk whose default site is E1ISITE
        s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('GASKET', 'E1ISET', 'Gasket', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        // GASKET's inventory gives no category and no control account.
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, binnum, inventoryid)"
            + " values ('GASKET', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'AVERAGE', 'A1', inventoryseq.nextval)");
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid)"
            + " values ('GASKET', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'A1', 5, invbalancesseq.nextval)");
        // SPACER is stocked by the clerk over the program, at an average cost of 1.50
        s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('SPACER', 'E1ISET', 'Spacer', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        // SPACER has no inventory row yet, only a cost row. Its standard cost 4 differs from its
        // average 1.5, so the unit cost an issue takes shows which of the two is used.
        s.execute("insert into invcost (itemnum, itemsetid, location, siteid, orgid, avgcost, stdcost, invcostid)"
            + " values ('SPACER', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 1.5, 4, invcostseq.nextval)");
        // The clerk's default site is what the clerk's records without a site are expected to fall
        // back to.
        s.execute("insert into maxuser (userid, loginid, personid, status, defsite, type, maxuserid)"
            + " values ('E1ISTORE', 'e1istore', 'E1ISTORE', 'ACTIVE', 'E1ISITE', 'TYPE 1', maxuserseq.nextval)");
        // Membership in MAXADMIN gives the clerk that group's rights.
        s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'E1ISTORE')");
        c.commit();
        c.close();
    }

    /**
     * Two users count at once (INVENTORY getBalancesForInventorySet), each with a record ticked in
     * a list of an application that grants no PHYSCNTADJ: each reads back its own uncounted record.
     */
    @Test
    public void eachCountKeepsItsOwnUncountedRecords() throws Exception
    {
        InventoryService service = (InventoryService) MXServer.getMXServer().lookup("INVENTORY");
        // Two INVENTORY sets for the same user, both tied to app NOPHYSCNT: one holds BOLT's rows
        // and the other NUT's.
        MboSetRemote mine = MXServer.getMXServer().getMboSet("INVENTORY", ui), others = MXServer.getMXServer().getMboSet("INVENTORY", ui);
        mine.setApp("NOPHYSCNT");
        mine.setWhere("itemnum = 'BOLT'");
        // selectAll marks every row the where clause returns as selected, which is what
        // getBalancesForInventorySet works on.
        mine.selectAll();
        others.setApp("NOPHYSCNT");
        others.setWhere("itemnum = 'NUT'");
        others.selectAll();
        service.getBalancesForInventorySet(mine);
        // The NUT set is handled on a second thread, and any checked exception there is rethrown
        // unchecked.
        Thread other = new Thread(() -> { try { service.getBalancesForInventorySet(others); } catch (Exception e) { throw new RuntimeException(e); } });
        other.start();
        // join waits for the other thread, so both calls have finished before the list is read on
        // this thread.
        other.join();
        // Read from this thread, the list holds a single entry, for BOLT/CENTRAL. The test expects
        // the NUT entry made on the other thread not to appear here.
        assertEquals(1, service.getUnauthInvSet().size());
        // Entries are MXException objects, and their messages name the item and storeroom as
        // item/storeroom.
        assertTrue(((MXException) service.getUnauthInvSet().get(0)).getMessage().contains("BOLT/CENTRAL"));
    }

    /**
     * The INVENTORY service issues from a bin, reports the balance, reconciles it with a physical
     * count, recording the adjustment, and receives into the bin, given or the default one.
     */
    @Test
    public void serviceIssuesAndReconciles() throws Exception
    {
        InventoryService service = (InventoryService) MXServer.getMXServer().lookup("INVENTORY");
        // createIssue is given 2.0 for NUT in bin B2, and the issue it returns holds -2.0: an
        // issue's quantity carries a negative sign.
        MboRemote issue = service.createIssue(ui, "NUT", "CENTRAL", "E1ISITE", "B2", null, null, 2.0);
        assertEquals(-2.0, issue.getDouble("quantity"), 0.001);
        issue.getThisMboSet().save();
        // Once saved, the balance is 10 − 2 = 8.
        assertEquals(8.0, service.getCurrentBalance(ui, "NUT", "E1ISET", "CENTRAL", "B2", null), 0.001);

        MboSetRemote balances = service.getBalances(ui, "NUT", "E1ISET", "CENTRAL", "E1ISITE");
        // A physical count of 5 is recorded on the B2 balance and saved before reconciling.
        service.adjustPhysicalCount(balances.getMbo(0), "NUT", "CENTRAL", "E1ISITE", "B2", null, "E1ISET", 5.0, ui);
        balances.save();
        // reconcile is given a fresh INVBALANCES set for NUT, so it reads the count that was just
        // saved.
        balances = MXServer.getMXServer().getMboSet("INVBALANCES", ui);
        balances.setWhere("itemnum = 'NUT'");
        service.reconcile(balances);
        // Reconciling sets the balance to the count, 5.
        assertEquals(5.0, service.getCurrentBalance(ui, "NUT", "E1ISET", "CENTRAL", "B2", null), 0.001);
        MboSetRemote adjustments = MXServer.getMXServer().getMboSet("INVTRANS", ui);
        adjustments.setWhere("itemnum = 'NUT' and transtype = 'RECBALADJ'");
        // The RECBALADJ transaction holds the difference between the count and the balance before
        // it: 5 − 8 = −3.
        assertEquals(-3.0, adjustments.getMbo(0).getDouble("quantity"), 0.001);

        // No bin is passed to createMiscReceipt; tobin and quantity are set on the returned
        // receipt before saving.
        MboRemote receipt = service.createMiscReceipt(ui, null, "NUT", "CENTRAL", "E1ISITE", null);
        receipt.setValue("tobin", "B2");
        receipt.setValue("quantity", 4.0);
        receipt.getThisMboSet().save();
        // 5 + 4 received into B2 gives 9.
        assertEquals(9.0, service.getCurrentBalance(ui, "NUT", "E1ISET", "CENTRAL", "B2", null), 0.001);
        // a receipt given no bin lands in the inventory's default bin, from which an issue given no bin takes
        receipt = service.createMiscReceipt(ui, null, "NUT", "CENTRAL", "E1ISITE", null);
        // Only a quantity is set on this receipt: no bin and no storeroom beyond what
        // createMiscReceipt filled.
        receipt.setValue("quantity", 1.0);
        receipt.getThisMboSet().save();
        issue = MXServer.getMXServer().getMboSet("MATUSETRANS", ui).add();
        // Field and value pairs, applied in order: site first, then item, item set, issue type,
        // the quantity as the text '-10', and storeroom last. No bin is given.
        String[] values = { "siteid", "E1ISITE", "itemnum", "NUT", "itemsetid", "E1ISET", "issuetype", "ISSUE", "quantity", "-10", "storeloc", "CENTRAL" };
        for (int i = 0; i < values.length; i += 2)
            issue.setValue(values[i], values[i + 1]);
        issue.getThisMboSet().save();
        // 9 + 1 received, then 10 issued, leaves 0 in B2. That only holds if both the receipt and
        // the issue used B2.
        assertEquals(0.0, service.getCurrentBalance(ui, "NUT", "E1ISET", "CENTRAL", "B2", null), 0.001);
    }

    /**
     * Reads BOLT's A1 balance through a fresh set on each call, so it sees what was last saved;
     * getMbo(0) takes the first matching row.
     */
    private static double balance() throws Exception
    {
        MboSetRemote balances = MXServer.getMXServer().getMboSet("INVBALANCES", ui);
        balances.setWhere("itemnum = 'BOLT' and location = 'CENTRAL' and binnum = 'A1'");
        return balances.getMbo(0).getDouble("curbal");
    }

    /**
     * Builds an unsaved ISSUECURRENTITEM issue of BOLT from CENTRAL with no bin given. Callers
     * pass the quantity negative, as issues hold it, and save through the returned MBO's set.
     */
    private static MboRemote issue(double quantity) throws Exception
    {
        MboRemote issue = MXServer.getMXServer().getMboSet("ISSUECURRENTITEM", ui).add();
        issue.setValue("siteid", "E1ISITE");
        issue.setValue("orgid", "E1IORG");
        issue.setValue("itemnum", "BOLT");
        issue.setValue("itemsetid", "E1ISET");
        issue.setValue("issuetype", "ISSUE");
        issue.setValue("quantity", quantity);
        // The storeroom is set last; by the time this returns, the test expects bin, unit cost and
        // credit account to be filled.
        issue.setValue("storeloc", "CENTRAL");
        return issue;
    }

    @Test
    public void issueFromStoreroomTakesItsCostAndMovesTheBalance() throws Exception
    {
        // An issue of −3 with no bin given is expected to take bin A1, unit cost 2.5 and line cost
        // 3 × 2.5 = 7.5, a positive cost for a negative quantity.
        MboRemote issue = issue(-3.0);
        assertEquals("A1", issue.getString("binnum"));
        assertEquals("6100", issue.getString("glcreditacct"));
        assertEquals(2.5, issue.getDouble("unitcost"), 0.001);
        assertEquals(7.5, issue.getDouble("linecost"), 0.001);
        issue.getThisMboSet().save();
        // 10 − 3 leaves 7 in A1.
        assertEquals(7.0, balance(), 0.001);
        MboSetRemote syncs = MXServer.getMXServer().getMboSet("WOMATSTATUSSYNC", ui);
        syncs.setWhere("itemnum = 'BOLT' and location = 'CENTRAL' and siteid = 'E1ISITE'");
        // Saving the issue leaves exactly one WOMATSTATUSSYNC row for BOLT in CENTRAL at E1ISITE.
        assertEquals(1, syncs.count());

        // more than the bin holds is refused (MAXVARS NEGATIVECURBAL DISALLOW)
        try
        {
            // 50 is far above the 7 left, so saving is refused with error key warning, and fail()
            // runs only if it saves.
            issue(-50.0).getThisMboSet().save();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("warning", e.getErrorKey());
        }
        // The refused issue leaves the balance at 7.
        assertEquals(7.0, balance(), 0.001);
    }

    /**
     * An issue posted without its item set (as over /maxrest) takes its organization's, so it
     * finds the item's inventory and the bin's balance; its type may come after its storeroom. It
     * is dated when made (TRANSDATE, on which a budget rule posts it).
     */
    @Test
    public void issueTakesItsOrganizationsItemSet() throws Exception
    {
        // The set is opened as the clerk, so site and organization can come from the clerk rather
        // than being given.
        MboSetRemote issues = MXServer.getMXServer().getMboSet("MATUSETRANS", MXServer.getMXServer().getUserInfo("E1ISTORE"));
        MboRemote issue = issues.add();
        issue.setValue("itemnum", "GASKET");
        issue.setValue("quantity", -2.0);
        // The storeroom is set before the issue type, the order under test.
        issue.setValue("storeloc", "CENTRAL");
        issue.setValue("issuetype", "ISSUE");
        issue.setValue("binnum", "A1");
        issues.save();
        // 5 − 2 leaves 3 in GASKET's only balance.
        assertEquals(3.0, ((Number) DBManager.query("select curbal from invbalances where itemnum = 'GASKET'").get(0)[0]).doubleValue(), 0.001);
        // transdate was never set, yet the saved row has one.
        assertEquals(1, DBManager.query("select transdate from matusetrans where itemnum = 'GASKET' and transdate is not null").size());
    }

    /**
     * An issue's type is one of ISSUETYP: a misspelt one is refused as it is given.
     */
    @Test
    public void misspeltIssueTypeIsRefused() throws Exception
    {
        MboRemote issue = MXServer.getMXServer().getMboSet("MATUSETRANS", ui).add();
        try
        {
            // The refusal comes from setValue itself, before any save, with error key notvalid.
            issue.setValue("issuetype", "ISUE");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
    }

    /**
     * A storeroom's item made without a cost type or item set (as over /maxrest) is issued at its
     * average cost, and receipts made without their item set add up in one balance of it.
     */
    @Test
    public void stockedItemTakesItsOrganizationsDefaults() throws Exception
    {
        UserInfo clerk = MXServer.getMXServer().getUserInfo("E1ISTORE");
        MboSetRemote inventories = MXServer.getMXServer().getMboSet("INVENTORY", clerk);
        MboRemote inventory = inventories.add();
        // Only item and storeroom are given; cost type, item set and site are left for the clerk
        // and organization to fill.
        inventory.setValue("itemnum", "SPACER");
        inventory.setValue("location", "CENTRAL");
        inventories.save();
        assertEquals("AVERAGE", inventory.getString("costtype"));
        MboSetRemote receipts = MXServer.getMXServer().getMboSet("MATRECTRANS", clerk);
        // Each receipt is added to the same set and saved on its own, so the second one must add
        // to the balance the first created rather than start another.
        for (double quantity : new double[] { 10, 5 })
        {
            MboRemote receipt = receipts.add();
            // Bin C3 appears nowhere in the fixture; the first receipt creates that balance. No
            // item set is given.
            String[] values = { "itemnum", "SPACER", "tostoreloc", "CENTRAL", "tobin", "C3", "issuetype", "RECEIPT" };
            for (int i = 0; i < values.length; i += 2)
                receipt.setValue(values[i], values[i + 1]);
            receipt.setValue("quantity", quantity);
            receipts.save();
        }
        List<Object[]> balances = DBManager.query("select itemsetid, curbal from invbalances where itemnum = 'SPACER'");
        // A single balance row means both receipts landed in the same item set and bin.
        assertEquals(1, balances.size());
        // Item set and balance are compared as one string; 15.0 is the double 10 + 5 as Java
        // prints it.
        assertEquals("E1ISET 15.0", balances.get(0)[0] + " " + ((Number) balances.get(0)[1]).doubleValue());
        MboRemote issue = MXServer.getMXServer().getMboSet("MATUSETRANS", clerk).add();
        issue.setValue("itemnum", "SPACER");
        issue.setValue("storeloc", "CENTRAL");
        // Unit cost is filled once item and storeroom are set: 1.5, the average cost, not the
        // standard cost 4.
        assertEquals(1.5, issue.getDouble("unitcost"), 0.001);
    }

    /**
     * A storeroom's item made with no cost record gets one, whose average cost its issues take.
     */
    @Test
    public void newStockedItemGetsItsCostRecord() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // The rivet exists only as an item: no inventory, balance or cost row.
        c.createStatement().execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('X661RIVET', 'E1ISET', 'Rivet', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote inventories = MXServer.getMXServer().getMboSet("INVENTORY", MXServer.getMXServer().getUserInfo("E1ISTORE"));
        MboRemote inventory = inventories.add();
        inventory.setValue("itemnum", "X661RIVET");
        inventory.setValue("location", "CENTRAL");
        inventories.save();
        MboSetRemote costs = MXServer.getMXServer().getMboSet("INVCOST", ui);
        costs.setWhere("itemnum = 'X661RIVET' and location = 'CENTRAL'");
        // Saving the new inventory has created exactly one cost row for the item in CENTRAL.
        assertEquals(1, costs.count());
        // The cost row's average is set to 3.5 so the issue below shows it is read from that row.
        costs.getMbo(0).setValue("avgcost", 3.5);
        costs.save();
        MboRemote issue = MXServer.getMXServer().getMboSet("MATUSETRANS", MXServer.getMXServer().getUserInfo("E1ISTORE")).add();
        issue.setValue("itemnum", "X661RIVET");
        issue.setValue("storeloc", "CENTRAL");
        assertEquals(3.5, issue.getDouble("unitcost"), 0.001);
    }

    /**
     * The check boxes of a usage document are the user's preferences: set on one document, they
     * come back on the next.
     */
    @Test
    public void usageCheckBoxesAreKeptAsPreferences() throws Exception
    {
        InvUseSetRemote uses = (InvUseSetRemote) MXServer.getMXServer().getMboSet("INVUSE", ui);
        MboRemote use = uses.add();
        use.setValue("resvpref", true);
        use.setValue("returnpref", false);
        ((InvUseSet) uses).setUserPreference();

        InvUseSet next = (InvUseSet) MXServer.getMXServer().getMboSet("INVUSE", ui);
        next.add();
        // Reads those preferences into the new use; resvpref true and returnpref false show both
        // values carry over, not defaults.
        next.initUserPreference();
        assertEquals(true, next.getMbo(0).getBoolean("resvpref"));
        assertEquals(false, next.getMbo(0).getBoolean("returnpref"));
    }

    /**
     * A transfer of the current item to another storeroom takes that storeroom's account, bin and
     * the conversion between the two issue units, entered or asked of the INVENTORY service; saved,
     * it moves the quantity from the item's default bin to the receiving bin, converted into the
     * receiving storeroom's issue unit.
     */
    @Test
    public void transferTakesTheReceivingStoreroom() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('WASHER', 'E1ISET', 'Washer', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        // NORTH's own control account is 7100, but the transfer below is expected to take 7000,
        // from WASHER's inventory record in NORTH.
        s.execute("insert into locations (location, siteid, orgid, type, controlacc, locationsid) values ('NORTH', 'E1ISITE', 'E1IORG', 'STOREROOM', '7100', locationsseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, binnum, issueunit, controlacc, inventoryid)"
            + " values ('WASHER', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'AVERAGE', 'C1', 'EACH', '6000', inventoryseq.nextval)");
        // One EACH is 0.01 BOX for this item set; NORTH's inventory below issues in BOX and
        // CENTRAL's in EACH.
        s.execute("insert into conversion (frommeasureunit, tomeasureunit, itemsetid, conversion) values ('EACH', 'BOX', 'E1ISET', 0.01)");
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid)"
            + " values ('WASHER', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'C1', 10, invbalancesseq.nextval)");
        c.commit();
        c.close();
        // the receiving storeroom's record made as a person makes it, with no status or category given
        MboSetRemote inventory = MXServer.getMXServer().getMboSet("INVENTORY", ui);
        MboRemote north = inventory.add();
        north.setValue("siteid", "E1ISITE");
        north.setValue("itemsetid", "E1ISET");
        north.setValue("itemnum", "WASHER");
        north.setValue("location", "NORTH");
        north.setValue("costtype", "AVERAGE");
        north.setValue("binnum", "N1");
        north.setValue("issueunit", "BOX");
        north.setValue("controlacc", "7000");
        inventory.save();
        // Both fields were filled on save, as ACTIVE and STK.
        assertEquals("[ACTIVE, STK]", java.util.Arrays.toString(DBManager.query("select status, category from inventory where location = 'NORTH'").get(0)));
        inventory = MXServer.getMXServer().getMboSet("INVENTORY", ui);
        inventory.setWhere("itemnum = 'WASHER' and location = 'CENTRAL'");
        // Transfer added under CENTRAL's WASHER record, so item and source storeroom come from
        // that parent.
        MboRemote transfer = inventory.getMbo(0).getMboSet("TRANSFERCURITEM").add();
        transfer.setValue("tositeid", "E1ISITE");
        // Giving site and storeroom fills the debit account, bin and conversion checked next.
        transfer.setValue("tostoreloc", "NORTH");
        assertEquals("7000", transfer.getString("gldebitacct"));
        assertEquals("N1", transfer.getString("tobin"));
        assertEquals(0.01, transfer.getDouble("conversion"), 0.0001);
        transfer.setValue("quantity", 4.0);
        // The transfer is saved through the parent inventory set.
        inventory.save();
        // Ordered by bin, so C1 is first and N1 second.
        java.util.List<Object[]> bins = DBManager.query("select binnum, curbal from invbalances where itemnum = 'WASHER' order by binnum");
        // C1 held 10 EACH; 4 moved leaves 6.
        assertEquals(6.0, ((Number) bins.get(0)[1]).doubleValue(), 0.001);
        assertEquals("N1", bins.get(1)[0]);
        // 4 EACH are 0.04 BOX in the receiving storeroom's issue unit
        assertEquals(0.04, ((Number) bins.get(1)[1]).doubleValue(), 0.001);

        transfer = inventory.getMbo(0).getMboSet("TRANSFERCURITEM").add();
        ((InventoryService) MXServer.getMXServer().lookup("INVENTORY")).getConversionFactorToStoreroom(transfer, "NORTH", "E1ISITE");
        assertEquals("N1", transfer.getString("tobin"));
        assertEquals(0.01, transfer.getDouble("conversion"), 0.0001);
    }

    /**
     * A hard reservation may not take more than the available balance (the balance less the hard
     * reservations); for a caller that is not interactive the type falls back to the one before.
     */
    @Test
    public void hardReservationStaysWithinTheAvailableBalance() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
            + " values ('RIVET', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
        // RIVET has 5 on hand with 2 hard-reserved, so 3 is available for a new hard reservation.
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, curbal, invbalancesid)"
            + " values ('RIVET', 'E1ISET', 'CENTRAL', 'E1ISITE', 5, invbalancesseq.nextval)");
        s.execute("insert into invreserve (itemnum, itemsetid, location, siteid, restype, reservedqty, invreserveid)"
            + " values ('RIVET', 'E1ISET', 'CENTRAL', 'E1ISITE', 'HARD', 2, invreserveseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote reservations = MXServer.getMXServer().getMboSet("INVRESERVE", ui);
        MboRemote reservation = reservations.add();
        reservation.setValue("itemnum", "RIVET");
        reservation.setValue("itemsetid", "E1ISET");
        reservation.setValue("location", "CENTRAL");
        reservation.setValue("siteid", "E1ISITE");
        reservation.setValue("reservedqty", 4.0);
        reservation.setValue("restype", "SOFT");
        // 4 is more than the 3 available, so the change to HARD is not taken and no exception
        // reaches this test; restype stays SOFT.
        reservation.setValue("restype", "HARD");
        assertEquals("SOFT", reservation.getString("restype"));
        reservation.setValue("reservedqty", 3.0);
        // At 3 the hard reservation fits exactly, so HARD is kept.
        reservation.setValue("restype", "HARD");
        assertEquals("HARD", reservation.getString("restype"));
    }

    /**
     * A reservation for a task of a work order shows the parent work order with the task id.
     */
    @Test
    public void taskReservationShowsItsParentWorkOrder() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // E1T1 is task 20 of parent E1P1; no E1P1 row is inserted, so the parent number comes from
        // this row's parent field.
        s.execute("insert into workorder (wonum, siteid, orgid, status, description, istask, parent, taskid, workorderid)"
            + " values ('E1T1', 'E1ISITE', 'E1IORG', 'APPR', 'Replace seal', 1, 'E1P1', 20, workorderseq.nextval)");
        s.execute("insert into invreserve (itemnum, itemsetid, location, siteid, wonum, restype, reservedqty, invreserveid)"
            + " values ('NUT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1T1', 'SOFT', 1, invreserveseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote reservations = MXServer.getMXServer().getMboSet("INVRESERVE", ui);
        reservations.setWhere("wonum = 'E1T1'");
        MboRemote reservation = reservations.getMbo(0);
        // The display fields show the parent's number, the task id and the task's own description.
        assertEquals("E1P1", reservation.getString("displaywonum"));
        assertEquals(20, reservation.getInt("displaytaskid"));
        assertEquals("Replace seal", reservation.getString("wodescription"));
    }

    /**
     * A reservation given an approved work order by its displayed number, not a transfer line,
     * names that work order.
     */
    @Test
    public void reservationForAWorkOrderNamesIt() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // The work order is approved and not history, the case in which displaywonum is accepted.
        c.createStatement().execute("insert into workorder (wonum, siteid, orgid, status, wogroup, historyflag, workorderid)"
            + " values ('I2R1', 'E1ISITE', 'E1IORG', 'APPR', 'I2R1', 0, workorderseq.nextval)");
        c.commit();
        c.close();
        MboRemote reservation = MXServer.getMXServer().getMboSet("INVRESERVE", ui).add();
        reservation.setValue("siteid", "E1ISITE");
        reservation.setValue("itemnum", "NUT");
        reservation.setValue("location", "CENTRAL");
        // No item set is given; setting the displayed number alone fills wonum.
        reservation.setValue("displaywonum", "I2R1");
        assertEquals("I2R1", reservation.getString("wonum"));
    }

    /**
     * A usage line may be charged to a task of its work order only when the task accepts charges.
     */
    @Test
    public void usageLineTaskMustAcceptCharges() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // Parent E1P2 and task 20 accept charges; task 10 does not.
        c.createStatement().execute("insert into workorder (wonum, siteid, orgid, status, istask, parent, taskid, woacceptscharges, workorderid)"
            + " values ('E1P2', 'E1ISITE', 'E1IORG', 'APPR', 0, null, null, 1, workorderseq.nextval),"
            + " ('E1P2-10', 'E1ISITE', 'E1IORG', 'APPR', 1, 'E1P2', 10, 0, workorderseq.nextval),"
            + " ('E1P2-20', 'E1ISITE', 'E1IORG', 'APPR', 1, 'E1P2', 20, 1, workorderseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote uses = MXServer.getMXServer().getMboSet("INVUSE", ui);
        MboRemote use = uses.add();
        use.setValue("invusenum", "U2");
        use.setValue("siteid", "E1ISITE");
        use.setValue("usetype", "ISSUE");
        MboRemote line = use.getMboSet("INVUSELINE").add();
        line.setValue("usetype", "ISSUE");
        line.setValue("wonum", "E1P2");
        // Task 20 is accepted, so only the later change to task 10 should be refused.
        line.setValue("taskid", 20);
        try
        {
            // The refusal comes from setValue with error key TaskAcceptsChargesNo; nothing is
            // saved.
            line.setValue("taskid", 10);
            fail();
        }
        catch (MXException e)
        {
            assertEquals("TaskAcceptsChargesNo", e.getErrorKey());
        }
    }

    /**
     * A vendor of a stocked item takes the item and the organization's tax exemption and receipt
     * tolerance; vendor records are not added from a company.
     */
    @Test
    public void vendorRecordTakesTheItemAndItsOrganizationTerms() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // BOLT's organization record is tax exempt with receipt tolerance 5, the values a new
        // vendor record should copy.
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, taxexempt, receipttolerance, itemorginfoid)"
            + " values ('BOLT', 'E1ISET', 'E1IORG', 'ACTIVE', 1, 5, itemorginfoseq.nextval)");
        s.execute("insert into companies (company, name, orgid, companiesid) values ('E1SUP', 'Supplier', 'E1IORG', companiesseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote inventory = MXServer.getMXServer().getMboSet("INVENTORY", ui);
        inventory.setWhere("itemnum = 'BOLT' and location = 'CENTRAL'");
        // A vendor added under BOLT's inventory takes item, tax exemption and tolerance before any
        // value is set on it.
        MboRemote vendor = inventory.getMbo(0).getMboSet("INVVENDOR").add();
        assertEquals("BOLT", vendor.getString("itemnum"));
        assertEquals(true, vendor.getBoolean("taxexempt"));
        assertEquals(5.0, vendor.getDouble("receipttolerance"), 0.001);

        MboSetRemote companies = MXServer.getMXServer().getMboSet("COMPANIES", ui);
        companies.setWhere("company = 'E1SUP'");
        try
        {
            // The refusal comes from add itself on the company's relationship, with error key
            // addInvVendor.
            companies.getMbo(0).getMboSet("INVVENDOR").add();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("addInvVendor", e.getErrorKey());
        }
    }

    /**
     * A vendor record that repeats the item's last stored one is refused.
     */
    @Test
    public void vendorRecordRepeatingTheLastOneIsRefused() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('NUT', 'E1ISET', 'E1IORG', 'ACTIVE', itemorginfoseq.nextval)");
        s.execute("insert into companies (company, name, orgid, companiesid) values ('E1DUP', 'Duplicate', 'E1IORG', companiesseq.nextval)");
        // NUT already has a vendor record for E1DUP at E1ISITE.
        s.execute("insert into invvendor (itemnum, itemsetid, orgid, siteid, vendor, invvendorid) values ('NUT', 'E1ISET', 'E1IORG', 'E1ISITE', 'E1DUP', invvendorseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote inventory = MXServer.getMXServer().getMboSet("INVENTORY", ui);
        inventory.setWhere("itemnum = 'NUT' and location = 'CENTRAL'");
        // Setting the same vendor is accepted; the duplicate is only refused when the set is
        // saved.
        inventory.getMbo(0).getMboSet("INVVENDOR").add().setValue("vendor", "E1DUP");
        try
        {
            inventory.save();
            fail();
        }
        catch (MXException e)
        {
            // The error key is duplicateitemvenmfrmod, raised by save and not by setValue.
            assertEquals("duplicateitemvenmfrmod", e.getErrorKey());
        }
    }

    /**
     * An issue whose storeroom is cleared before any was given is left with none.
     */
    @Test
    public void issueOfNoStoreroomTakesNone() throws Exception
    {
        MboRemote issue = MXServer.getMXServer().getMboSet("MATUSETRANS", ui).add();
        issue.setValue("itemnum", "NUT");
        // No storeroom was ever set, so clearing it must not fill one in.
        issue.setValueNull("storeloc");
        assertTrue(issue.isNull("storeloc"));
    }

    /**
     * Usage lines take their document's storeroom, use type and the next line number; each line
     * split automatically over the bins that hold its item (a bin giving the later lines what the
     * earlier left) becomes its split records.
     */
    @Test
    public void usageLineSplitsOverTheBins() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
            + " values ('PIN', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
        // PIN has 2 in P1 and 5 in P2, 7 in all, which is exactly what its two lines below ask
        // for. CLIP has one bin, C1, with 9.
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, binnum, curbal, invbalancesid)"
            + " values ('PIN', 'E1ISET', 'CENTRAL', 'E1ISITE', 'P1', 2, invbalancesseq.nextval), ('PIN', 'E1ISET', 'CENTRAL', 'E1ISITE', 'P2', 5, invbalancesseq.nextval),"
            + " ('CLIP', 'E1ISET', 'CENTRAL', 'E1ISITE', 'C1', 9, invbalancesseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote uses = MXServer.getMXServer().getMboSet("INVUSE", ui);
        MboRemote use = uses.add();
        use.setValue("siteid", "E1ISITE");
        // A new use with only its site set is ENTERED, has type ISSUE and has a generated number.
        assertEquals("ENTERED", use.getString("status"));
        assertEquals("ISSUE", use.getString("usetype"));
        assertTrue(use.getString("invusenum").length() > 0);
        try
        {
            // BOGUS is refused, and the catch checks the type is still ISSUE.
            use.setValue("usetype", "BOGUS");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("ISSUE", use.getString("usetype"));
        }
        // The storeroom is set on the use before its lines are added, so each line can take it.
        use.setValue("fromstoreloc", "CENTRAL");
        MboSetRemote lines = use.getMboSet("INVUSELINE");
        MboRemote line = lines.add();
        line.setValue("itemnum", "PIN");
        line.setValue("quantity", 4.0);
        MboRemote more = lines.add();
        more.setValue("itemnum", "PIN");
        more.setValue("quantity", 3.0);
        MboRemote clip = lines.add();
        clip.setValue("itemnum", "CLIP");
        clip.setValue("quantity", 3.0);
        assertEquals("E1ISET", clip.getString("itemsetid"));
        assertEquals("CENTRAL", clip.getString("fromstoreloc"));
        assertEquals("ISSUE", clip.getString("usetype"));
        // CLIP is the third line added, so it is numbered 3.
        assertEquals(3, clip.getInt("invuselinenum"));
        // getSplitUseLineSet is called on the use's SPLITUSELINE set with the lines, and its
        // result is cast back to SplitUseLineSet.
        SplitUseLineSet splits = (SplitUseLineSet) ((SplitUseLineSet) use.getMboSet("SPLITUSELINE")).getSplitUseLineSet(lines);
        // The automatic split returns its part records, kept here so one can be changed later.
        MboSetRemote parts = splits.autoSplitRecordSet();
        splits.validateSplitLines();
        // Writes the parts as INVUSELINESPLIT records under each line; each line's split total
        // then equals its quantity: 4, 3 and 3.
        splits.addInvUseLineSplitRecords();
        assertEquals(4.0, line.getMboSet("INVUSELINESPLIT").sum("quantity"), 0.001);
        assertEquals(3.0, more.getMboSet("INVUSELINESPLIT").sum("quantity"), 0.001);
        assertEquals(3.0, clip.getMboSet("INVUSELINESPLIT").sum("quantity"), 0.001);
        // the two lines of PIN take no more from a bin than it holds: P1 2, P2 5
        double p1 = 0;
        for (MboRemote pin : new MboRemote[] { line, more })
            for (int i = 0; pin.getMboSet("INVUSELINESPLIT").getMbo(i) != null; i++)
                if (pin.getMboSet("INVUSELINESPLIT").getMbo(i).getString("frombin").equals("P1"))
                    p1 += pin.getMboSet("INVUSELINESPLIT").getMbo(i).getDouble("quantity");
        assertEquals(2.0, p1, 0.001);
        // Changing the first part to 1 makes its line's parts no longer add up to the line's
        // quantity, so validation fails with splitQtyNotMatch.
        parts.getMbo(0).setValue("quantity", 1.0);
        try
        {
            splits.validateSplitLines();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("splitQtyNotMatch", e.getErrorKey());
        }
    }

    /**
     * Completed, a usage issues its issue line's split quantities from their bins (MATUSETRANS) and
     * transfers its transfer line's to the line's storeroom of the site.
     */
    @Test
    public void completedUsageMovesItsSplitQuantities() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('SCREW', 'E1ISET', 'Screw', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
            + " values ('SCREW', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
        // SCREW holds 4 in S1 and 6 in S2, 10 in all, at an average cost of 2.
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid) values"
            + " ('SCREW', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'S1', 4, invbalancesseq.nextval), ('SCREW', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'S2', 6, invbalancesseq.nextval)");
        s.execute("insert into invcost (itemnum, itemsetid, location, siteid, orgid, avgcost, invcostid) values ('SCREW', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 2, invcostseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote uses = MXServer.getMXServer().getMboSet("INVUSE", ui);
        MboRemote use = uses.add();
        use.setValue("siteid", "E1ISITE");
        use.setValue("usetype", "MIXED");
        use.setValue("fromstoreloc", "CENTRAL");
        MboSetRemote lines = use.getMboSet("INVUSELINE");
        // One issue line of 5 and one transfer line of 2, both naming EAST as receiving storeroom.
        for (String type : new String[] { "ISSUE", "TRANSFER" })
        {
            MboRemote line = lines.add();
            line.setValue("usetype", type);
            line.setValue("itemnum", "SCREW");
            line.setValue("quantity", type.equals("ISSUE") ? 5.0 : 2.0);
            line.setValue("tostoreloc", "EAST");
        }
        SplitUseLineSet splits = (SplitUseLineSet) use.getMboSet("SPLITUSELINE");
        // Splits are made and written before the first save, so the use is saved with its split
        // records.
        splits.autoSplitRecordSet();
        splits.addInvUseLineSplitRecords();
        uses.save();
        // Completion is set by setValue on status and saved separately from the first save.
        use.setValue("status", "COMPLETE");
        uses.save();
        // S1 and S2 together lose 5 + 2 = 7, leaving 3, all in S2. EAST receives 2 in a balance
        // with no bin, which nvl2 prints without one.
        assertEquals("CENTRAL S1 0,CENTRAL S2 3,EAST 2", DBManager.query("select listagg(location || nvl2(binnum, ' ' || binnum, '') || ' ' || cast(curbal as int), ',')"
            + " within group (order by location, binnum) from invbalances where itemnum = 'SCREW'").get(0)[0]);
        // Issue transactions sum to −5 in quantity and 5 × 2 = 10 in line cost.
        assertEquals("[-5, 10]", java.util.Arrays.toString(DBManager.query("select cast(sum(quantity) as int), cast(sum(linecost) as int) from matusetrans where itemnum = 'SCREW' and issuetype = 'ISSUE'").get(0)));
    }

    /**
     * A shipped usage document gives each line a shipment line, which the receiving site receives:
     * a receipt of a line that exists, within what its receipts left, takes from it its item set.
     */
    @Test
    public void shippedLinesAreReceivedAtTheOtherSite() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // Receiving site in the same organization; SOUTH is never inserted as a location.
        c.createStatement().execute("insert into site (siteid, orgid) values ('E1ISITE2', 'E1IORG')");
        c.commit();
        c.close();
        MboSetRemote uses = MXServer.getMXServer().getMboSet("INVUSE", ui);
        InvUseRemote use = (InvUseRemote) uses.add();
        use.setValue("invusenum", "U4");
        use.setValue("siteid", "E1ISITE");
        use.setValue("orgid", "E1IORG");
        use.setValue("usetype", "TRANSFER");
        MboRemote line = use.getMboSet("INVUSELINE").add();
        line.setValue("invuselinenum", 1);
        line.setValue("itemnum", "NUT");
        line.setValue("itemsetid", "E1ISET");
        line.setValue("fromstoreloc", "CENTRAL");
        line.setValue("tositeid", "E1ISITE2");
        line.setValue("tostoreloc", "SOUTH");
        line.setValue("quantity", 3.0);
        use.setShipmentLines();
        // setShipmentLines is called twice, and a single shipment line exists afterwards.
        use.setShipmentLines();
        uses.save();

        MboRemote receipt = ((InvUseServiceRemote) MXServer.getMXServer().lookup("INVUSE")).createShipmentReceipt(ui, null, "U4", 1, null, "E1ISITE");
        assertEquals("E1ISITE2", receipt.getString("siteid"));
        assertEquals("SOUTH", receipt.getString("tostoreloc"));
        assertEquals("NUT", receipt.getString("itemnum"));
        MboSetRemote shipped = MXServer.getMXServer().getMboSet("SHIPMENTLINE", ui);
        shipped.setWhere("shipmentnum = 'U4'");
        assertEquals(1, shipped.count());
        receipt.setValue("quantity", 2.0);
        // 2 of the 3 shipped are received, leaving 1.
        receipt.getThisMboSet().save();
        // a receipt posted as /maxrest posts it: of a line that exists, within what is left of it
        for (String[] r : new String[][] { { "U9", "1", "InvalidShipmentLine" }, { "U4", "2", "shipReceiptMoreThanLeft" }, { "U4", "1", null } })
        {
            // Each case uses a fresh set, so a refused receipt is not saved again in the next
            // case.
            MboSetRemote receipts = MXServer.getMXServer().getMboSet("MATRECTRANS", ui);
            MboRemote posted = receipts.add();
            posted.setValue("issuetype", "SHIPRECEIPT");
            posted.setValue("shipmentnum", r[0]);
            posted.setValue("shipmentlinenum", 1);
            posted.setValue("itemnum", "NUT");
            posted.setValue("siteid", "E1ISITE2");
            posted.setValue("tostoreloc", "SOUTH");
            posted.setValue("quantity", Double.parseDouble(r[1]));
            try
            {
                receipts.save();
                // When the save succeeds the case must expect no error; a case that expects an
                // error fails here if it saves.
                assertEquals(null, r[2]);
            }
            catch (MXException e)
            {
                assertEquals(r[2], e.getErrorKey());
            }
        }
        // No item set is given on the posted receipts, yet the balance in E1ISET at SOUTH is 2 + 1
        // = 3. The two refused receipts add nothing.
        assertEquals(3.0, ((Number) DBManager.query("select sum(curbal) from invbalances where itemnum = 'NUT' and itemsetid = 'E1ISET'"
            + " and location = 'SOUTH' and siteid = 'E1ISITE2'").get(0)[0]).doubleValue(), 0);
    }

    /**
     * A material and a tool planned on a work order (of their organization's item set) reserve
     * their items in the storeroom once the work order is approved.
     */
    @Test
    public void plannedMaterialReservesTheItem() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // The work order starts waiting for approval, so planning alone must not reserve anything.
        s.execute("insert into workorder (wonum, siteid, orgid, status, workorderid) values ('E1W1', 'E1ISITE', 'E1IORG', 'WAPPR', workorderseq.nextval)");
        // WRENCH is a TOOL item, planned through WPTOOL rather than WPMATERIAL.
        s.execute("insert into item (itemnum, itemsetid, description, itemtype, status, lottype, itemid) values ('WRENCH', 'E1ISET', 'Wrench', 'TOOL', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
            + " values ('WRENCH', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = MXServer.getMXServer().getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'E1W1'");
        MboRemote material = wos.getMbo(0).getMboSet("WPMATERIAL").add();
        material.setValue("linetype", "ITEM");
        material.setValue("itemnum", "BOLT");
        material.setValue("location", "CENTRAL");
        material.setValue("itemqty", 2.0);
        MboRemote tool = wos.getMbo(0).getMboSet("WPTOOL").add();
        tool.setValue("itemnum", "WRENCH");
        tool.setValue("location", "CENTRAL");
        tool.setValue("itemqty", 1.0);
        wos.save();
        MboSetRemote reservations = MXServer.getMXServer().getMboSet("INVRESERVE", ui);
        reservations.setWhere("wonum = 'E1W1'");
        reservations.setOrderBy("itemnum");
        // No reservation exists after saving the plan while the work order is unapproved.
        assertEquals(0, reservations.count());
        ((StatefulMboRemote) wos.getMbo(0)).changeStatus("APPR", MXServer.getMXServer().getDate(), null);
        wos.save();
        // reset re-reads the set after the approval is saved; ordered by item, BOLT comes before
        // WRENCH.
        reservations.reset();
        assertEquals(2.0, reservations.getMbo(0).getDouble("reservedqty"), 0.001);
        assertEquals("WRENCH", reservations.getMbo(1).getString("itemnum"));
        assertEquals(1.0, reservations.getMbo(1).getDouble("reservedqty"), 0.001);
    }

    /**
     * A rotating asset taken for a usage line must be of its item and storeroom; it gives the line
     * the issue cost of its condition and its bin.
     */
    @Test
    public void rotatingAssetOfTheLineGivesCostAndBin() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into item (itemnum, itemsetid, description, status, lottype, rotating, conditionenabled, itemid) values ('MOTOR', 'E1ISET', 'Motor', 'ACTIVE', 'NOLOT', 1, 1, itemseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
            + " values ('MOTOR', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
        // MOTOR has separate average costs per condition: NEW 900 and USED 400.
        s.execute("insert into invcost (itemnum, itemsetid, location, siteid, orgid, conditioncode, avgcost, invcostid)"
            + " values ('MOTOR', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'NEW', 900, invcostseq.nextval),"
            + " ('MOTOR', 'E1ISET', 'CENTRAL', 'E1ISITE', 'E1IORG', 'USED', 400, invcostseq.nextval)");
        // M-1 sits in CENTRAL bin R7 and M-2 in PLANT; both are USED.
        s.execute("insert into asset (assetnum, siteid, orgid, itemnum, itemsetid, location, binnum, conditioncode, assetid)"
            + " values ('M-1', 'E1ISITE', 'E1IORG', 'MOTOR', 'E1ISET', 'CENTRAL', 'R7', 'USED', assetseq.nextval),"
            + " ('M-2', 'E1ISITE', 'E1IORG', 'MOTOR', 'E1ISET', 'PLANT', 'R8', 'USED', assetseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote splits = MXServer.getMXServer().getMboSet("INVUSELINESPLIT", ui);
        MboRemote split = splits.add();
        split.setValue("siteid", "E1ISITE");
        split.setValue("itemnum", "MOTOR");
        split.setValue("itemsetid", "E1ISET");
        split.setValue("fromstoreloc", "CENTRAL");
        split.setValue("fromconditioncode", "USED");
        split.setValue("rotassetnum", "M-1");
        // Condition USED gives unit cost 400 rather than NEW's 900, and the asset's bin R7 becomes
        // frombin.
        assertEquals(400.0, split.getDouble("unitcost"), 0.001);
        assertEquals("R7", split.getString("frombin"));
        try
        {
            // M-2 is in PLANT, not the line's storeroom CENTRAL, so it is refused with error key
            // invalidRotAssetItem.
            split.setValue("rotassetnum", "M-2");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("invalidRotAssetItem", e.getErrorKey());
        }
    }

    /**
     * The reservations chosen for an issue document become its lines.
     */
    @Test
    public void chosenReservationsBecomeUsageLines() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into invreserve (itemnum, itemsetid, location, siteid, wonum, restype, reservedqty, invreserveid)"
            + " values ('BOLT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'W1', 'SOFT', 4, invreserveseq.nextval), ('BOLT', 'E1ISET', 'CENTRAL', 'E1ISITE', 'W2', 'SOFT', 6, invreserveseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote uses = MXServer.getMXServer().getMboSet("INVUSE", ui);
        InvUseRemote use = (InvUseRemote) uses.add();
        use.setValue("invusenum", "U1");
        use.setValue("siteid", "E1ISITE");
        use.setValue("usetype", "ISSUE");
        use.setValue("fromstoreloc", "CENTRAL");
        assertEquals(true, use.isIssue());
        // A named relationship made on the fly over INVRESERVE, limited to the two reservations
        // above.
        MboSetRemote reservations = use.getMboSet("$reserved", "INVRESERVE", "location = 'CENTRAL' and siteid = 'E1ISITE' and wonum in ('W1', 'W2')");
        reservations.setOrderBy("wonum");
        // Ordered by work order, the second record is W2's, and it is the only one selected.
        reservations.getMbo(1).select();
        // Only the selected reservation becomes a line, taking its work order W2 and its quantity
        // 6.
        use.copyInvReserveSetForInvUse(reservations);
        MboRemote line = use.getMboSet("INVUSELINE").getMbo(0);
        assertEquals("W2", line.getString("wonum"));
        assertEquals(6.0, line.getDouble("quantity"), 0.001);
        // No second line exists, so the unselected W1 reservation was not copied.
        assertEquals(null, use.getMboSet("INVUSELINE").getMbo(1));
    }
}
