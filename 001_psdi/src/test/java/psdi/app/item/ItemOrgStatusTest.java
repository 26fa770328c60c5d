/*
 * Checks status and type rules of items and their organization records through the server's
 * business objects. Class setup inserts item E1PUMP with an organization record in PLANNING. Two
 * tests add their own organization record plus a row that blocks a status change. Each tries the
 * change, deletes the blocking row over the same open connection, resets the set and tries again.
 * Refusals are told apart by the MXException error key.
 */
package psdi.app.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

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
 * An item's organization record moves between statuses as its status handler allows, each
 * move recorded in the item status history.
 */
public class ItemOrgStatusTest
{
    /**
     * Admin user from the fixture, set once in setUp and shared by every test.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // E1PUMP is ACTIVE at item level, while its organization record in E1IORG starts at
        // PLANNING. statusMovesAsAllowed and rotatingItemTakesNoLots both use it.
        s.execute("insert into item (itemnum, itemsetid, description, status, itemid) values ('E1PUMP', 'E1ISET', 'Pump', 'ACTIVE', itemseq.nextval)");
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('E1PUMP', 'E1ISET', 'E1IORG', 'PLANNING', itemorginfoseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void statusMovesAsAllowed() throws Exception
    {
        // The organization record is reached through the item's ITEMORGINFO relation, and
        // items.save() below is what saves it.
        MboSetRemote items = MXServer.getMXServer().getMboSet("ITEM", ui);
        items.setWhere("itemnum = 'E1PUMP'");
        MboSetRemote orgInfos = items.getMbo(0).getMboSet("ITEMORGINFO");
        ItemOrgInfoRemote orgInfo = (ItemOrgInfoRemote) orgInfos.getMbo(0);
        // PLANNING to ACTIVE is allowed, and the new status is read back at once, before any save.
        orgInfo.changeStatus("ACTIVE", new Date(), "in use");
        assertEquals("ACTIVE", orgInfo.getString("status"));
        try
        {
            // ACTIVE straight to OBSOLETE must be refused with Invalidstatuschange. fail() marks
            // the test broken if the change goes through.
            orgInfo.changeStatus("OBSOLETE", new Date(), "");
            fail("an active item was made obsolete");
        }
        catch (MXException e)
        {
            assertEquals("Invalidstatuschange", e.getErrorKey());
        }
        items.save();
        // After the save there is one ITEMSTATUS row: the accepted move to ACTIVE was recorded,
        // and the refused one left none.
        assertEquals(1, orgInfo.getMboSet("ITEMSTATUS").count());
    }

    /**
     * An item's organization record changed on its own (as over /maxrest) becomes PENDING only
     * while no job plan uses the item (JOBITEM), nor work orders, requests, POs or contracts; a
     * misspelt PENDNG is no ITEMSTATUS value.
     */
    @Test
    public void pendingOnlyWhileNoJobPlanUsesTheItem() throws Exception
    {
        // The connection stays open past the refused attempts so the same statement can delete the
        // blocking row afterwards.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('E1SEAL', 'E1ISET', 'E1IORG', 'PLANNING', itemorginfoseq.nextval)");
        // A job plan material row using E1SEAL is what blocks PENDING.
        s.execute("insert into jobmaterial (jpnum, orgid, itemnum, itemsetid, itemqty, jobmaterialid) values ('E1JP', 'E1IORG', 'E1SEAL', 'E1ISET', 2, jobmaterialseq.nextval)");
        c.commit();
        MboSetRemote orgInfos = MXServer.getMXServer().getMboSet("ITEMORGINFO", ui);
        orgInfos.setWhere("itemnum = 'E1SEAL'");
        // PENDNG is refused as notvalid, a different key from the usage refusal that the real
        // PENDING gets next.
        try
        {
            ((ItemOrgInfoRemote) orgInfos.getMbo(0)).changeStatus("PENDNG", new Date(), "");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        try
        {
            ((ItemOrgInfoRemote) orgInfos.getMbo(0)).changeStatus("PENDING", new Date(), "");
            fail();
        }
        catch (MXException e)
        {
            // While the job material row exists, PENDING is refused with CannotChgStJPExist.
            assertEquals("CannotChgStJPExist", e.getErrorKey());
        }
        s.execute("delete from jobmaterial where itemnum = 'E1SEAL'");
        c.commit();
        c.close();
        // With the blocking row deleted and committed, reset drops the loaded records so getMbo(0)
        // fetches E1SEAL again for the retry.
        orgInfos.reset();
        ((ItemOrgInfoRemote) orgInfos.getMbo(0)).changeStatus("PENDING", new Date(), "");
        orgInfos.save();
        // The status is read from the table, which shows PENDING was saved.
        assertEquals("PENDING", DBManager.query("select status from itemorginfo where itemnum = 'E1SEAL'").get(0)[0]);
    }

    /**
     * An item's organization record becomes OBSOLETE only while no configuration item (CI) uses
     * the item.
     */
    @Test
    public void obsoleteOnlyWhileNoConfigurationItemUsesTheItem() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // X642GEAR starts at PENDOBS, and the CI row below uses the same item and item set to
        // block OBSOLETE.
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('X642GEAR', 'E1ISET', 'E1IORG', 'PENDOBS', itemorginfoseq.nextval)");
        s.execute("insert into ci (cinum, itemnum, itemsetid, ciid) values ('X642CI', 'X642GEAR', 'E1ISET', ciseq.nextval)");
        c.commit();
        MboSetRemote orgInfos = MXServer.getMXServer().getMboSet("ITEMORGINFO", ui);
        orgInfos.setWhere("itemnum = 'X642GEAR'");
        try
        {
            ((ItemOrgInfoRemote) orgInfos.getMbo(0)).changeStatus("OBSOLETE", new Date(), "");
            fail();
        }
        catch (MXException e)
        {
            // While the CI row exists, OBSOLETE is refused with CannotChgStCIExist.
            assertEquals("CannotChgStCIExist", e.getErrorKey());
        }
        s.execute("delete from ci where cinum = 'X642CI'");
        c.commit();
        c.close();
        // The same reset-and-retry as the PENDING test, now with the CI row gone.
        orgInfos.reset();
        ((ItemOrgInfoRemote) orgInfos.getMbo(0)).changeStatus("OBSOLETE", new Date(), "");
        orgInfos.save();
        assertEquals("OBSOLETE", DBManager.query("select status from itemorginfo where itemnum = 'X642GEAR'").get(0)[0]);
    }

