package psdi.app.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.GregorianCalendar;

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
 * An approved budget with one analysis axis (the vendor) and a rule that posts PO line costs to
 * the lines' direct material cost; a PO line inserted, updated and deleted moves the budget line.
 */
public class BudgetServiceTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('E1BORG', 'E1BSET', 'USD')");
        s.execute("insert into site (siteid, orgid) values ('E1BSITE', 'E1BORG')");
        s.execute("insert into companies (company, name, orgid, companiesid) values ('ACME', 'Acme supplies', 'E1BORG', companiesseq.nextval)");
        s.execute("insert into budgetanalysisaxis (budgetanalysisaxisnum, orgid, objectname, attributename, descattributename, budgetanalysisaxisid)"
            + " values ('VENDOR', 'E1BORG', 'COMPANIES', 'COMPANY', 'NAME', budgetanalysisaxisseq.nextval)");
        s.execute("insert into budgetrule (budgetrulenum, orgid, objectname, attributename, operation, type, budgetruleid)"
            + " values ('POCOST', 'E1BORG', 'POLINE', 'LINECOST', '+', 'ACTDIRMATCOST', budgetruleseq.nextval)");
        s.execute("insert into budgetruleassoc (budgetrulenum, orgid, budgetanalysisaxisnum, attributename, budgetruleassocid)"
            + " values ('POCOST', 'E1BORG', 'VENDOR', 'VENDOR', budgetruleassocseq.nextval)");
        s.execute("insert into budgetrule (budgetrulenum, orgid, objectname, attributename, operation, type, budgetruleid)"
            + " values ('POSUB', 'E1BORG', 'PO', 'PRETAXTOTAL', '-', 'ACTSERVCOST', budgetruleseq.nextval)");
        s.execute("insert into budgetruleassoc (budgetrulenum, orgid, budgetanalysisaxisnum, attributename, budgetruleassocid)"
            + " values ('POSUB', 'E1BORG', 'VENDOR', 'VENDOR', budgetruleassocseq.nextval)");
        s.execute("insert into budgetruletransdate (budgetrulenum, orgid, attributename, sequence, budgetruletransdateid)"
            + " values ('POCOST', 'E1BORG', 'ENTERDATE', 1, budgetruletransdateseq.nextval), ('POSUB', 'E1BORG', 'STATUSDATE', 1, budgetruletransdateseq.nextval)");
        s.execute("insert into person (personid, displayname, status, personuid) values ('E1BUYER', 'Budget owner', 'ACTIVE', personseq.nextval)");
        s.execute("insert into maxuser (userid, loginid, personid, status, defsite, type, maxuserid)"
            + " values ('E1BUYER', 'e1buyer', 'E1BUYER', 'ACTIVE', 'E1BSITE', 'TYPE 1', maxuserseq.nextval)");
        s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'E1BUYER')");
        c.commit();
        c.close();
        ((BudgetService) mx.lookup("BUDGET")).init();

        MboSetRemote budgets = mx.getMboSet("BUDGET", ui);
        BudgetRemote budget = (BudgetRemote) budgets.add();
        budget.setValue("budgetnum", "B2024");
        budget.setValue("orgid", "E1BORG");
        budget.setValue("year", "2024");
        budget.setValue("financialperiod", "FY2024");
        budget.setValue("calcstart", new GregorianCalendar(2024, 0, 1).getTime());
        budget.setValue("calcend", new GregorianCalendar(2025, 0, 1).getTime());
        budget.setValue("supervisor", "MAXADMIN");
        budget.getBudgetAnalysisAxes().add().setValue("budgetanalysisaxisnum", "VENDOR");
        budgets.save();
        ((Budget) budget).generateBudget(false);
        budgets.save();
        budget.changeStatus("APPR", new Date(), "");
        budgets.save();
        sql("update budgetline set actservcost = 1000 where budgetnum = 'B2024' and budgetcode = 'ACME'");
    }

    private static void sql(String statement) throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute(statement);
        c.commit();
        c.close();
    }

    private static double budgeted() throws Exception
    {
        return budgeted("actdirmatcost");
    }

    private static double budgeted(String type) throws Exception
    {
        MboSetRemote budgets = MXServer.getMXServer().getMboSet("BUDGET", ui);
        budgets.setWhere("budgetnum = 'B2024'");
        MboSetRemote lines = ((BudgetRemote) budgets.getMbo(0)).getLines();
        lines.setQbe("budgetcode", "=ACME");
        return lines.getMbo(0).getDouble(type);
    }

    /**
     * A PO of ACME dated in the budget's year, of 100 before tax.
     */
    private static MboRemote addPO(MboSetRemote pos, String ponum) throws Exception
    {
        MboRemote po = pos.add();
        po.setValue("ponum", ponum);
        po.setValue("orgid", "E1BORG");
        po.setValue("siteid", "E1BSITE");
        po.setValue("vendor", "ACME");
        po.setValue("statusdate", new GregorianCalendar(2024, 6, 1).getTime());
        po.setValue("pretaxtotal", 100.0);
        return po;
    }

    @Test
    public void poLineCostsPostToTheBudgetLine() throws Exception
    {
        MboSetRemote poLines = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = poLines.add();
        po.setValue("ponum", "1001");
        po.setValue("orgid", "E1BORG");
        po.setValue("siteid", "E1BSITE");
        po.setValue("vendor", "ACME");
        MboRemote poLine = po.getMboSet("POLINE").add();
        // a new line takes its PO's vendor (the budget code) and the date it is entered
        assertEquals("ACME", poLine.getString("vendor"));
        assertFalse(poLine.isNull("enterdate"));
        poLine.setValue("polinenum", 1);
        poLine.setValue("linetype", "SERVICE");
        poLine.setValue("enterdate", new GregorianCalendar(2024, 5, 1).getTime());
        poLine.setValue("linecost", 100.0);
        poLines.save();
        assertEquals(100.0, budgeted(), 0.001);

        // listeners made anew, as at a start: the update finds the budget of the line's flag
        ((BudgetService) MXServer.getMXServer().lookup("BUDGET")).init();
        poLine.setValue("linecost", 130.0);
        poLines.save();
        assertEquals(130.0, budgeted(), 0.001);

        poLine.delete();
        poLines.save();
        assertEquals(0.0, budgeted(), 0.001);
    }

    /**
     * A subtracting rule (PO pre-tax totals off the service cost) takes a changed amount off the
     * line, whether the change comes through the update listener or through a budget update (by a
     * user of the budget's organization) that finds the changed transaction.
     */
    @Test
    public void subtractingRuleTakesChangesOff() throws Exception
    {
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = addPO(pos, "1002");
        pos.save();
        assertEquals(900.0, budgeted("actservcost"), 0.001);

        po.setValue("pretaxtotal", 130.0);
        pos.save();
        assertEquals(870.0, budgeted("actservcost"), 0.001);

        sql("update po set pretaxtotal = 150 where ponum = '1002'");
        MboSetRemote budgets = MXServer.getMXServer().getMboSet("BUDGET", MXServer.getMXServer().getUserInfo("E1BUYER"));
        budgets.setWhere("budgetnum = 'B2024'");
        ((Budget) budgets.getMbo(0)).updateBudget();
        budgets.save();
        assertEquals(850.0, budgeted("actservcost"), 0.001);
    }

    /**
     * Two rules of one record each move their own amount when the record changes (each by the flag
     * of its own rule) and each take it back when it is deleted.
     */
    @Test
    public void eachRuleOfARecordTakesItsOwnFlag() throws Exception
    {
        sql("insert into budgetrule (budgetrulenum, orgid, objectname, attributename, operation, type, budgetruleid)"
            + " values ('POTOOL', 'E1BORG', 'PO', 'PRETAXTOTAL', '+', 'ACTTOOLCOST', budgetruleseq.nextval)");
        sql("insert into budgetruleassoc (budgetrulenum, orgid, budgetanalysisaxisnum, attributename, budgetruleassocid)"
            + " values ('POTOOL', 'E1BORG', 'VENDOR', 'VENDOR', budgetruleassocseq.nextval)");
        sql("insert into budgetruletransdate (budgetrulenum, orgid, attributename, sequence, budgetruletransdateid)"
            + " values ('POTOOL', 'E1BORG', 'STATUSDATE', 1, budgetruletransdateseq.nextval)");
        ((BudgetService) MXServer.getMXServer().lookup("BUDGET")).init();
        double tools = budgeted("acttoolcost"), services = budgeted("actservcost");
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = addPO(pos, "1003");
        pos.save();
        po.setValue("pretaxtotal", 130.0);
        pos.save();
        assertEquals(tools + 130, budgeted("acttoolcost"), 0.001);
        assertEquals(services - 130, budgeted("actservcost"), 0.001);
        po.delete();
        pos.save();
        assertEquals(services, budgeted("actservcost"), 0.001);
        assertEquals(tools, budgeted("acttoolcost"), 0.001);
    }

    /**
     * A budget update reads the labor transactions of its period that are not flagged yet
     * (Budget.getTransactionIDs) without a database error, which it would print.
     */
    @Test
    public void updateReadsLaborTransactionsWithoutError() throws Exception
    {
        MboSetRemote budgets = MXServer.getMXServer().getMboSet("BUDGET", MXServer.getMXServer().getUserInfo("E1BUYER"));
        budgets.setWhere("budgetnum = 'B2024'");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try
        {
            ((Budget) budgets.getMbo(0)).updateBudget();
        }
        finally
        {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("SQLException"));
    }

    /**
     * Only the supervisor approves a draft budget directly; others go through WAPPR, and an
     * approved budget does not go back to draft. A status that is none of the list is refused.
     */
    @Test
    public void approvalFollowsTheStatusRules() throws Exception
    {
        MboSetRemote budgets = MXServer.getMXServer().getMboSet("BUDGET", ui);
        BudgetRemote budget = (BudgetRemote) budgets.add();
        budget.setValue("budgetnum", "B2025");
        budget.setValue("orgid", "E1BORG");
        budget.setValue("year", "2025");
        budget.setValue("financialperiod", "FY2025");
        budget.setValue("calcstart", new GregorianCalendar(2025, 0, 1).getTime());
        budget.setValue("calcend", new GregorianCalendar(2026, 0, 1).getTime());
        budget.setValue("supervisor", "NOBODY");
        budget.getBudgetAnalysisAxes().add().setValue("budgetanalysisaxisnum", "VENDOR");
        budgets.save();
        assertEquals("notauthorized", refusal(budget, "APPR"));
        assertEquals("notvalid", refusal(budget, "APPROVED"));
        budget.changeStatus("WAPPR", new Date(), "");
        budget.changeStatus("APPR", new Date(), "");
        assertEquals("notauthorized", refusal(budget, "DRAFT"));
        assertEquals("APPR", budget.getString("status"));
    }

    /**
     * An analysis axis is added only under its budget: one made on its own (as posted to
     * /maxrest) is refused. Lines and axes read on their own (as /maxrest reads them) find their
     * budget: a line of the approved budget is not deleted.
     */
    @Test
    public void axisIsAddedOnlyUnderItsBudget() throws Exception
    {
        try
        {
            MXServer.getMXServer().getMboSet("BUDGETANALYSISAXISNUMBER", ui).add();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("addAxisNumber", e.getErrorKey());
        }
        MboSetRemote axes = MXServer.getMXServer().getMboSet("BUDGETANALYSISAXISNUMBER", ui);
        axes.setWhere("budgetnum = 'B2024'");
        assertEquals(1, axes.getMbo(0).getInt("sequence"));
        MboSetRemote lines = MXServer.getMXServer().getMboSet("BUDGETLINE", ui);
        lines.setWhere("budgetnum = 'B2024'");
        try
        {
            lines.getMbo(0).delete();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("cannotDeleteLines", e.getErrorKey());
        }
    }

    /**
     * A receipt of a PO line is dated when it is made (ACTUALDATE), which the default receipt rule
     * 1154 of BUDGETRL's Default Rules dialog posts it on: the receipt's line cost moves the line
     * of its code (here the vendor of its PO line). It takes its line's GL debit account, which the
     * rule's account axis reads.
     */
    @Test
    public void receiptPostsOnItsActualDate() throws Exception
    {
        sql("insert into budgetrule (budgetrulenum, orgid, objectname, attributename, operation, type, budgetruleid)"
            + " values ('X15REC', 'E1BORG', 'MATRECTRANS', 'LINECOST', '+', 'ACTSTOMATCOST', budgetruleseq.nextval)");
        sql("insert into budgetruleassoc (budgetrulenum, orgid, budgetanalysisaxisnum, attributename, budgetruleassocid)"
            + " values ('X15REC', 'E1BORG', 'VENDOR', 'POLINE.VENDOR', budgetruleassocseq.nextval)");
        sql("insert into budgetruletransdate (budgetrulenum, orgid, attributename, sequence, budgetruletransdateid)"
            + " values ('X15REC', 'E1BORG', 'ACTUALDATE', 1, budgetruletransdateseq.nextval)");
        sql("insert into poline (ponum, polinenum, revisionnum, siteid, orgid, linetype, vendor, orderqty, unitcost, linecost, gldebitacct, polineid)"
            + " values ('X15P1', 1, 0, 'E1BSITE', 'E1BORG', 'MATERIAL', 'ACME', 10, 5, 50, '6000-200', polineseq.nextval)");
        sql("insert into po (ponum, revisionnum, siteid, orgid, vendor, status, poid) values ('X15P1', 0, 'E1BSITE', 'E1BORG', 'ACME', 'APPR', poseq.nextval)");
        ((BudgetService) MXServer.getMXServer().lookup("BUDGET")).init();
        double before = budgeted("actstomatcost");
        MboSetRemote receipts = MXServer.getMXServer().getMboSet("MATRECTRANS", ui);
        MboRemote receipt = receipts.add();
        assertFalse(receipt.isNull("actualdate"));
        String[] values = { "ponum", "X15P1", "polinenum", "1", "positeid", "E1BSITE", "siteid", "E1BSITE", "issuetype", "RECEIPT" };
        for (int i = 0; i < values.length; i += 2)
            receipt.setValue(values[i], values[i + 1]);
        receipt.setValue("quantity", 4.0);
        receipt.setValue("actualdate", new GregorianCalendar(2024, 6, 1).getTime());
        receipts.save();
        assertEquals(before + 20.0, budgeted("actstomatcost"), 0.001);
        assertEquals("6000-200", receipt.getString("gldebitacct"));
    }

    /**
     * A labor and a tool transaction posted with their work order alone (as over /maxrest) are
     * entered when made and charged to the work order's account, on and by which the default
     * rules 1107-1110 and 1114 post them.
     */
    @Test
    public void laborAndToolTakeTheirWorkOrdersAccountAndDate() throws Exception
    {
        sql("insert into workorder (wonum, siteid, orgid, status, glaccount, workorderid) values ('E1BW1', 'E1BSITE', 'E1BORG', 'APPR', '6100-200', workorderseq.nextval)");
        for (String object : new String[] { "LABTRANS", "TOOLTRANS" })
        {
            MboSetRemote set = MXServer.getMXServer().getMboSet(object, ui);
            MboRemote trans = set.add();
            trans.setValue("siteid", "E1BSITE");
            trans.setValue("refwo", "E1BW1");
            set.save();
            Object[] row = DBManager.query("select gldebitacct, enterdate from " + object + " where refwo = 'E1BW1'").get(0);
            assertEquals(object, "6100-200", row[0]);
            assertFalse(object, row[1] == null);
        }
    }

    /**
     * An issue to a work order posted as over /maxrest (its storeroom before its work order) is
     * dated when made (ACTUALDATE, on which the default rules 1111 and 1112 post it) and charged to
     * the work order's account, not to the storeroom's inventory account it took first.
     */
    @Test
    public void issueIsChargedToItsWorkOrdersAccount() throws Exception
    {
        sql("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('E1BORG', 0, 4, '-'), ('E1BORG', 1, 3, '-')");
        sql("insert into workorder (wonum, siteid, orgid, status, glaccount, workorderid) values ('E1BW2', 'E1BSITE', 'E1BORG', 'APPR', '6100-200', workorderseq.nextval)");
        sql("insert into locations (location, siteid, orgid, type, status, locationsid) values ('E1BSTORE', 'E1BSITE', 'E1BORG', 'STOREROOM', 'OPERATING', locationsseq.nextval)");
        sql("insert into item (itemnum, itemsetid, itemtype, status, lottype, itemid) values ('E1BPIN', 'E1BSET', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        sql("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, binnum, glaccount, inventoryid)"
            + " values ('E1BPIN', 'E1BSET', 'E1BSTORE', 'E1BSITE', 'E1BORG', 'ACTIVE', 'AVERAGE', 'A1', '6000-200', inventoryseq.nextval)");
        sql("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid)"
            + " values ('E1BPIN', 'E1BSET', 'E1BSTORE', 'E1BSITE', 'E1BORG', 'A1', 4, invbalancesseq.nextval)");
        MboSetRemote issues = MXServer.getMXServer().getMboSet("MATUSETRANS", ui);
        MboRemote issue = issues.add();
        String[] values = { "siteid", "E1BSITE", "itemnum", "E1BPIN", "itemsetid", "E1BSET", "storeloc", "E1BSTORE", "issuetype", "ISSUE", "quantity", "-1", "wonum", "E1BW2" };
        for (int i = 0; i < values.length; i += 2)
            issue.setValue(values[i], values[i + 1]);
        issues.save();
        Object[] row = DBManager.query("select gldebitacct, actualdate from matusetrans where refwo = 'E1BW2'").get(0);
        assertEquals("6100-200", row[0]);
        assertFalse(row[1] == null);
    }

    /**
     * A default PO line rule of BUDGETRL's Default Rules dialog posts a line's LINECOST1 on its PO's
     * required date, else its order date: a PO line added under such a rule is saved and moves the
     * line of its code.
     */
    @Test
    public void poLinePostsItsLineCost1ByItsPOsDate() throws Exception
    {
        sql("insert into budgetrule (budgetrulenum, orgid, objectname, attributename, operation, type, relation2owner, budgetruleid)"
            + " values ('X16PO', 'E1BORG', 'POLINE', 'LINECOST1', '+', 'APPDIRMATCOST', 'PO', budgetruleseq.nextval)");
        sql("insert into budgetruleassoc (budgetrulenum, orgid, budgetanalysisaxisnum, attributename, budgetruleassocid)"
            + " values ('X16PO', 'E1BORG', 'VENDOR', 'VENDOR', budgetruleassocseq.nextval)");
        sql("insert into budgetruletransdate (budgetrulenum, orgid, attributename, sequence, budgetruletransdateid) values"
            + " ('X16PO', 'E1BORG', 'PO.REQUIREDDATE', 1, budgetruletransdateseq.nextval), ('X16PO', 'E1BORG', 'PO.ORDERDATE', 2, budgetruletransdateseq.nextval)");
        ((BudgetService) MXServer.getMXServer().lookup("BUDGET")).init();
        double before = budgeted("appdirmatcost");
        MboSetRemote pos = MXServer.getMXServer().getMboSet("PO", ui);
        MboRemote po = pos.add();
        String[] values = { "ponum", "X16P1", "orgid", "E1BORG", "siteid", "E1BSITE", "vendor", "ACME" };
        for (int i = 0; i < values.length; i += 2)
            po.setValue(values[i], values[i + 1]);
        po.setValue("requireddate", new GregorianCalendar(2024, 6, 1).getTime());
        MboRemote poLine = po.getMboSet("POLINE").add();
        poLine.setValue("linetype", "MATERIAL");
        poLine.setValue("linecost1", 40.0);
        pos.save();
        assertEquals(before + 40.0, budgeted("appdirmatcost"), 0.001);
    }

    /**
     * A budget update that finds a transaction brought to zero takes its amount off the line (and
     * off the line's totals).
     */
    @Test
    public void updateTakesAnAmountBroughtToZeroOff() throws Exception
    {
        sql("insert into companies (company, name, orgid, companiesid) values ('CLAMP', 'Clamps', 'E1BORG', companiesseq.nextval)");
        sql("insert into poline (ponum, polinenum, revisionnum, siteid, orgid, linetype, vendor, enterdate, linecost, polineid)"
            + " values ('1010', 1, 0, 'E1BSITE', 'E1BORG', 'SERVICE', 'CLAMP', timestamp '2024-08-01 00:00:00', 70, polineseq.nextval)");
        MboSetRemote budgets = MXServer.getMXServer().getMboSet("BUDGET", MXServer.getMXServer().getUserInfo("E1BUYER"));
        budgets.setWhere("budgetnum = 'B2024'");
        MboSetRemote vendors = MXServer.getMXServer().getMboSet("COMPANIES", ui);
        vendors.setWhere("company = 'CLAMP'");
        ((BudgetRemote) budgets.getMbo(0)).getLines().createLineFromMbo(vendors.getMbo(0), "COMPANY", "NAME");
        budgets.save();
        ((Budget) budgets.getMbo(0)).updateBudget();
        budgets.save();
        sql("update poline set linecost = 0 where ponum = '1010'");
        ((Budget) budgets.getMbo(0)).updateBudget();
        budgets.save();
        Object[] line = DBManager.query("select actdirmatcost, acttotmatcost from budgetline where budgetnum = 'B2024' and budgetcode = 'CLAMP'").get(0);
        assertEquals("0.0 0.0", ((Number) line[0]).doubleValue() + " " + ((Number) line[1]).doubleValue());
    }

    private static String refusal(BudgetRemote budget, String status) throws Exception
    {
        try
        {
            budget.changeStatus(status, new Date(), "");
            return null;
        }
        catch (MXException e)
        {
            return e.getErrorKey();
        }
    }

    /**
     * A line made from a record of the budget's axis (BudgetLineSet.createLineFromMbo: a vendor
     * that came after the lines were generated) takes its transactions when the budget is updated,
     * also where a rule watches issues (MATUSETRANS, whose row stamps an update compares): an issue
     * of stock the vendor consigned (INVENTORY.CONSVENDOR, as the shipped rule reads it); an issue
     * of the organization's own stock is no vendor's.
     */
    @Test
    public void lineMadeFromAVendorTakesItsTransactions() throws Exception
    {
        sql("insert into companies (company, name, orgid, companiesid) values ('BOLT', 'Bolt and nut', 'E1BORG', companiesseq.nextval)");
        sql("insert into budgetrule (budgetrulenum, orgid, objectname, attributename, operation, type, budgetruleid)"
            + " values ('ISSUES', 'E1BORG', 'MATUSETRANS', 'LINECOST', '+', 'ACTSTOMATCOST', budgetruleseq.nextval)");
        sql("insert into budgetruleassoc (budgetrulenum, orgid, budgetanalysisaxisnum, attributename, budgetruleassocid)"
            + " values ('ISSUES', 'E1BORG', 'VENDOR', 'INVENTORY.CONSVENDOR', budgetruleassocseq.nextval)");
        sql("insert into budgetruletransdate (budgetrulenum, orgid, attributename, sequence, budgetruletransdateid)"
            + " values ('ISSUES', 'E1BORG', 'TRANSDATE', 1, budgetruletransdateseq.nextval)");
        sql("insert into poline (ponum, polinenum, revisionnum, siteid, orgid, linetype, vendor, enterdate, linecost, polineid)"
            + " values ('1009', 1, 0, 'E1BSITE', 'E1BORG', 'SERVICE', 'BOLT', timestamp '2024-08-01 00:00:00', 70, polineseq.nextval)");
        sql("insert into inventory (itemnum, itemsetid, location, siteid, orgid, consignment, consvendor, inventoryid)"
            + " values ('E1BNUT', 'E1BSET', 'E1BSTORE', 'E1BSITE', 'E1BORG', 1, 'BOLT', inventoryseq.nextval)");
        sql("insert into matusetrans (itemnum, itemsetid, storeloc, siteid, orgid, issuetype, quantity, linecost, transdate, matusetransid)"
            + " select itemnum, 'E1BSET', 'E1BSTORE', 'E1BSITE', 'E1BORG', 'ISSUE', -1, 12, timestamp '2024-08-02 00:00:00', matusetransseq.nextval"
            + " from (values ('E1BNUT'), ('E1BBOLT')) t(itemnum)");
        MboSetRemote budgets = MXServer.getMXServer().getMboSet("BUDGET", MXServer.getMXServer().getUserInfo("E1BUYER"));
        budgets.setWhere("budgetnum = 'B2024'");
        MboSetRemote vendors = MXServer.getMXServer().getMboSet("COMPANIES", ui);
        vendors.setWhere("company = 'BOLT'");
        ((BudgetRemote) budgets.getMbo(0)).getLines().createLineFromMbo(vendors.getMbo(0), "COMPANY", "NAME");
        budgets.save();
        ((Budget) budgets.getMbo(0)).updateBudget();
        budgets.save();
        Object[] line = DBManager.query("select description, actdirmatcost, actstomatcost from budgetline where budgetnum = 'B2024' and budgetcode = 'BOLT'").get(0);
        assertEquals("Bolt and nut 70.0 12.0", line[0] + " " + ((Number) line[1]).doubleValue() + " " + ((Number) line[2]).doubleValue());
    }
}
