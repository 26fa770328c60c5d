/*
 * Tests asset downtime reporting, ancestor rows and the children flag. setUp seeds ASORG/ASSITE, a
 * running asset PUMP1 with total downtime 0, and a site setting ALLOWSAMEUPDOWNTM of 0. report()
 * drives the non-persistent DOWNTIMEREPORT set. add() creates assets, and flags() renders query
 * rows as key=value pairs. The tests share one database, so one test parents an asset under PUMP1,
 * and each test uses its own asset numbers.
 */
package psdi.app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * Downtime reported on an asset (DOWNTIMEREPORT) is kept as asset status rows and summed in
 * its total downtime; a report dated before the asset's last status change is refused; the
 * downtime history (MODDOWNTIMEHIST) pairs the down and up rows and writes a corrected end back.
 */
public class AssetDowntimeTest
{
    /**
     * Milliseconds in an hour, used to place report dates whole hours before now.
     */
    private static final long HOUR = 3600000L;
    private static MXServer mx;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('ASORG', 'Asset organization')");
        s.execute("insert into site (siteid, orgid, description) values ('ASSITE', 'ASORG', 'Asset site')");
        s.execute("insert into asset (assetnum, siteid, orgid, description, isrunning, totdowntime, assetid)"
                + " values ('PUMP1', 'ASSITE', 'ASORG', 'Feed pump', 1, 0, assetseq.nextval)");
        s.execute("insert into maxvars (varname, varvalue, siteid, orgid, maxvarsid) values ('ALLOWSAMEUPDOWNTM', '0', 'ASSITE', 'ASORG', maxvarsseq.nextval)");
        c.commit();
        c.close();
    }

    /**
     * Resets the asset's DOWNTIMEREPORT set and adds one report with fixed change code BROKE.
     * execute on the non-persistent set applies it, so a refused report throws from this call.
     */
    private static void report(MboRemote asset, Date date, boolean operational) throws Exception
    {
        MboSetRemote reports = asset.getMboSet("DOWNTIMEREPORT");
        reports.reset();
        MboRemote r = reports.add();
        r.setValue("statuschangedate", date);
        r.setValue("statuschangecode", "BROKE");
        r.setValue("operational", operational);
        ((NonPersistentMboSetRemote) reports).execute();
    }

    @Test
    public void downtimeIsRecordedCheckedAndCorrected() throws Exception
    {
        // Truncating server time to whole seconds lets the dates read back below compare equal to
        // the millisecond; for example, 12:00:00.789 becomes 12:00:00.000.
        long now = (mx.getDate().getTime() / 1000) * 1000;
        Date down = new Date(now - 72 * HOUR);
        Date up = new Date(now - 24 * HOUR);
        MboSetRemote assets = mx.getMboSet("ASSET", MXServerFixture.admin());
        assets.setWhere("assetnum = 'PUMP1'");
        MboRemote asset = assets.getMbo(0);

        report(asset, down, false);
        assertFalse(asset.getBoolean("isrunning"));
        // Down at now-72h and up at now-24h gives 72-24 = 48 hours, expected on the second status
        // row and in totdowntime.
        report(asset, up, true);
        List<Object[]> rows = DBManager.query("select isrunning, downtime from assetstatus where assetnum = 'PUMP1' order by changedate");
        assertEquals(2, rows.size());
        assertEquals(48.0, ((Number) rows.get(1)[1]).doubleValue(), 0.001);
        assertEquals(48.0, ((Number) DBManager.query("select totdowntime from asset where assetnum = 'PUMP1'").get(0)[0]).doubleValue(), 0.001);

        try
        {
            // now-48h is earlier than the last change at now-24h, so this report is refused with
            // invalidnewdate.
            report(asset, new Date(now - 48 * HOUR), false);
            fail("a status change before the last one was reported");
        }
        catch (MXApplicationException e)
        {
            assertEquals("invalidnewdate", e.getErrorKey());
        }

        MboSetRemote history = asset.getMboSet("MODDOWNTIMEHIST");
        // setup returns the history row pairing the down and up changes; its start must equal the
        // down date.
        MboRemote period = ((NonPersistentMboSetRemote) history).setup();
        assertEquals(down.getTime(), period.getDate("startdate").getTime());
        // Moving the end to now-60h gives 72-60 = 12 hours on the row. execute writes it back, and
        // after the save totdowntime reads 12 in place of 48.
        period.setValue("enddate", new Date(now - 60 * HOUR));
        assertEquals(12.0, period.getDouble("downtime"), 0.001);
        ((NonPersistentMboSetRemote) history).execute();
        asset.getThisMboSet().save();
        assertEquals(12.0, ((Number) DBManager.query("select totdowntime from asset where assetnum = 'PUMP1'").get(0)[0]).doubleValue(), 0.001);
    }

    /**
     * A new asset under another gets its ancestor rows: itself at level 0, its parent at 1; a
     * parent that is no asset of the site is refused.
     */
    @Test
    public void newAssetGetsItsAncestors() throws Exception
    {
        MboSetRemote assets = mx.getMboSet("ASSET", MXServerFixture.admin());
        MboRemote motor = assets.add();
        motor.setValue("assetnum", "MOTOR1");
        motor.setValue("siteid", "ASSITE");
        motor.setValue("orgid", "ASORG");
        try
        {
            motor.setValue("parent", "NOSUCH");
            fail("a parent that is no asset is refused");
        }
        catch (MXApplicationException e)
        {
            assertEquals("InvalidAsset", e.getErrorKey());
        }
        motor.setValue("parent", "PUMP1");
        assets.save();
        // Rows are ordered by hierarchy level, so index 0 is the asset itself and index 1 is its
        // parent.
        List<Object[]> rows = DBManager.query("select ancestor, hierarchylevels from assetancestor where assetnum = 'MOTOR1'"
                + " and assetancestorid is not null order by hierarchylevels");
        assertEquals(2, rows.size());
        assertEquals("PUMP1", rows.get(1)[0]);
    }

    /**
     * An asset given a parent, new or moved, marks that parent as having children (CHILDREN); the
     * parent it leaves with none loses the mark.
     */
    @Test
    public void parentOfAnAssetHasChildren() throws Exception
    {
        MboSetRemote assets = mx.getMboSet("ASSET", MXServerFixture.admin());
        // Both parents are saved before the child so X14PA exists when named as parent.
        add(assets, "X14PA", null);
        add(assets, "X14PB", null);
        assets.save();
        MboRemote child = add(assets, "X14CA", "X14PA");
        assets.save();
        String flags = "select assetnum, children from asset where assetnum in ('X14PA', 'X14PB') order by assetnum";
        // X14PB's flag was never set, so it reads null; after the move X14PA drops to 0 and X14PB
        // becomes 1.
        assertEquals("X14PA=1 X14PB=null", flags(flags));
        child.setValue("parent", "X14PB");
        assets.save();
        assertEquals("X14PA=0 X14PB=1", flags(flags));
    }

    /**
     * An asset moved under another (AssetSet.moveAsset, as the drilldown's move and Move Assets
     * do) is filed once under its new parent, with no ancestor row of no ancestor.
     */
    @Test
    public void movedAssetIsFiledUnderItsNewParent() throws Exception
    {
        AssetSet assets = (AssetSet) mx.getMboSet("ASSET", MXServerFixture.admin());
        Asset child = (Asset) add(assets, "X14CM", null);
        add(assets, "X14PM", null);
        assets.save();
        // newparent and assetMoved mark the child for the set's moveAsset. Expected rows: the
        // asset itself at level 0 and X14PM at level 1, nothing more.
        child.setValue("newparent", "X14PM");
        child.assetMoved();
        assets.moveAsset();
        assets.save();
        assertEquals("X14CM=0 X14PM=1", flags("select ancestor, hierarchylevels from assetancestor where assetnum = 'X14CM' order by hierarchylevels"));
    }

    /**
     * Adds an unsaved asset in ASSITE with no orgid set, and sets parent only when one is given.
     */
    private static MboRemote add(MboSetRemote assets, String assetnum, String parent) throws Exception
    {
        MboRemote asset = assets.add();
        asset.setValue("assetnum", assetnum);
        asset.setValue("siteid", "ASSITE");
        if (parent != null)
            asset.setValue("parent", parent);
        return asset;
    }

    /**
     * Joins rows as first=second separated by single spaces; a null column prints as null, as in
     * X14PB=null.
     */
    private static String flags(String sql) throws Exception
    {
        StringBuilder b = new StringBuilder();
        for (Object[] r : DBManager.query(sql))
            b.append(b.length() == 0 ? "" : " ").append(r[0]).append("=").append(r[1]);
        return b.toString();
    }
}
