/*
 * Tests asset meters through MBO sets on a started server: how readings of a continuous meter are
 * stored and refused, how a meter shared by two assets is read by its unique id, how a meter stays
 * unique on its asset when added, and how a meter group spreads a meter to its assets. Each test
 * seeds its own organization, site, meter and assets under its own codes over JDBC and commits
 * before the MBO sets read them. The private sql helper runs a batch of statements on one
 * connection and commits them together.
 */
package psdi.app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * Each reading of a continuous meter is kept with its delta from the last reading; the
 * life-to-date total grows by the deltas and the average is their sum over the days read; one
 * dated in the future is refused (meter#nofuturereadings). A deployed meter names a meter (TABLE
 * domain METERNAME).
 */
public class DeployedMeterTest
{
    @Test
    public void readingsKeepTheirDeltas() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        UserInfo ui = MXServerFixture.admin();
        // Try-with-resources closes the statement and connection; the commit inside makes the rows
        // visible to the MBO sets.
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('DMORG', 'DMSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('DMSITE', 'DMORG')");
            s.execute("insert into meter (metername, metertype, meterid) values ('DMRUN', 'CONTINUOUS', meterseq.nextval)");
            s.execute("insert into asset (assetnum, siteid, orgid, assetid) values ('DMPUMP', 'DMSITE', 'DMORG', assetseq.nextval)");
            s.execute("insert into assetmeter (assetnum, siteid, orgid, metername, assetmeterid) values ('DMPUMP', 'DMSITE', 'DMORG', 'DMRUN', assetmeterseq.nextval)");
            c.commit();
        }
        // Three readings four days apart; the third, 300, is below the second, 310, so its delta
        // is negative.
        String[][] readings = { { "250", "2026-03-01 08:00" }, { "310", "2026-03-05 08:00" }, { "300", "2026-03-09 08:00" } };
        MboRemote meter = null;
        // Each reading is set and saved on a fresh set, so each becomes its own meterreading row.
        for (String[] r : readings)
        {
            MboSetRemote meters = mx.getMboSet("ASSETMETER", ui);
            meters.setWhere("assetnum = 'DMPUMP'");
            meter = meters.getMbo(0);
            // The reading date is set before the reading itself.
            meter.setValue("newreadingdate", java.sql.Timestamp.valueOf(r[1] + ":00"));
            meter.setValue("newreading", r[0]);
            meters.save();
        }
        List<Object[]> rows = DBManager.query("select delta from meterreading where assetnum = 'DMPUMP' order by readingdate");
        // Deltas in date order: 250 from no earlier reading, 310 − 250 = 60, and 300 − 310 = −10.
        assertEquals(250.0, ((Number) rows.get(0)[0]).doubleValue(), 0.001);
        assertEquals(60.0, ((Number) rows.get(1)[0]).doubleValue(), 0.001);
        assertEquals(-10.0, ((Number) rows.get(2)[0]).doubleValue(), 0.001);
        // Life-to-date is the sum of the deltas: 250 + 60 − 10 = 300.
        assertEquals(300.0, meter.getDouble("lifetodate"), 0.001);
        // 6.25 matches the deltas after the first, 60 − 10 = 50, spread over the 8 days from the
        // first reading to the third.
        assertEquals(6.25, meter.getDouble("average"), 0.001);
        MboSetRemote meters = mx.getMboSet("ASSETMETER", ui);
        meters.setWhere("assetnum = 'DMPUMP'");
        meters.getMbo(0).setValue("newreadingdate", java.sql.Timestamp.valueOf("2099-01-01 08:00:00"));
        meters.getMbo(0).setValue("newreading", "400");
        try
        {
            // A reading dated far ahead is refused at save with nofuturereadings, not at setValue.
            meters.save();
            fail("a reading dated in the future was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("nofuturereadings", e.getErrorKey());
        }
        // The refused reading added no row; the three earlier ones remain.
        assertEquals(3, DBManager.query("select reading from meterreading where assetnum = 'DMPUMP'").size());
        MboRemote other = mx.getMboSet("ASSETMETER", ui).add();
        try
        {
            // A meter name that is not in the meter table is refused at setValue with notvalid.
            other.setValue("metername", "NOMETER");
            fail("a meter that does not exist is refused");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
    }

    /**
     * A meter that two assets carry takes a reading on one of them read on its own, by its unique
     * id among all asset meters (as POST /maxrest/rest/mbo/assetmeter/ID does): the name is unique
     * among the meters of its asset, not among every asset's.
     */
    @Test
    public void meterOfTwoAssetsTakesAReadingReadOnItsOwn() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        // Both assets carry meter X14RUN at the same site, so the meter name alone does not pick
        // one row.
        sql("insert into organization (orgid, itemsetid, basecurrency1) values ('X14ORG', 'X14SET', 'USD')",
                "insert into site (siteid, orgid) values ('X14SITE', 'X14ORG')",
                "insert into meter (metername, metertype, meterid) values ('X14RUN', 'CONTINUOUS', meterseq.nextval)",
                "insert into asset (assetnum, siteid, orgid, assetid) values ('X14A', 'X14SITE', 'X14ORG', assetseq.nextval), ('X14B', 'X14SITE', 'X14ORG', assetseq.nextval)",
                "insert into assetmeter (assetnum, siteid, orgid, metername, assetmeterid) values"
                        + " ('X14A', 'X14SITE', 'X14ORG', 'X14RUN', assetmeterseq.nextval), ('X14B', 'X14SITE', 'X14ORG', 'X14RUN', assetmeterseq.nextval)");
        // The unique id of X14B's asset meter row.
        long id = ((Number) DBManager.query("select assetmeterid from assetmeter where assetnum = 'X14B'").get(0)[0]).longValue();
        MboSetRemote meters = mx.getMboSet("ASSETMETER", MXServerFixture.admin());
        // Fetching by unique id gives X14B's row alone, with no where clause on the set.
        MboRemote meter = meters.getMboForUniqueId(id);
        meter.setValue("newreadingdate", java.sql.Timestamp.valueOf("2026-03-01 08:00:00"));
        meter.setValue("newreading", "120");
        meters.save();
        // The reading lands on X14B only and is stored as the text 120.
        assertEquals("120", DBManager.query("select lastreading from assetmeter where assetnum = 'X14B'").get(0)[0]);
    }

