package psdi.app.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * The field classes of a PO line keep its costs in step: unit cost and quantity give the line
 * cost, a tax goes into the loaded cost and the PO's total tax, and the material received counts in
 * the PO's received total cost.
 */
public class POLineRulesTest
{
    /**
     * Admin session shared by every test and set once in setUp.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // E1PSET is the item set that lines made without one are expected to take.
        s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('E1PORG', 'E1PSET', 'USD')");
        s.execute("insert into site (siteid, orgid) values ('E1PSITE', 'E1PORG')");
        // T10 is a 10 percent tax, so a receipt of 75 carries 7.5.
        s.execute("insert into tax (taxcode, typecode, orgid, taxrate, taxid) values ('T10', '1', 'E1PORG', 10, taxseq.nextval)");
        s.execute("insert into taxtype (typecode, orgid, loadstore, taxtypeid) values ('1', 'E1PORG', 1, taxtypeseq.nextval)");
        // E1CLERK is a user with no person, the case enteredByKeepsAUserWhoIsNoPerson needs.
        s.execute("insert into maxuser (userid, loginid, status, maxuserid) values ('E1CLERK', 'e1clerk', 'ACTIVE', maxuserseq.nextval)");
        // A PO line written directly, with no PO row, entered by E1CLERK.
        s.execute("insert into poline (ponum, polinenum, siteid, orgid, enterby, polineid) values ('2002', 1, 'E1PSITE', 'E1PORG', 'E1CLERK', polineseq.nextval)");
        // The vendor record starts at a last cost of 1, so the 25 read after the receipts can only
        // come from a receipt.
        s.execute("insert into invvendor (itemnum, itemsetid, orgid, vendor, lastcost, invvendorid) values ('E1NUT', 'E1PSET', 'E1PORG', 'E1ACME', 1, invvendorseq.nextval)");
        s.execute("insert into assetattribute (assetattrid, description, datatype, assetattributeid) values ('MATERIAL', 'Material', 'ALN', assetattributeseq.nextval)");
        // USED is PUMP's only condition, so any other code is refused.
        s.execute("insert into itemcondition (itemnum, itemsetid, conditioncode, condrate, itemconditionid) values ('PUMP', 'E1PSET', 'USED', 60, itemconditionseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, controlacc, inventoryid)"
            + " values ('PUMP', 'E1PSET', 'MAIN', 'E1PSITE', 'E1PORG', 'ACTIVE', 'AVERAGE', '6000', inventoryseq.nextval)");
        // The USED cost row carries 6200, unlike the inventory's 6000. The line's account shows
        // which one was taken.
        s.execute("insert into invcost (itemnum, itemsetid, location, siteid, orgid, conditioncode, controlacc, invcostid)"
            + " values ('PUMP', 'E1PSET', 'MAIN', 'E1PSITE', 'E1PORG', 'USED', '6200', invcostseq.nextval)");
        c.commit();
        c.close();
    }

    /**
     * A line type that is none of LINETYPE is refused (POAPP: the line's type), the line keeping
     * its type, ITEM unless said otherwise, so its quantity is taken; the line takes its PO's site
     * as TOSITEID.
     */
    @Test
    public void lineTypeIsOneOfTheDomain() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2009");
        po.setValue("siteid", "E1PSITE");
        MboRemote line = po.getMboSet("POLINE").add();
        // added under its PO, the line is received at the PO's site
        assertEquals("E1PSITE", line.getString("tositeid"));
        // The refused value does not replace ITEM, so the quantity set next is accepted.
        assertEquals("notvalid", assertThrows(MXException.class, () -> line.setValue("linetype", "MATERIALX")).getErrorKey());
        line.setValue("orderqty", 7);
        assertEquals("ITEM", line.getString("linetype"));
        line.setValue("linetype", "MATERIAL");
        // so is a requisition line's, before its unit cost reads it
        MboRemote pr = MXServer.getMXServer().getMboSet("PRLINE", ui).add();
        assertEquals("notvalid", assertThrows(MXException.class, () -> pr.setValue("linetype", "ITEMX")).getErrorKey());
        // The unit cost is taken after the refused type, so it reads the type the line kept.
        pr.setValue("unitcost", 6.0);
    }

    /**
     * A new PO waits for approval: it is stored with the POSTATUS value of WAPPR, and POAPP's
     * Change Status (POCHANGESTATUS) approves it.
     */
    @Test
    public void newPOWaitsForApproval() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2008");
        po.setValue("siteid", "E1PSITE");
        // Saved with no status given, so WAPPR has to come from the PO's own default.
        pos.save();

        // Read through a fresh set, so the status is the stored one and not the in-memory one.
        pos = MXServer.getMXServer().getMboSet("PO", ui);
        pos.setWhere("ponum = '2008'");
        assertEquals("WAPPR", ((PORemote) pos.getMbo(0)).getInternalStatus());

        MboSetRemote change = pos.getMbo(0).getMboSet("POCHANGESTATUS");
        // POCHANGESTATUS holds one row. Nothing changes until execute runs it.
        change.getMbo(0).setValue("status", "APPR");
        ((NonPersistentMboSetRemote) change).execute();
        // reset rereads the PO after the status change.
        pos.reset();
        assertEquals("APPR", ((PORemote) pos.getMbo(0)).getInternalStatus());
    }

    /**
     * An internal PO approved reserves its item line's quantity in the PO's storeroom for the
     * line's storeroom and work order; cancelled, it lets the reservation go.
     */
    @Test
    public void internalPOReservesItsLinesUntilCancelled() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into item (itemnum, itemsetid, itemtype, status, lottype, itemid) values ('E1BOLT', 'E1PSET', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
            + " values ('E1BOLT', 'E1PSET', 'MAIN', 'E1PSITE', 'E1PORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2010");
        po.setValue("siteid", "E1PSITE");
        // An internal PO is supplied from its own storeroom, MAIN, while the line is received into
        // SIDE.
        po.setValue("internal", true);
        po.setValue("storelocsiteid", "E1PSITE");
        po.setValue("storeloc", "MAIN");
        MboRemote line = po.getMboSet("POLINE").add();
        String[] values = { "linetype", "ITEM", "itemnum", "E1BOLT", "itemsetid", "E1PSET", "orderqty", "2", "storeloc", "SIDE",
            "tositeid", "E1PSITE", "refwo", "W2010", "reqdeliverydate", "2027-01-15 08:00" };
        for (int i = 0; i < values.length; i += 2)
            line.setValue(values[i], values[i + 1]);
        // Saved while waiting, then approved in a separate save, because the reservation is made
        // on approval.
        pos.save();
        po.setValue("status", "APPR");
        pos.save();
        // The reservation takes stock from MAIN toward SIDE for W2010, for the line's order
        // quantity of 2.
        Object[] row = DBManager.query("select location, tostoreloc, wonum, reservedqty from invreserve where ponum = '2010'").get(0);
        assertEquals("MAIN", row[0]);
        assertEquals("SIDE", row[1]);
        assertEquals("W2010", row[2]);
        assertEquals(2.0, ((Number) row[3]).doubleValue(), 0);
        // Cancelling removes the reservation row altogether.
        po.setValue("status", "CAN");
        pos.save();
        assertEquals(0, DBManager.query("select location from invreserve where ponum = '2010'").size());
    }

    /**
     * A receipt is taken only on a line of an approved PO: none on PO 2007 while it waits, none
     * on a line it lacks.
     */
    @Test
    public void receiptNeedsALineOfAnApprovedPO() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2007");
        po.setValue("siteid", "E1PSITE");
        MboRemote line = po.getMboSet("POLINE").add();
        line.setValue("linetype", "MATERIAL");
        line.setValue("orderqty", 2.0);
        pos.save();
        for (String[] poLine : new String[][] { { "WAPPR", "1" }, { "APPR", "2" } })
        {
            po.setValue("status", poLine[0]);
            pos.save();
            MboRemote receipt = MXServer.getMXServer().getMboSet("MATRECTRANS", ui).add();
            String[] values = { "ponum", "2007", "polinenum", poLine[1], "positeid", "E1PSITE", "siteid", "E1PSITE", "issuetype", "RECEIPT", "quantity", "1" };
            for (int i = 0; i < values.length; i += 2)
                receipt.setValue(values[i], values[i + 1]);
            // The refusal comes at save, not while the fields are being set.
            assertEquals("receiptNotOnApprovedLine", assertThrows(MXException.class, () -> receipt.getThisMboSet().save()).getErrorKey());
        }
    }

    /**
     * A specification added to a PO line records its line, the line's PO, number and item; its
     * attribute is one of ASSETATTRIBUTE, once a specification of the line.
     */
    @Test
    public void specificationRecordsItsLine() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2004");
        po.setValue("siteid", "E1PSITE");
        po.setValue("orgid", "E1PORG");
        MboRemote line = po.getMboSet("POLINE").add();
        // Line number 3 must reappear as the specification's REFOBJECTLINENUM.
        line.setValue("polinenum", 3);
        line.setValue("linetype", "ITEM");
        line.setValue("itemnum", "PUMP");
        MboRemote spec = line.getMboSet("PDSPEC").add();
        spec.setValue("assetattrid", "MATERIAL");
        spec.setValue("alnvalue", "STEEL");
        // an attribute of ASSETATTRIBUTE, once a specification of the line
        MboRemote again = line.getMboSet("PDSPEC").add();
        // NOATTR is not in ASSETATTRIBUTE. MATERIAL is, but the line already has it, so that gives
        // the duplicate key instead.
        assertEquals("notvalid", assertThrows(MXException.class, () -> again.setValue("assetattrid", "NOATTR")).getErrorKey());
        assertEquals("duplicateCommonSpec", assertThrows(MXException.class, () -> again.setValue("assetattrid", "MATERIAL")).getErrorKey());
        // The second specification is dropped before the save, so only the STEEL one is stored.
        again.delete();
        pos.save();

        MboSetRemote specs = MXServer.getMXServer().getMboSet("PDSPEC", ui);
        specs.setWhere("alnvalue = 'STEEL'");
        spec = specs.getMbo(0);
        assertEquals("POLINE", spec.getString("refobjectname"));
        assertEquals(line.getLong("polineid"), spec.getLong("refobjectid"));
        assertEquals(po.getLong("poid"), spec.getLong("pdownerid"));
        assertEquals(3, spec.getInt("refobjectlinenum"));
        assertEquals("PUMP", spec.getString("itemnum"));
    }

    /**
     * The requisition lines of the organization that are on no PO are offered for a PO and become
     * its lines, numbered after its last one.
     */
    @Test
    public void requisitionLinesBecomePOLines() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into prline (prnum, prlinenum, siteid, orgid, linetype, itemnum, itemsetid, vendor, orderqty, unitcost, linecost, prlineid)"
            + " values ('R1', 1, 'E1PSITE', 'E1PORG', 'MATERIAL', null, null, 'ACME', 2, 30, 60, prlineseq.nextval)");
        c.commit();
        c.close();
        // a requisition line's cost follows its quantity and unit cost
        MboSetRemote prs = MXServer.getMXServer().getMboSet("PRLINE", ui);
        MboRemote pr = prs.add();
        pr.setValue("prnum", "R1");
        pr.setValue("prlinenum", 2);
        pr.setValue("siteid", "E1PSITE");
        pr.setValue("linetype", "MATERIAL");
        pr.setValue("vendor", "ACME");
        pr.setValue("orderqty", 4.0);
        pr.setValue("unitcost", 40.0);
        // The quantity changes after the unit cost, so the line cost is recomputed as 1 × 40 = 40,
        // not 4 × 40.
        pr.setValue("orderqty", 1.0);
        assertEquals(40.0, pr.getDouble("linecost"), 0.001);
        prs.save();
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        PORemote po = (PORemote) pos.add();
        po.setValue("ponum", "2005");
        po.setValue("siteid", "E1PSITE");
        po.setValue("orgid", "E1PORG");
        MboSetRemote prLines = ((psdi.app.pr.PRServiceRemote) MXServer.getMXServer().lookup("PR")).getPRLinesForPO(po);
        prLines.setOrderBy("prlinenum");
        po.copyPRToNewPO(prLines);
        assertEquals("ACME", po.getString("vendor"));
        // 60 + 40 = 100, and the vendor comes from the requisition lines.
        assertEquals(100.0, po.getDouble("pretaxtotal"), 0.001);
        pos.save();
        MboSetRemote lines = MXServer.getMXServer().getMboSet("PRLINE", ui);
        lines.setWhere("prnum = 'R1' and ponum = '2005'");
        assertEquals(2, lines.count());
        // The two lines are numbered 1 and 2, and 1 + 2 = 3.
        assertEquals(3.0, lines.sum("polinenum"), 0.001);

        // the saved PO (revision 0) finds its lines; a line deleted leaves its total and lets
        // its requisition line go (offered again), a new one is numbered after the last
        pos.setWhere("ponum = '2005'");
        pos.reset();
        MboSetRemote poLines = pos.getMbo(0).getMboSet("POLINE");
        assertEquals(2, poLines.count());
        // Walks the set until getMbo returns null past the last line.
        for (int i = 0; poLines.getMbo(i) != null; i++)
            if (poLines.getMbo(i).getInt("polinenum") == 1)
                poLines.getMbo(i).delete();
        assertEquals(40.0, pos.getMbo(0).getDouble("pretaxtotal"), 0.001);
        MboRemote added = poLines.add();
        assertEquals(3, added.getInt("polinenum"));
        added.delete();
        pos.save();
        prLines = ((psdi.app.pr.PRServiceRemote) MXServer.getMXServer().lookup("PR")).getPRLinesForPO(pos.getMbo(0));
        // R1/1 is offered again, while R1/2 is still held by the PO.
        assertEquals(1, prLines.count());
        assertEquals(1, prLines.getMbo(0).getInt("prlinenum"));
    }

    /**
     * A line added from its PO without an item set takes its organization's; a line changed on its
     * own (as over /maxrest) finds its PO, whose pre-tax total then counts all its lines.
     */
    @Test
    public void lineChangedOnItsOwnKeepsItsPOTotal() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2006");
        po.setValue("siteid", "E1PSITE");
        for (int i = 1; i <= 2; i++)
        {
            MboRemote line = po.getMboSet("POLINE").add();
            line.setValue("linetype", "MATERIAL");
            line.setValue("orderqty", 1.0);
            // Unit costs of 10 and 20.
            line.setValue("unitcost", 10.0 * i);
        }
        assertEquals("E1PSET", po.getMboSet("POLINE").getMbo(0).getString("itemsetid"));
        pos.save();
        MboSetRemote lines = MXServer.getMXServer().getMboSet("POLINE", ui);
        lines.setWhere("ponum = '2006' and polinenum = 2");
        // Changed through a POLINE set of its own, not under the PO.
        lines.getMbo(0).setValue("unitcost", 70.0);
        lines.save();
        // The stored total counts both lines: 10 + 70 = 80.
        assertEquals(80.0, ((Number) DBManager.query("select pretaxtotal from po where ponum = '2006'").get(0)[0]).doubleValue(), 0.001);
    }

    /**
     * A line's condition must be one of the item's, and takes the storeroom's account for it.
     */
    @Test
    public void conditionTakesItsStoreroomAccount() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2003");
        po.setValue("siteid", "E1PSITE");
        po.setValue("orgid", "E1PORG");
        MboRemote line = po.getMboSet("POLINE").add();
        line.setValue("linetype", "ITEM");
        line.setValue("itemnum", "PUMP");
        line.setValue("itemsetid", "E1PSET");
        line.setValue("storeloc", "MAIN");
        line.setValue("tositeid", "E1PSITE");
        line.setValue("conditioncode", "USED");
        // 6200 comes from the USED cost row, not from the inventory's 6000.
        assertEquals("6200", line.getString("gldebitacct"));
        try
        {
            line.setValue("conditioncode", "BROKEN");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("invalidConditionCode", e.getErrorKey());
        }
    }

    /**
     * A line entered by a user who is no person keeps that value; changing it needs a person. A line
     * is added from its PO only.
     */
    @Test
    public void enteredByKeepsAUserWhoIsNoPerson() throws Exception
    {
        MboSetRemote lines = MXServer.getMXServer().getMboSet("POLINE", ui);
        lines.setWhere("ponum = '2002'");
        MboRemote line = lines.getMbo(0);
        // Setting the value the line already holds is accepted even though E1CLERK has no person.
        line.setValue("enterby", "E1CLERK");
        try
        {
            // A new value has to name a person.
            line.setValue("enterby", "E1NOBODY");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("InvalidPerson", e.getErrorKey());
        }
        // a line is added from its PO, not on its own
        try
        {
            // A PO line set with no PO over it cannot add.
            lines.add();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("addline", e.getErrorKey());
        }
    }

    /**
     * A receipt of the quantity on line 1 of PO 2001, as a person posts it.
     */
    private static MboRemote receive(MboSetRemote receipts, double quantity, String taxCode) throws Exception
    {
        MboRemote receipt = receipts.add();
        // A null tax code leaves the receipt untaxed.
        String[] values = { "ponum", "2001", "polinenum", "1", "positeid", "E1PSITE", "siteid", "E1PSITE", "issuetype", "RECEIPT", "tax1code", taxCode };
        for (int i = 0; i < values.length; i += 2)
            receipt.setValue(values[i], values[i + 1]);
        // The quantity is set after the line fields, so the receipt reads the line's unit cost.
        receipt.setValue("quantity", quantity);
        receipts.save();
        return receipt;
    }

    @Test
    public void lineCostTaxAndReceipts() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        po.setValue("ponum", "2001");
        po.setValue("siteid", "E1PSITE");
        po.setValue("orgid", "E1PORG");
        // Approved from the start, so receipts on it are accepted.
        po.setValue("status", "APPR");
        // E1ACME matches the vendor record seeded for E1NUT.
        po.setValue("vendor", "E1ACME");
        MboRemote line = po.getMboSet("POLINE").add();
        line.setValue("polinenum", 1);
        line.setValue("linetype", "MATERIAL");
        line.setValue("itemnum", "E1NUT");
        line.setValue("itemsetid", "E1PSET");
        line.setValue("orderqty", 4.0);
        line.setValue("unitcost", 25.0);
        // 4 × 25 = 100.
        assertEquals(100.0, line.getDouble("linecost"), 0.001);
        assertEquals(100.0, po.getDouble("pretaxtotal"), 0.001);
        assertEquals("NONE", po.getString("receipts"));

        MboRemote freeLine = po.getMboSet("POLINE").add();
        freeLine.setValue("polinenum", 2);
        freeLine.setValue("linetype", "MATERIAL");
        freeLine.setValue("orderqty", 3.0);
        freeLine.setValue("unitcost", 0.0);
        assertEquals(0.0, freeLine.getDouble("linecost"), 0.001);
        freeLine.delete();

        // The 10 tax goes into the loaded cost, 100 + 10 = 110, and into the PO's tax total.
        line.setValue("tax1", 10.0);
        assertEquals(110.0, line.getDouble("loadedcost"), 0.001);
        assertEquals(10.0, po.getDouble("totaltax1"), 0.001);
        pos.save();

        // a receipt of a quantity takes the line's unit cost; it counts on the line and its PO
        MboSetRemote receipts = MXServer.getMXServer().getMboSet("MATRECTRANS", ui);
        try
        {
            // A value that is not one of the issue types is refused when set.
            MXServer.getMXServer().getMboSet("MATRECTRANS", ui).add().setValue("issuetype", "RECIEPT");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        // 3 × 25 = 75, taxed at 10 percent: 7.5, loaded 82.5.
        MboRemote receipt = receive(receipts, 3.0, "T10");
        assertEquals("COMP", receipt.getString("status"));
        assertEquals(75.0, receipt.getDouble("linecost"), 0.001);
        assertEquals(7.5, receipt.getDouble("tax1"), 0.001);
        assertEquals(82.5, receipt.getDouble("loadedcost"), 0.001);
        pos.setWhere("ponum = '2001'");
        pos.reset();
        assertEquals(75.0, pos.getMbo(0).getDouble("receivedtotalcost"), 0.001);
        // 75 of the 100 ordered has been received.
        assertEquals("PARTIAL", pos.getMbo(0).getString("receipts"));

        // The last 1 brings the received quantity to 4 of 4, which is 100.
        receive(receipts, 1.0, null);
        pos.reset();
        assertEquals(100.0, pos.getMbo(0).getDouble("receivedtotalcost"), 0.001);
        assertEquals("COMPLETE", pos.getMbo(0).getString("receipts"));
        line = pos.getMbo(0).getMboSet("POLINE").getMbo(0);
        assertEquals(4.0, line.getDouble("receivedqty"), 0.001);
        assertEquals(100.0, line.getDouble("receivedtotalcost"), 0.001);
        assertEquals(true, line.getBoolean("receiptscomplete"));
        // the item's vendor record takes the cost received at
        assertEquals(25.0, ((Number) DBManager.query("select lastcost from invvendor where itemnum = 'E1NUT'").get(0)[0]).doubleValue(), 0);
    }

    /**
     * A requisition line made on its own (as over /maxrest) takes its organization's item set,
     * which Copy PR Lines gives the PO line (a receipt on it then finds the item's vendor records).
     */
    @Test
    public void requisitionLineTakesItsOrganizationsItemSet() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // The user's default site E1PSITE places it in E1PORG, and so in E1PSET.
        c.createStatement().execute("insert into maxuser (userid, loginid, personid, status, defsite, type, maxuserid)"
            + " values ('X91BUYER', 'x91buyer', 'X91BUYER', 'ACTIVE', 'E1PSITE', 'TYPE 1', maxuserseq.nextval)");
        c.createStatement().execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'X91BUYER')");
        c.commit();
        c.close();
        UserInfo buyer = MXServer.getMXServer().getUserInfo("X91BUYER");
        MboSetRemote prs = MXServer.getMXServer().getMboSet("PRLINE", buyer);
        // No site or organization is set, so the item set can only come from the user's default
        // site.
        MboRemote pr = prs.add();
        pr.setValue("prnum", "X91R");
        pr.setValue("prlinenum", 1);
        pr.setValue("linetype", "MATERIAL");
        pr.setValue("orderqty", 1.0);
        assertEquals("E1PSET", pr.getString("itemsetid"));
        prs.save();
        PORemote po = (PORemote) MXServer.getMXServer().getMboSet("PO", buyer).add();
        po.setValue("ponum", "X91P");
        // Read by requisition number only, not offered by getPRLinesForPO.
        MboSetRemote prLines = MXServer.getMXServer().getMboSet("PRLINE", buyer);
        prLines.setWhere("prnum = 'X91R'");
        po.copyPRToNewPO(prLines);
        assertEquals("E1PSET", po.getMboSet("POLINE").getMbo(0).getString("itemsetid"));
    }
}