    /**
     * A rotating item is tracked asset by asset, so its lot type stays NOLOT.
     */
    @Test
    public void rotatingItemTakesNoLots() throws Exception
    {
        // a new item is not lotted unless said so
        assertFalse(((Item) MXServer.getMXServer().getMboSet("ITEM", ui).add()).isLotted());
        // E1PUMP from setup gets lottype NOLOT first and is made rotating after that. From then on
        // lottype is read-only, so LOT is refused with readonly and NOLOT stays.
        MboSetRemote items = MXServer.getMXServer().getMboSet("ITEM", ui);
        items.setWhere("itemnum = 'E1PUMP'");
        MboRemote item = items.getMbo(0);
        item.setValue("lottype", "NOLOT");
        item.setValue("rotating", true);
        try
        {
            item.setValue("lottype", "LOT");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("readonly", e.getErrorKey());
        }
        assertEquals("NOLOT", item.getString("lottype"));
    }

    /**
     * An item's type is ITEM unless given, and one of ITEMTYPE: a misspelt one is refused.
     */
    @Test
    public void itemTypeIsOneOfTheDomain() throws Exception
    {
        MboRemote item = MXServer.getMXServer().getMboSet("ITEM", ui).add();
        // A new item reads ITEM as its itemtype without the field being set.
        assertEquals("ITEM", item.getString("itemtype"));
        try
        {
            // TOOLX is not in ITEMTYPE and is refused as notvalid. ITEM read afterwards shows the
            // refused value was not kept.
            item.setValue("itemtype", "TOOLX");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        assertEquals("ITEM", item.getString("itemtype"));
    }
}
