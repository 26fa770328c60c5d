package psdi.app.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.app.workorder.virtual.WOChangeStatusSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * A work order saved through the WORKORDER service gets its calculated priority and its
 * respond-by date from the site's priority matrix, and the location of its asset (a location, its
 * asset); an asset or location that is not one of the site is refused.
 */
public class WOServiceTest
{
    private static MXServer mx;
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('WOORG', 'Work organization')");
        s.execute("insert into site (siteid, orgid, description) values ('WOSITE', 'WOORG', 'Work site')");
        s.execute("insert into prioritymatrix (siteid, wopriority, assetlocpriority, calcpriority, responsetime, prioritymatrixid)"
                + " values ('WOSITE', 1, 2, 9, 90, prioritymatrixseq.nextval)");
        s.execute("insert into craftrate (craft, orgid, standardrate, craftrateid) values ('MECH', 'WOORG', 30, craftrateseq.nextval)");
        s.execute("insert into locations (location, siteid, orgid, locationsid) values ('WOBAY', 'WOSITE', 'WOORG', locationsseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, location, assetid) values ('WOPUMP', 'WOSITE', 'WOORG', 'WOBAY', assetseq.nextval)");
        // a storeroom with a tool and a material to plan
        s.execute("update organization set itemsetid = 'WOSET' where orgid = 'WOORG'");
        s.execute("insert into locations (location, siteid, orgid, type, status, locationsid) values ('WOSTORE', 'WOSITE', 'WOORG', 'STOREROOM', 'OPERATING', locationsseq.nextval)");
        s.execute("insert into item (itemnum, itemsetid, description, itemtype, status, lottype, itemid) values ('WOWRENCH', 'WOSET', 'Wrench', 'TOOL', 'ACTIVE', 'NOLOT', itemseq.nextval),"
                + " ('WOBOLT', 'WOSET', 'Bolt', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid)"
                + " values ('WOWRENCH', 'WOSET', 'WOSTORE', 'WOSITE', 'WOORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval),"
                + " ('WOBOLT', 'WOSET', 'WOSTORE', 'WOSITE', 'WOORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval),"
                + " ('GASKET', 'WOSET', 'CENTRAL', 'WOSITE', 'WOORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)");
        s.execute("insert into invcost (itemnum, itemsetid, location, siteid, orgid, avgcost, invcostid) values ('WOBOLT', 'WOSET', 'WOSTORE', 'WOSITE', 'WOORG', 5, invcostseq.nextval),"
                + " ('GASKET', 'WOSET', 'CENTRAL', 'WOSITE', 'WOORG', 2, invcostseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void savedWorkOrderTakesPriorityAndRespondByFromMatrix() throws Exception
    {
        Calendar reported = Calendar.getInstance();
        reported.set(Calendar.MILLISECOND, 0);
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "WO9001");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("orgid", "WOORG");
        wo.setValue("description", "Replace seal");
        wo.setValue("wopriority", 1);
        wo.setValue("assetlocpriority", 2);
        wo.setValue("reportdate", reported.getTime());
        try
        {
            wo.setValue("assetnum", "NOPUMP");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("InvalidAsset", e.getErrorKey());
        }
        wo.setValue("assetnum", "WOPUMP");
        try
        {
            wo.setValue("location", "NOBAY");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("InvalidLocation", e.getErrorKey());
        }
        // a location brings its asset
        MboRemote other = wos.add();
        other.setValue("wonum", "WO9006");
        other.setValue("siteid", "WOSITE");
        other.setValue("orgid", "WOORG");
        other.setValue("location", "WOBAY");
        assertEquals("WOPUMP", other.getString("assetnum"));
        wos.save();

        List<Object[]> row = DBManager.query("select calcpriority, respondby, assetnum, location from workorder where wonum = 'WO9001'");
        assertEquals(9, ((Number) row.get(0)[0]).intValue());
        reported.add(Calendar.MINUTE, 90);
        assertEquals(reported.getTimeInMillis(), ((Date) row.get(0)[1]).getTime());
        assertEquals("WOPUMP", row.get(0)[2]);
        assertEquals("WOBAY", row.get(0)[3]);
    }

