package psdi.app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * An invoice line's unit cost and quantity (in either order) give its line cost and pass
 * the unit cost to its cost lines; a cost line may not exceed the line; a credit takes no
 * negative unit cost; its tax codes give its taxes, loaded cost and the invoice's total taxes.
 */
public class InvoiceLineRulesTest
{
    /**
     * One administrator login is shared by every test in the class.
     */
    private static UserInfo ui;

    /**
     * These rows are committed on their own connection, so the server's sets read them like any
     * other data.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into site (siteid, orgid) values ('E1VSITE', 'E1VORG')");
            // Tax code V10 charges 10 % in E1VORG. Its type '1' loads issues, which puts the tax
            // onto a line's loaded cost.
            s.execute("insert into tax (taxcode, typecode, orgid, taxrate, taxid) values ('V10', '1', 'E1VORG', 10, taxseq.nextval)");
            s.execute("insert into taxtype (typecode, orgid, loadissue, taxtypeid) values ('1', 'E1VORG', 1, taxtypeseq.nextval)");
            c.commit();
        }
    }

    /**
     * The invoice is only added, not saved. Lines added under it find it as their owner.
     */
    private static MboRemote invoice(String invoicenum, String type) throws Exception
    {
        MboRemote invoice = MXServer.getMXServer().getMboSet("INVOICE", ui).add();
        invoice.setValue("invoicenum", invoicenum);
        invoice.setValue("siteid", "E1VSITE");
        invoice.setValue("orgid", "E1VORG");
        invoice.setValue("documenttype", type);
        return invoice;
    }

    /**
     * Gives the error key the value was refused with, or null when it was taken. A taken value
     * stays set on the record.
     */
    private static String refusal(MboRemote mbo, String attribute, double value) throws Exception
    {
        try
        {
            mbo.setValue(attribute, value);
            return null;
        }
        catch (MXException e)
        {
            return e.getErrorKey();
        }
    }

    @Test
    public void unitCostGivesLineCostAndCostLines() throws Exception
    {
        MboRemote line = invoice("V1", "INVOICE").getMboSet("INVOICELINE").add();
        line.setValue("invoicelinenum", 1);
        line.setValue("invoiceqty", 4.0);
        line.setValue("unitcost", 2.5);
        // 4 x 2.5 = 10.
        assertEquals(10.0, line.getDouble("linecost"), 0.001);
        // The cost line exists before the unit cost changes, so the new unit cost must reach a
        // cost line already there.
        MboRemote cost = line.getMboSet("INVOICECOST").add();
        line.setValue("unitcost", 3.0);
        // 4 x 3 = 12.
        assertEquals(12.0, line.getDouble("linecost"), 0.001);
        assertEquals(3.0, cost.getDouble("unitcost"), 0.001);
        // a quantity entered after the unit cost gives the line cost too
        MboRemote lateQty = line.getThisMboSet().add();
        lateQty.setValue("invoicelinenum", 3);
        lateQty.setValue("unitcost", 2.5);
        lateQty.setValue("invoiceqty", 6.0);
        // 2.5 x 6 = 15: the order of entry does not matter.
        assertEquals(15.0, lateQty.getDouble("linecost"), 0.001);

        MboRemote amountLine = line.getThisMboSet().add();
        amountLine.setValue("invoicelinenum", 2);
        // This line cost is entered directly, with no quantity or unit cost behind it.
        amountLine.setValue("linecost", 100.0);
        MboRemote amountCost = amountLine.getMboSet("INVOICECOST").add();
        // 150 exceeds the line's 100 and is refused. 60 fits and is kept.
        assertEquals("LineCostSumInvalid", refusal(amountCost, "linecost", 150.0));
        assertEquals(null, refusal(amountCost, "linecost", 60.0));

        MboRemote creditLine = invoice("V2", "CREDIT").getMboSet("INVOICELINE").add();
        assertEquals("mustbepositive", refusal(creditLine, "unitcost", -5.0));

        // a line made on its own finds its invoice by its number
        invoice("V3", "CREDIT").getThisMboSet().save();
        MboRemote single = MXServer.getMXServer().getMboSet("INVOICELINE", ui).add();
        single.setValue("siteid", "E1VSITE");
        single.setValue("invoicenum", "V3");
        assertEquals("mustbepositive", refusal(single, "unitcost", -5.0));
        // and one of no invoice is refused
        try
        {
            // No invoice V9 was made.
            single.setValue("invoicenum", "V9");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
    }

    /**
     * A line with a tax code (10 %): 10 x 3 gives tax 3, loaded onto the cost (the tax type loads
     * issues, as a line of no PO is), and the invoice's total tax.
     */
    @Test
    public void taxCodeGivesTaxAndLoadedCost() throws Exception
    {
        MboRemote invoice = invoice("V4", "INVOICE");
        MboRemote line = invoice.getMboSet("INVOICELINE").add();
        line.setValue("invoicelinenum", 1);
        line.setValue("tax1code", "V10");
        line.setValue("invoiceqty", 10.0);
        line.setValue("unitcost", 3.0);
        assertEquals(3.0, line.getDouble("tax1"), 0.001);
        assertEquals(33.0, line.getDouble("loadedcost"), 0.001);
        assertEquals(3.0, invoice.getDouble("totaltax1"), 0.001);
    }
}