    /**
     * A meter added on its own (as POST /maxrest/rest/mbo/assetmeter does) is taken on an asset
     * that lacks it and refused on one that carries it, typed in lower case too
     * (meter#alreadyOnAsset, relationship SAMEMETER).
     */
    @Test
    public void meterAddedOnItsOwnIsUniqueOnItsAsset() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        sql("insert into organization (orgid, itemsetid, basecurrency1) values ('SMORG', 'SMSET', 'USD')",
                "insert into site (siteid, orgid) values ('SMSITE', 'SMORG')",
                "insert into meter (metername, metertype, meterid) values ('SMRUN', 'CONTINUOUS', meterseq.nextval)",
                "insert into asset (assetnum, siteid, orgid, assetid) values ('SMA', 'SMSITE', 'SMORG', assetseq.nextval), ('SMB', 'SMSITE', 'SMORG', assetseq.nextval)",
                "insert into assetmeter (assetnum, siteid, orgid, metername, assetmeterid) values ('SMA', 'SMSITE', 'SMORG', 'SMRUN', assetmeterseq.nextval)");
        // SMB lacks SMRUN and must be taken; sma is SMA in lower case, which already carries it,
        // and must be refused.
        for (String asset : new String[] { "SMB", "sma" })
        {
            MboSetRemote meters = mx.getMboSet("ASSETMETER", MXServerFixture.admin());
            MboRemote meter = meters.add();
            meter.setValue("siteid", "SMSITE");
            meter.setValue("assetnum", asset);
            meter.setValue("metername", "SMRUN");
            try
            {
                // If SMB fails, the catch sees "SMB alreadyOnAsset" and the assertion fails. If
                // sma saves, the assertEquals here fails, and its error is not caught below.
                meters.save();
                assertEquals("SMB", asset);
            }
            catch (MXApplicationException e)
            {
                assertEquals("sma alreadyOnAsset", asset + " " + e.getErrorKey());
            }
        }
        // Two rows remain: SMA's seeded one and SMB's new one.
        assertEquals(2, DBManager.query("select assetnum from assetmeter where metername = 'SMRUN'").size());
    }

    /**
     * A meter added to a meter group (METERINGROUP, from its METERGROUP) that propagates is
     * written on each operating asset of the group that lacks it; one added on its own is refused
     * (meter#meterInGroupNoAdd).
     */
    @Test
    public void meterAddedToGroupReachesItsAssets() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        UserInfo ui = MXServerFixture.admin();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('MGORG', 'MGSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('MGSITE', 'MGORG')");
            s.execute("insert into meter (metername, metertype, measureunitid, meterid) values ('MGRUN', 'CONTINUOUS', 'HOURS', meterseq.nextval)");
            // Both assets are in group MGPUMPS, but only MGPUMP is OPERATING.
            s.execute("insert into asset (assetnum, siteid, orgid, groupname, status, assetid) values"
                + " ('MGPUMP', 'MGSITE', 'MGORG', 'MGPUMPS', 'OPERATING', assetseq.nextval),"
                + " ('MGOLD', 'MGSITE', 'MGORG', 'MGPUMPS', 'DECOMMISSIONED', assetseq.nextval)");
            c.commit();
        }
        try
        {
            // A meter added with no group is refused at add with meterInGroupNoAdd.
            mx.getMboSet("METERINGROUP", ui).add();
            fail("a meter was added to no group");
        }
        catch (MXApplicationException e)
        {
            assertEquals("meterInGroupNoAdd", e.getErrorKey());
        }
        MboSetRemote groups = mx.getMboSet("METERGROUP", ui);
        MboRemote group = groups.add();
        group.setValue("groupname", "MGPUMPS");
        // propagatemod true makes saving the group write its meters on the group's assets.
        group.setValue("propagatemod", true);
        MboRemote meter = group.getMboSet("METERINGROUP").add();
        meter.setValue("metername", "MGRUN");
        meter.setValue("sequence", 3);
        // Saving the group saves the added group meter, which is then written to the assets.
        groups.save();
        List<Object[]> rows = DBManager.query("select assetnum, sequence, measureunitid from assetmeter where metername = 'MGRUN'");
        // Only MGPUMP gets the meter, since the decommissioned MGOLD is left out. The sequence 3
        // and the meter's HOURS unit are copied too.
        assertEquals(1, rows.size());
        assertEquals("MGPUMP 3 HOURS", rows.get(0)[0] + " " + rows.get(0)[1] + " " + rows.get(0)[2]);
    }

    /**
     * Runs the statements in the given order on one connection and commits once after the last; an
     * exception from any statement propagates before the commit.
     */
    private static void sql(String... statements) throws Exception
    {
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            for (String statement : statements)
                s.execute(statement);
            c.commit();
        }
    }
}