    /**
     * The change status dialog (WOCHANGESTATUS) approves a work order; a change the status rules
     * refuse (from CLOSE) is an error for the work order the dialog was opened on, and for one
     * chosen in a list is kept as a failed record and a warning of the list.
     */
    @Test
    public void statusDialogApprovesAndKeepsFailures() throws Exception
    {
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "WO9002");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("orgid", "WOORG");
        wos.save();

        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9002'");
        WOChangeStatusSetRemote dialog = (WOChangeStatusSetRemote) wos.getMbo(0).getMboSet("WOCHANGESTATUS");
        dialog.setup().setValue("status", "APPR");
        dialog.execute();
        assertEquals("APPR", DBManager.query("select status from workorder where wonum = 'WO9002'").get(0)[0]);

        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("update workorder set status = 'CLOSE' where wonum = 'WO9002'");
        c.commit();
        c.close();
        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9002'");
        dialog = (WOChangeStatusSetRemote) wos.getMbo(0).getMboSet("WOCHANGESTATUS");
        dialog.setup().setValue("status", "INPRG");
        try
        {
            dialog.execute();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("CannotChangeStatus", e.getErrorKey());
        }
        wos.getMbo(0).select();
        dialog.execute();
        assertEquals(1, dialog.getFailedWOChangeStatusRecord().size());
        assertTrue(wos.hasWarnings());
        assertEquals("CLOSE", DBManager.query("select status from workorder where wonum = 'WO9002'").get(0)[0]);
    }
    /**
     * Planned labor is made on the work order's plans (SHOWPLANLABOR, its WPLABOR lines): each
     * line adds quantity times hours to the work order's estimated labor hours and makes
     * assignments waiting to be assigned; a line without its
     * work order (or a planned tool naming none that exists) is refused.
     */
    @Test
    public void plannedLaborAddsToEstimatedHours() throws Exception
    {
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "WO9003");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("orgid", "WOORG");
        wos.save();

        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9003'");
        MboSetRemote plan = wos.getMbo(0).getMboSet("SHOWPLANLABOR");
        MboRemote line = plan.add();
        line.setValue("quantity", 2);
        line.setValue("laborhrs", 4.5);
        line = plan.add();
        line.setValue("quantity", 1);
        line.setValue("laborhrs", 3);
        wos.save();
        assertEquals(12.0, ((Number) DBManager.query("select estlabhrs from workorder where wonum = 'WO9003'").get(0)[0]).doubleValue(), 0);
        assertEquals(2, DBManager.query("select wplaborid from wplabor where wonum = 'WO9003'").size());
        assertEquals("WAITASGN", DBManager.query("select distinct status from assignment where wonum = 'WO9003'").get(0)[0]);

        // a line made on its own (over the REST API) adds to its work order's hours too
        MboSetRemote lines = mx.getMboSet("WPLABOR", ui);
        line = lines.add();
        line.setValue("wonum", "WO9003");
        line.setValue("siteid", "WOSITE");
        line.setValue("laborhrs", 2);
        line.setValue("quantity", 1);
        lines.save();
        assertEquals(14.0, ((Number) DBManager.query("select estlabhrs from workorder where wonum = 'WO9003'").get(0)[0]).doubleValue(), 0);

        // one with no work order is refused
        line = lines.add();
        line.setValue("siteid", "WOSITE");
        line.setValue("quantity", 1);
        try
        {
            line.setValue("laborhrs", 2);
            fail();
        }
        catch (MXException e)
        {
            assertEquals("needwotomodify", e.getErrorKey());
        }
        // so is a planned tool naming a work order that does not exist
        lines = mx.getMboSet("WPTOOL", ui);
        line = lines.add();
        line.setValue("wonum", "WO9999");
        line.setValue("siteid", "WOSITE");
        try
        {
            lines.save();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("needwotomodify", e.getErrorKey());
        }
    }

    /**
     * A tool planned on an approved work order (the work order's plans, SHOWPLANTOOL) is reserved
     * in its storeroom when saved: the line takes the reservation's request number.
     */
    @Test
    public void toolPlannedOnApprovedWorkOrderIsReserved() throws Exception
    {
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "WO9005");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("orgid", "WOORG");
        wos.save();
        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9005'");
        ((StatefulMboRemote) wos.getMbo(0)).changeStatus("APPR", mx.getDate(), null);
        wos.save();

        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9005'");
        MboRemote tool = wos.getMbo(0).getMboSet("SHOWPLANTOOL").add();
        tool.setValue("itemnum", "WOWRENCH");
        tool.setValue("location", "WOSTORE");
        tool.setValue("itemqty", 1);
        wos.save();
        Object requestnum = DBManager.query("select requestnum from wptool where wonum = 'WO9005'").get(0)[0];
        List<Object[]> reserved = DBManager.query("select itemnum, reservedqty from invreserve where wonum = 'WO9005' and requestnum = ?", requestnum);
        assertEquals(1, reserved.size());
        assertEquals("WOWRENCH", reserved.get(0)[0]);
        assertEquals(1.0, ((Number) reserved.get(0)[1]).doubleValue(), 0);
    }

    /**
     * A material planned on an approved work order (SHOWPLANMATERIAL) is reserved when saved, and
     * the line is stored with the reservation's request number, which its save sets after the
     * object's own save, so a later change of the line finds its reservation, also when the line is
     * read on its own (as /maxrest/rest/mbo/wpmaterial/ID does) and reaches its work order through
     * its WONUM and SITEID: the reservation is made again with the new quantity.
     */
    @Test
    public void materialPlannedOnApprovedWorkOrderKeepsItsRequestNumber() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into workorder (wonum, siteid, orgid, status, workorderid) values ('WO9007', 'WOSITE', 'WOORG', 'APPR', workorderseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9007'");
        MboRemote material = wos.getMbo(0).getMboSet("SHOWPLANMATERIAL").add();
        material.setValue("itemnum", "WOBOLT");
        material.setValue("location", "WOSTORE");
        material.setValue("itemqty", 3);
        wos.save();
        Object requestnum = DBManager.query("select requestnum from wpmaterial where wonum = 'WO9007'").get(0)[0];
        assertTrue(requestnum != null);
        assertEquals(requestnum, DBManager.query("select requestnum from invreserve where wonum = 'WO9007' and itemnum = 'WOBOLT'").get(0)[0]);
        MboSetRemote lines = mx.getMboSet("WPMATERIAL", ui);
        lines.setWhere("wonum = 'WO9007'");
        lines.getMbo(0).setValue("itemqty", 7);
        lines.save();
        List<Object[]> reserved = DBManager.query("select r.reservedqty from invreserve r join wpmaterial m on m.wonum = r.wonum and m.requestnum = r.requestnum where r.wonum = 'WO9007'");
        assertEquals(1, reserved.size());
        assertEquals(7.0, ((Number) reserved.get(0)[0]).doubleValue(), 0);
    }

    /**
     * The planned materials of a work order and its tasks (SHOWPLANMATERIAL, ShowPlanMaterialSet)
     * are shown together; a material of the work order given a task's id moves to that task, whose
     * estimated material cost takes its line cost. An id that is no task is refused
     * (workorder#NotValidTaskID).
     */
    @Test
    public void plannedMaterialMovesToATask() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (wonum, siteid, orgid, status, taskid, workorderid) values ('WO9040', 'WOSITE', 'WOORG', 'WAPPR', 0, workorderseq.nextval)");
        s.execute("insert into workorder (wonum, siteid, orgid, status, parent, istask, taskid, workorderid)"
                + " values ('WO9041', 'WOSITE', 'WOORG', 'WAPPR', 'WO9040', 1, 10, workorderseq.nextval)");
        s.execute("insert into wpmaterial (wonum, siteid, orgid, itemnum, itemsetid, location, itemqty, unitcost, linecost, wpitemid)"
                + " values ('WO9041', 'WOSITE', 'WOORG', 'WOBOLT', 'WOSET', 'WOSTORE', 1, 5, 5, wpmaterialseq.nextval),"
                + " ('WO9040', 'WOSITE', 'WOORG', 'WOBOLT', 'WOSET', 'WOSTORE', 2, 5, 10, wpmaterialseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9040'");
        MboSetRemote plan = wos.getMbo(0).getMboSet("SHOWPLANMATERIAL");
        assertEquals(2, plan.count());
        MboRemote material = plan.getMbo(0).getString("wonum").equals("WO9040") ? plan.getMbo(0) : plan.getMbo(1);
        try
        {
            material.setValue("taskid", "99");
            fail("a task id of no task was taken");
        }
        catch (MXException e)
        {
            assertEquals("NotValidTaskID", e.getErrorKey());
        }
        material.setValue("taskid", "10");
        wos.save();
        assertEquals("WO9041 WO9041 ", String.join(" ", DBManager.query("select wonum from wpmaterial where wonum like 'WO904%'")
                .stream().map(r -> (String) r[0]).toArray(String[]::new)) + " ");
        assertEquals(10.0, ((Number) DBManager.query("select estmatcost from workorder where wonum = 'WO9041'").get(0)[0]).doubleValue(), 0);
    }

    /**
     * Labor and tool transactions of a work order are costed (the labor's rate at its craft, else
     * the craft's standard rate; the tool's rate in the organization) and charge hours and cost to
     * the work order's actuals, which a deleted transaction takes off; a work order with actuals is
     * not deleted.
     */
    @Test
    public void transactionsChargeTheWorkOrdersActuals() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (wonum, siteid, orgid, status, workorderid) values ('WO9008', 'WOSITE', 'WOORG', 'APPR', workorderseq.nextval)");
        s.execute("insert into labor (laborcode, orgid, status, laborid) values ('WOANN', 'WOORG', 'ACTIVE', laborseq.nextval), ('WOBOB', 'WOORG', 'ACTIVE', laborseq.nextval)");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, rate, defaultcraft, laborcraftrateid) values"
                + " ('WOANN', 'WOORG', 'MECH', 40, 1, laborcraftrateseq.nextval), ('WOBOB', 'WOORG', 'MECH', null, 1, laborcraftrateseq.nextval)");
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, toolrate, itemorginfoid) values ('WOWRENCH', 'WOSET', 'WOORG', 'ACTIVE', 12.5, itemorginfoseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9008'");
        MboRemote wo = wos.getMbo(0);
        MboRemote labor = wo.getMboSet("LABTRANS").add();
        labor.setValue("laborcode", "WOANN");
        labor.setValue("regularhrs", 2);
        MboRemote tool = wo.getMboSet("TOOLTRANS").add();
        tool.setValue("itemnum", "WOWRENCH");
        tool.setValue("itemsetid", "WOSET");
        tool.setValue("toolhrs", 2);
        wos.save();
        assertEquals(80.0, wo.getDouble("actlabcost"), 0);
        MboSetRemote trans = mx.getMboSet("LABTRANS", ui);
        trans.setWhere("laborcode = 'WOBOB'");
        labor = trans.add();
        labor.setValue("laborcode", "WOBOB");
        labor.setValue("refwo", "WO9008");
        labor.setValue("siteid", "WOSITE");
        labor.setValue("regularhrs", 1.5);
        trans.save();
        Object[] row = DBManager.query("select actlabhrs, actlabcost, acttoolcost from workorder where wonum = 'WO9008'").get(0);
        assertEquals("3.5 125.0 25.0", ((Number) row[0]).doubleValue() + " " + ((Number) row[1]).doubleValue() + " " + ((Number) row[2]).doubleValue());
        trans.getMbo(0).delete();
        trans.save();
        assertEquals(80.0, ((Number) DBManager.query("select actlabcost from workorder where wonum = 'WO9008'").get(0)[0]).doubleValue(), 0);
        try
        {
            wos.getMbo(0).delete();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("CannotDeleteWO", e.getErrorKey());
        }
        try
        {
            ((WORemote) wos.getMbo(0)).removeWorkPlan();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("CannotRemoveWorkPlan", e.getErrorKey());
        }
    }

    /**
     * An issue to a work order is one of the work order (REFWO, TOSITEID): the work order's hard
     * reservation of the item is available to it, its quantity moves from reserved to actual on
     * that reservation, its cost (the storeroom's, entered before the quantity, as /maxrest posts
     * it) goes to the work order's material actuals (the planned line's, its item's cost in the
     * storeroom times its quantity, to its estimate), and the planned line it was issued for is not
     * deleted; issues saved together (a usage's parts) each move their quantity, and the
     * reservation used up goes.
     */
    @Test
    public void issueToWorkOrderUsesItsReservation() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (wonum, siteid, orgid, status, workorderid) values ('WO9009', 'WOSITE', 'WOORG', 'APPR', workorderseq.nextval)");
        s.execute("insert into item (itemnum, itemsetid, itemtype, status, lottype, itemid) values ('WONUT', 'WOSET', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, binnum, inventoryid)"
                + " values ('WONUT', 'WOSET', 'WOSTORE', 'WOSITE', 'WOORG', 'ACTIVE', 'AVERAGE', 'A1', inventoryseq.nextval)");
        s.execute("insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid) values ('WONUT', 'WOSET', 'WOSTORE', 'WOSITE', 'WOORG', 'A1', 4, invbalancesseq.nextval)");
        s.execute("insert into invcost (itemnum, itemsetid, location, siteid, orgid, avgcost, invcostid) values ('WONUT', 'WOSET', 'WOSTORE', 'WOSITE', 'WOORG', 2, invcostseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9009'");
        MboRemote material = wos.getMbo(0).getMboSet("SHOWPLANMATERIAL").add();
        material.setValue("itemnum", "WONUT");
        material.setValue("location", "WOSTORE");
        material.setValue("itemqty", 4);
        wos.save();
        issue(mx.getMboSet("MATUSETRANS", ui), -1).getThisMboSet().save();
        Object[] row = DBManager.query("select reservedqty, actualqty, restype from invreserve where wonum = 'WO9009'").get(0);
        assertEquals("3.0 1.0 APHARD", ((Number) row[0]).doubleValue() + " " + ((Number) row[1]).doubleValue() + " " + row[2]);
        assertEquals(8.0, ((Number) DBManager.query("select estmatcost from workorder where wonum = 'WO9009'").get(0)[0]).doubleValue(), 0);
        assertEquals("WO9009", DBManager.query("select refwo from matusetrans where wonum = 'WO9009'").get(0)[0]);
        assertEquals(2.0, ((Number) DBManager.query("select actmatcost from workorder where wonum = 'WO9009'").get(0)[0]).doubleValue(), 0);
        try
        {
            wos.getMbo(0).getMboSet("WPMATERIAL").getMbo(0).delete();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("deletewpmaterial", e.getErrorKey());
        }
        MboSetRemote parts = mx.getMboSet("MATUSETRANS", ui);
        issue(parts, -2);
        issue(parts, -1);
        parts.save();
        assertEquals(0, DBManager.query("select requestnum from invreserve where wonum = 'WO9009'").size());
        assertEquals(8.0, ((Number) DBManager.query("select actmatcost from workorder where wonum = 'WO9009'").get(0)[0]).doubleValue(), 0);
    }

    private MboRemote issue(MboSetRemote issues, double quantity) throws Exception
    {
        MboRemote issue = issues.add();
        issue.setValue("siteid", "WOSITE");
        issue.setValue("itemnum", "WONUT");
        issue.setValue("itemsetid", "WOSET");
        issue.setValue("storeloc", "WOSTORE");
        issue.setValue("issuetype", "ISSUE");
        issue.setValue("quantity", quantity);
        issue.setValue("wonum", "WO9009");
        return issue;
    }

    /**
     * An issue's work order is one of the site, kept in REFWO; an issue entered for a task shows
     * the task's parent and task number when read.
     */
    @Test
    public void issueNamesAWorkOrderOfTheSite() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (wonum, siteid, orgid, status, workorderid) values ('WO9050', 'WOSITE', 'WOORG', 'APPR', workorderseq.nextval)");
        s.execute("insert into workorder (wonum, siteid, orgid, status, parent, istask, taskid, workorderid)"
                + " values ('WO9051', 'WOSITE', 'WOORG', 'APPR', 'WO9050', 1, 20, workorderseq.nextval)");
        s.execute("insert into matusetrans (itemnum, itemsetid, siteid, refwo, enteredastask, issuetype, quantity, matusetransid)"
                + " values ('WOBOLT', 'WOSET', 'WOSITE', 'WO9051', 1, 'RETURN', 1, matusetransseq.nextval)");
        c.commit();
        c.close();
        MboRemote issue = mx.getMboSet("MATUSETRANS", ui).add();
        issue.setValue("siteid", "WOSITE");
        try
        {
            issue.setValue("wonum", "WO9999");
            fail("a work order of no site was taken");
        }
        catch (MXException e)
        {
            assertEquals("InvalidWorkOrder", e.getErrorKey());
        }
        issue.setValue("wonum", "WO9050");
        assertEquals("WO9050", issue.getString("refwo"));
        MboSetRemote read = mx.getMboSet("MATUSETRANS", ui);
        read.setWhere("refwo = 'WO9051'");
        assertEquals("WO9050 20", read.getMbo(0).getString("wonum") + " " + read.getMbo(0).getString("taskid"));
    }

    /**
     * An asset given to a work order's row of assets and locations is one of the site and brings
     * its location; a caller that cannot be asked has the row's other location replaced.
     */
    @Test
    public void multiAssetRowTakesItsAssetsLocation() throws Exception
    {
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "WO9023");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("orgid", "WOORG");
        MboSetRemote rows = wo.getMboSet("MULTIASSETLOCCI");
        MboRemote row = rows.add();
        row.setValue("siteid", "WOSITE");
        try
        {
            row.setValue("assetnum", "NOPUMP");
            fail("an asset of no site was taken");
        }
        catch (MXException e)
        {
            assertEquals("InvalidAsset", e.getErrorKey());
        }
        row.setValue("assetnum", "WOPUMP");
        MboRemote other = rows.add();
        other.setValue("siteid", "WOSITE");
        other.setValue("location", "WOSTORE");
        other.setValue("assetnum", "WOPUMP");
        assertEquals("WOBAY WOBAY", row.getString("location") + " " + other.getString("location"));
    }

    /**
     * The actuals of a work order (SHOWACTUALLABOR, SHOWACTUALTOOL) list the transactions of the
     * work order and of its tasks.
     */
    @Test
    public void actualsListTheWorkOrdersAndItsTasksTransactions() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (wonum, siteid, orgid, status, istask, parent, taskid, workorderid) values"
                + " ('WO9010', 'WOSITE', 'WOORG', 'APPR', 0, null, null, workorderseq.nextval), ('WO9011', 'WOSITE', 'WOORG', 'APPR', 1, 'WO9010', 10, workorderseq.nextval)");
        s.execute("insert into labtrans (laborcode, refwo, siteid, orgid, regularhrs, transtype, labtransid) values"
                + " ('WOANN', 'WO9010', 'WOSITE', 'WOORG', 2, 'WORK', labtransseq.nextval), ('WOANN', 'WO9011', 'WOSITE', 'WOORG', 1, 'WORK', labtransseq.nextval)");
        s.execute("insert into tooltrans (itemnum, itemsetid, refwo, siteid, orgid, toolhrs, tooltransid) values ('WOWRENCH', 'WOSET', 'WO9011', 'WOSITE', 'WOORG', 1, tooltransseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9010'");
        MboSetRemote labor = wos.getMbo(0).getMboSet("SHOWACTUALLABOR");
        assertEquals(2, labor.count());
        assertEquals("WO9011", labor.getMbo(1).getString("refwo"));
        assertEquals(1, wos.getMbo(0).getMboSet("SHOWACTUALTOOL").count());
        assertEquals(0, wos.getMbo(0).getMboSet("SHOWACTUALMATERIAL").count());
    }

    /**
     * A work order's reservations (of its planned materials and tools) stay while it is completed
     * and go when it is closed; where MAXVARS WOSTATUSCLEARRESV is COMPLETE (here the organization's row, which a row
     * added for it replaces) they go already when it is completed.
     */
    @Test
    public void closedWorkOrderLetsItsReservationsGo() throws Exception
    {
        for (String wonum : new String[] { "WO9012", "WO9013" })
        {
            MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
            MboRemote wo = wos.add();
            wo.setValue("wonum", wonum);
            wo.setValue("siteid", "WOSITE");
            MboRemote line = wo.getMboSet("WPMATERIAL").add();
            line.setValue("itemnum", "WOBOLT");
            line.setValue("location", "WOSTORE");
            line.setValue("itemqty", 2);
            line = wo.getMboSet("WPTOOL").add();
            line.setValue("itemnum", "WOWRENCH");
            line.setValue("location", "WOSTORE");
            line.setValue("itemqty", 1);
            ((StatefulMboRemote) wo).changeStatus("APPR", mx.getDate(), null);
            wos.save();
            ((StatefulMboRemote) wo).changeStatus("INPRG", mx.getDate(), null);
            ((StatefulMboRemote) wo).changeStatus("COMP", mx.getDate(), null);
            wos.save();
            assertEquals(wonum.equals("WO9012") ? 2 : 0, DBManager.query("select requestnum from invreserve where wonum = ?", wonum).size());
            ((StatefulMboRemote) wo).changeStatus("CLOSE", mx.getDate(), null);
            wos.save();
            assertEquals(0, DBManager.query("select requestnum from invreserve where wonum = ?", wonum).size());
            if (wonum.equals("WO9012"))
            {
                // the organization's row, as a new organization gets it, gives way to the one posted
                Connection c = DBManager.server().newConnection();
                c.createStatement().execute("insert into maxvars (varname, varvalue, orgid, vartype, maxvarsid) values ('WOSTATUSCLEARRESV', 'CLOSE', 'WOORG', 'ORG', maxvarsseq.nextval)");
                c.commit();
                c.close();
                MboSetRemote vars = mx.getMboSet("MAXVARS", ui);
                MboRemote var = vars.add();
                var.setValue("varname", "WOSTATUSCLEARRESV");
                var.setValue("varvalue", "COMPLETE");
                var.setValue("orgid", "WOORG");
                vars.save();
                assertEquals(1, DBManager.query("select varvalue from maxvars where varname = 'WOSTATUSCLEARRESV' and orgid = 'WOORG'").size());
            }
        }
    }

    /**
     * A job plan chosen on a work order (FldWOJobPlan) copies its tasks, labor and materials into
     * the work plan with its duration, labor hours and downtime flag; a job plan of no such number,
     * or a draft one, is refused in the work order's words; a job plan made back from the work order with no number
     * (Create Job Plan) takes the next JPNUM autokey; removing the work plan takes its lines, tasks
     * and hours away.
     */
    @Test
    public void jobPlanIsAppliedToWorkOrder() throws Exception
    {
        MboSetRemote plans = mx.getMboSet("JOBPLAN", ui);
        MboRemote jp = plans.add();
        jp.setValue("jpnum", "WOJP1");
        jp.setValue("orgid", "WOORG");
        jp.setValue("jpduration", 6);
        jp.setValue("reqasstdwntime", true);
        MboRemote task = jp.getMboSet("JOBTASK").add();
        task.setValue("jptask", 10);
        task.setValue("description", "Drain the boiler");
        MboRemote labor = jp.getMboSet("JOBLABOR").add();
        labor.setValue("craft", "MECH");
        labor.setValue("quantity", 2);
        labor.setValue("laborhrs", 3);
        labor.setValue("jptask", 10);
        MboRemote material = jp.getMboSet("JOBMATERIAL").add();
        material.setValue("itemnum", "GASKET");
        material.setValue("itemqty", 4);
        material.setValue("location", "CENTRAL");
        material.setValue("storelocsite", "WOSITE");
        jp.setValue("status", "ACTIVE");
        MboRemote draft = plans.add();
        draft.setValue("jpnum", "WOJP2");
        draft.setValue("orgid", "WOORG");
        plans.save();

        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "WO9004");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("orgid", "WOORG");
        for (String num : new String[] { "NOSUCH", "WOJP2" })
            try
            {
                wo.setValue("jpnum", num);
                fail(num);
            }
            catch (MXException e)
            {
                assertEquals("notvalidciforwo", e.getErrorKey());
            }
        wo.setValue("jpnum", "WOJP1");
        wos.save();

        Object[] row = DBManager.query("select estdur, reqasstdwntime, estlabhrs from workorder where wonum = 'WO9004'").get(0);
        assertEquals(6.0, ((Number) row[0]).doubleValue(), 0);
        assertEquals(1, ((Number) row[1]).intValue());
        assertEquals(6.0, ((Number) row[2]).doubleValue(), 0);
        List<Object[]> tasks = DBManager.query("select taskid, description, wonum from workorder where parent = 'WO9004' and istask = 1");
        assertEquals(1, tasks.size());
        assertEquals("Drain the boiler", tasks.get(0)[1]);
        assertEquals(1, DBManager.query("select ancestor from woancestor where ancestor = 'WO9004' and wonum = ?", tasks.get(0)[2]).size());
        List<Object[]> lines = DBManager.query("select craft, quantity, laborhrs, taskid from wplabor where wonum = 'WO9004'");
        assertEquals(1, lines.size());
        assertEquals("MECH", lines.get(0)[0]);
        assertEquals(10, ((Number) lines.get(0)[3]).intValue());
        row = DBManager.query("select itemqty, linetype, location, linecost from wpmaterial where wonum = 'WO9004'").get(0);
        assertEquals(4.0, ((Number) row[0]).doubleValue(), 0);
        assertEquals(8.0, ((Number) row[3]).doubleValue(), 0);
        assertEquals("ITEM", row[1]);
        assertEquals("CENTRAL", row[2]);

        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9004'");
        MboRemote made = ((WOService) mx.lookup("WORKORDER")).createJPFromWO(wos.getMbo(0), null, "From WO9004", null);
        made.getThisMboSet().save();
        String jpnum = made.getString("jpnum");
        assertTrue(jpnum.length() > 0);
        assertEquals(1, DBManager.query("select craft from joblabor where jpnum = ?", jpnum).size());

        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'WO9004'");
        assertTrue(((WORemote) wos.getMbo(0)).removeWorkPlan());
        wos.save();
        row = DBManager.query("select estlabhrs, haschildren, jpnum from workorder where wonum = 'WO9004'").get(0);
        assertEquals(0.0, ((Number) row[0]).doubleValue(), 0);
        assertEquals(0, ((Number) row[1]).intValue());
        assertEquals(null, row[2]);
        assertEquals(0, DBManager.query("select wonum from workorder where parent = 'WO9004'").size());
    }

    /**
     * A job plan chosen in place of another (WO.copyJobPlanToWorkPlan) leaves the new plan's
     * tasks and labor hours only.
     */
    @Test
    public void replacedJobPlanLeavesItsTasksAndHoursOnly() throws Exception
    {
        MboSetRemote plans = mx.getMboSet("JOBPLAN", ui);
        for (String jpnum : new String[] { "WOJP4", "WOJP5" })
        {
            MboRemote jp = plans.add();
            jp.setValue("jpnum", jpnum);
            jp.setValue("orgid", "WOORG");
            jp.getMboSet("JOBTASK").add().setValue("jptask", 10);
            MboRemote labor = jp.getMboSet("JOBLABOR").add();
            labor.setValue("craft", "MECH");
            labor.setValue("quantity", 1);
            labor.setValue("laborhrs", 5);
            labor.setValue("jptask", 10);
            jp.setValue("status", "ACTIVE");
        }
        plans.save();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into workorder (wonum, siteid, orgid, status, workorderid) values ('WOJPR1', 'WOSITE', 'WOORG', 'WAPPR', workorderseq.nextval)");
            c.commit();
        }
        for (String jpnum : new String[] { "WOJP4", "WOJP5" })
        {
            MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
            wos.setWhere("wonum = 'WOJPR1'");
            wos.getMbo(0).setValue("jpnum", jpnum);
            wos.save();
        }
        assertEquals(5.0, ((Number) DBManager.query("select estlabhrs from workorder where wonum = 'WOJPR1'").get(0)[0]).doubleValue(), 0);
        assertEquals(1, DBManager.query("select wonum from workorder where parent = 'WOJPR1' and istask = 1").size());
        assertEquals(1, DBManager.query("select wplaborid from wplabor where wonum = 'WOJPR1'").size());
    }

    /**
     * An asset moved (AssetSet.moveAsset) to a location with an operating priority takes its open
     * work orders along (WOService.updateWoForMovedAsset): their location and that priority; a
     * work order in history stays where it was.
     */
    @Test
    public void movedAssetTakesItsOpenWorkOrders() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into locations (location, siteid, orgid, locationsid) values ('WOBAY2', 'WOSITE', 'WOORG', locationsseq.nextval)");
        s.execute("insert into locoper (location, siteid, orgid, locpriority, locoperid) values ('WOBAY2', 'WOSITE', 'WOORG', 3, locoperseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, location, assetid) values ('WOFAN', 'WOSITE', 'WOORG', 'WOBAY', assetseq.nextval)");
        s.execute("insert into workorder (wonum, siteid, orgid, assetnum, location, status, historyflag, workorderid) values"
                + " ('WO9021', 'WOSITE', 'WOORG', 'WOFAN', 'WOBAY', 'WAPPR', 0, workorderseq.nextval),"
                + " ('WO9022', 'WOSITE', 'WOORG', 'WOFAN', 'WOBAY', 'CLOSE', 1, workorderseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote assets = mx.getMboSet("ASSET", ui);
        assets.setWhere("assetnum = 'WOFAN'");
        psdi.app.asset.Asset asset = (psdi.app.asset.Asset) assets.getMbo(0);
        asset.setValue("newlocation", "WOBAY2");
        asset.setValue("newparent", "");
        asset.assetMoved();
        ((psdi.app.asset.AssetSet) assets).moveAsset();
        assets.save();
        Object[] open = DBManager.query("select location, assetlocpriority from workorder where wonum = 'WO9021'").get(0);
        assertEquals("WOBAY2", open[0]);
        assertEquals(3, ((Number) open[1]).intValue());
        assertEquals("WOBAY", DBManager.query("select location from workorder where wonum = 'WO9022'").get(0)[0]);
    }

    /**
     * The work orders chosen in the work assignments (WMASSIGNMENT) each get an assignment of the
     * labor chosen, for their duration (WMAssignmentSet.assignLaborManyToMany); a labor with no
     * work calendar is refused.
     */
    @Test
    public void chosenWorkIsAssignedToTheChosenLabor() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (wonum, siteid, orgid, status, estdur, workorderid) values"
                + " ('WO9031', 'WOSITE', 'WOORG', 'APPR', 3, workorderseq.nextval), ('WO9032', 'WOSITE', 'WOORG', 'APPR', 2, workorderseq.nextval)");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('WOCAL', 'WOORG', 'WOCAL', 'ACTIVE', laborseq.nextval),"
                + " ('WONOCAL', 'WOORG', 'WONOCAL', 'ACTIVE', laborseq.nextval)");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, defaultcraft, laborcraftrateid) values"
                + " ('WOCAL', 'WOORG', 'MECH', 1, laborcraftrateseq.nextval), ('WONOCAL', 'WOORG', 'MECH', 1, laborcraftrateseq.nextval)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, personcalid) values ('WOCAL', 'WOORG', 'DAY', 'EARLY', personcalseq.nextval)");
        c.commit();
        c.close();
        for (String laborcode : new String[] { "WONOCAL", "WOCAL" })
        {
            WMAssignmentSet work = (WMAssignmentSet) mx.getMboSet("WMASSIGNMENT", ui);
            work.setWhere("wonum in ('WO9031', 'WO9032')");
            work.selectAll();
            MboSetRemote rates = mx.getMboSet("LABORCRAFTRATE", ui);
            rates.setWhere("laborcode = '" + laborcode + "'");
            rates.selectAll();
            try
            {
                work.assignLaborManyToMany(rates, "");
                assertEquals("WOCAL", laborcode);
            }
            catch (MXException e)
            {
                assertEquals("LaborWithNoCalendar", e.getErrorKey());
            }
        }
        List<Object[]> rows = DBManager.query("select wonum, laborhrs, status from assignment where laborcode = 'WOCAL' order by wonum");
        assertEquals(2, rows.size());
        assertEquals("WO9031 3.0 ASSIGNED", rows.get(0)[0] + " " + ((Number) rows.get(0)[1]).doubleValue() + " " + rows.get(0)[2]);
    }

    /**
     * With the organization's WOENABLEREPFAC at 1 the work assignments (WMASSIGNMENT) of a user
     * of its site hold the work of no repair facility or of one of that site.
     */
    @Test
    public void workAssignmentsKeepToTheRepairFacilitiesOfTheSite() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('X653ORG', 'X653')");
        s.execute("insert into site (siteid, orgid, description) values ('X653S', 'X653ORG', 'X653')");
        s.execute("insert into maxvars (varname, varvalue, vartype, orgid, maxvarsid) values ('WOENABLEREPFAC', '1', 'ORG', 'X653ORG', maxvarsseq.nextval)");
        s.execute("insert into workorder (wonum, siteid, orgid, status, repairfacility, repfacsiteid, workorderid) values"
                + " ('X6531', 'X653S', 'X653ORG', 'APPR', null, null, workorderseq.nextval), ('X6532', 'X653S', 'X653ORG', 'APPR', 'SHOP', 'WOSITE', workorderseq.nextval)");
        s.execute("insert into maxuser (userid, loginid, status, defsite, maxuserid) values ('X653U', 'x653u', 'ACTIVE', 'X653S', maxuserseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote work = mx.getMboSet("WMASSIGNMENT", mx.getUserInfo("X653U"));
        work.setWhere("siteid = 'X653S'");
        assertEquals("X6531", work.getMbo(0).getString("wonum"));
        assertEquals(null, work.getMbo(1));
    }

    /** A copy of a work order (Duplicate Work Order) is its own work group, not its source's. */
    @Test
    public void duplicatedWorkOrderIsItsOwnWorkGroup() throws Exception
    {
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "X94W1");
        wo.setValue("siteid", "WOSITE");
        wos.save();
        MboRemote copy = wos.getMbo(0).duplicate();
        copy.setValue("wonum", "X94W2");
        wos.save();
        assertEquals("X94W2", DBManager.query("select wogroup from workorder where wonum = 'X94W2'").get(0)[0]);
    }

    /**
     * A work order takes an active inspection form of its organization and refuses a draft one;
     * once a result of it (REFERENCEOBJECTID its WONUM) has a number, its form is read-only.
     */
    @Test
    public void workOrderTakesAnActiveInspectionForm() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into inspectionform (inspformnum, name, status, revision, orgid, inspectionformid)"
                + " values ('I1ACT', 'Pump round', 'ACTIVE', 0, 'WOORG', inspectionformseq.nextval), ('I1DRF', 'Fan round', 'DRAFT', 0, 'WOORG', inspectionformseq.nextval)");
        c.commit();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "I1WO1");
        wo.setValue("siteid", "WOSITE");
        try
        {
            wo.setValue("inspformnum", "I1DRF");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("BMXAA0001E - INSPFORMNUM is not a valid value: I1DRF.", e.getMessage());
        }
        wo.setValue("inspformnum", "I1ACT");
        wos.save();
        assertEquals("I1ACT", DBManager.query("select inspformnum from workorder where wonum = 'I1WO1'").get(0)[0]);
        c.createStatement().execute("insert into inspectionresult (resultnum, inspformnum, revision, referenceobject, referenceobjectid, siteid, orgid,"
                + " inspectionresultid) values ('I1R1', 'I1ACT', 0, 'WORKORDER', 'I1WO1', 'WOSITE', 'WOORG', inspectionresultseq.nextval)");
        c.commit();
        c.close();
        wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum = 'I1WO1'");
        assertEquals("I1ACT", wos.getMbo(0).getString("inspformnum"));
        try
        {
            wos.getMbo(0).setValue("inspformnum", "I1ACT");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("readonly", e.getErrorKey());
        }
    }

    /**
     * A work order's form, once a result of it has a number, is read-only also when the form is
     * the first of its values the work order is given (as over /maxrest); one with no result takes another.
     */
    @Test
    public void inspectionFormWithANumberedResultIsReadOnlyOnItsFirstSet() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into inspectionform (inspformnum, name, status, revision, orgid, inspectionformid)"
                + " values ('I7F1', 'Pump round', 'ACTIVE', 0, 'WOORG', inspectionformseq.nextval), ('I7F2', 'Fan round', 'ACTIVE', 0, 'WOORG', inspectionformseq.nextval)");
        c.createStatement().execute("insert into workorder (wonum, siteid, orgid, status, inspformnum, workorderid) values"
                + " ('I7WO1', 'WOSITE', 'WOORG', 'WAPPR', 'I7F1', workorderseq.nextval), ('I7WO2', 'WOSITE', 'WOORG', 'WAPPR', 'I7F1', workorderseq.nextval)");
        c.createStatement().execute("insert into inspectionresult (resultnum, inspformnum, revision, referenceobject, referenceobjectid, siteid, orgid,"
                + " inspectionresultid) values ('I7R1', 'I7F1', 0, 'WORKORDER', 'I7WO1', 'WOSITE', 'WOORG', inspectionresultseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        wos.setWhere("wonum in ('I7WO1', 'I7WO2') and siteid = 'WOSITE'");
        wos.setOrderBy("wonum");
        try
        {
            wos.getMbo(0).setValue("inspformnum", "I7F2");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("readonly", e.getErrorKey());
        }
        wos.getMbo(1).setValue("inspformnum", "I7F2");
        wos.save();
        assertEquals("I7F1", DBManager.query("select inspformnum from workorder where wonum = 'I7WO1'").get(0)[0]);
        assertEquals("I7F2", DBManager.query("select inspformnum from workorder where wonum = 'I7WO2'").get(0)[0]);
    }

    /**
     * A work order of a dynamic job plan given twice the plan's units of work
     * (WO.calculateDynamicJobPlan, as the simulation's OK does) takes twice the plan's labor hours
     * on its line and in its estimated labor hours.
     */
    @Test
    public void dynamicJobPlanScalesTheEstimatedLaborHours() throws Exception
    {
        MboSetRemote plans = mx.getMboSet("JOBPLAN", ui);
        MboRemote jp = plans.add();
        jp.setValue("jpnum", "WOJP6");
        jp.setValue("orgid", "WOORG");
        jp.setValue("dynamic", true);
        jp.setValue("unitsofwork", 2);
        MboRemote labor = jp.getMboSet("JOBLABOR").add();
        labor.setValue("craft", "MECH");
        labor.setValue("quantity", 1);
        labor.setValue("laborhrs", 3);
        jp.setValue("status", "ACTIVE");
        plans.save();

        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "WODYN1");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("orgid", "WOORG");
        wo.setValue("jpnum", "WOJP6");
        wo.setValue("unitsofwork", 4);
        ((WORemote) wo).calculateDynamicJobPlan();
        wos.save();
        assertEquals(6.0, ((Number) DBManager.query("select laborhrs from wplabor where wonum = 'WODYN1'").get(0)[0]).doubleValue(), 0);
        assertEquals(6.0, ((Number) DBManager.query("select estlabhrs from workorder where wonum = 'WODYN1'").get(0)[0]).doubleValue(), 0);
    }

    /**
     * A user who changes the location and cancels the question whether to take its asset keeps
     * the work order's asset and what came with it (here its priority).
     */
    @Test
    public void cancelledAssetQuestionLeavesTheAssetsPriority() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into locations (location, siteid, orgid, locationsid) values ('X13L1', 'WOSITE', 'WOORG', locationsseq.nextval),"
                + " ('X13L2', 'WOSITE', 'WOORG', locationsseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, location, priority, assetid) values ('X13A1', 'WOSITE', 'WOORG', 'X13L1', 3, assetseq.nextval),"
                + " ('X13A2', 'WOSITE', 'WOORG', 'X13L2', 5, assetseq.nextval)");
        s.execute("insert into workorder (wonum, siteid, orgid, status, assetnum, location, assetlocpriority, workorderid)"
                + " values ('X13W1', 'WOSITE', 'WOORG', 'WAPPR', 'X13A1', 'X13L1', 1, workorderseq.nextval)");
        c.commit();
        c.close();
        UserInfo user = mx.getUserInfo("MAXADMIN");
        user.setInteractive(true);
        MboSetRemote wos = mx.getMboSet("WORKORDER", user);
        wos.setWhere("wonum = 'X13W1'");
        MboRemote wo = wos.getMbo(0);
        try
        {
            wo.setValue("location", "X13L2");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("LocationChangeAsset", e.getErrorKey());
        }
        mx.postUserInput("wolocationasset_change", MXApplicationYesNoCancelException.CANCEL, user);
        wo.setValue("location", "X13L2");
        assertEquals("X13A1", wo.getString("assetnum"));
        assertEquals(1, wo.getInt("assetlocpriority"));
    }

    /** Work partly assigned already is left as it is when the user cancels the question. */
    @Test
    public void cancelledQuestionAssignsNoMoreWork() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (wonum, siteid, orgid, status, estdur, workorderid) values"
                + " ('X14W1', 'WOSITE', 'WOORG', 'APPR', 3, workorderseq.nextval), ('X14W2', 'WOSITE', 'WOORG', 'APPR', 2, workorderseq.nextval)");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('X14L', 'WOORG', 'X14L', 'ACTIVE', laborseq.nextval)");
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, defaultcraft, laborcraftrateid) values ('X14L', 'WOORG', 'MECH', 1, laborcraftrateseq.nextval)");
        s.execute("insert into personcal (personid, orgid, calnum, shiftnum, personcalid) values ('X14L', 'WOORG', 'DAY', 'EARLY', personcalseq.nextval)");
        c.commit();
        c.close();
        UserInfo user = mx.getUserInfo("MAXADMIN");
        for (String wonums : new String[] { "'X14W1'", "'X14W1', 'X14W2'" })
        {
            WMAssignmentSet work = (WMAssignmentSet) mx.getMboSet("WMASSIGNMENT", user);
            work.setWhere("wonum in (" + wonums + ")");
            work.selectAll();
            MboSetRemote rates = mx.getMboSet("LABORCRAFTRATE", user);
            rates.setWhere("laborcode = 'X14L'");
            rates.selectAll();
            mx.postUserInput("schedwmassignedselected", MXApplicationYesNoCancelException.CANCEL, user);
            work.assignLaborManyToMany(rates, "");
        }
        assertEquals(1, DBManager.query("select wonum from assignment where laborcode = 'X14L'").size());
    }

    /** A work order with a safety plan takes a dynamic job plan's units of work as one without. */
    @Test
    public void jobPlanKeepingTheSafetyPlanIsAppliedWhole() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into jobplan (jpnum, orgid, status, dynamic, unitsofwork, pluscrevnum, jobplanid)"
                + " values ('X12JP', 'WOORG', 'ACTIVE', 1, 4, 0, jobplanseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote wos = mx.getMboSet("WORKORDER", ui);
        MboRemote wo = wos.add();
        wo.setValue("wonum", "X12W1");
        wo.setValue("siteid", "WOSITE");
        wo.setValue("safetyplanid", "SP1");
        wo.setValue("jpnum", "X12JP");
        assertEquals(4.0, wo.getDouble("unitsofwork"), 0);
    }

    /** A labor's assignment changed on its own (no work order above it) has its skill level checked. */
    @Test
    public void skillLevelOfAnAssignmentOnItsOwnIsChecked() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into assignment (wonum, siteid, orgid, laborcode, craft, status, assignmentid)"
                + " values ('WO9003', 'WOSITE', 'WOORG', 'X19L', 'MECH', 'ASSIGNED', assignmentseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote assignments = mx.getMboSet("ASSIGNMENT", ui);
        assignments.setWhere("laborcode = 'X19L'");
        try
        {
            assignments.getMbo(0).setValue("skilllevel", "FIRST");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("invalidcraftrate", e.getErrorKey());
        }
    }
}
