/*
 * Drives two PM field rules through the business objects: the job plan on a new PM, and the
 * feature on a PM of a linear asset. Each test seeds its own organization, site and related rows
 * over JDBC inside try-with-resources. It then adds an unsaved PM, sets attributes in order and
 * reads value lists with getList. It checks the values copied onto the PM. The job plan test also
 * saves and reads pmsequence back.
 */
package psdi.app.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * A PM's job plan (FldPMJpnum): a draft one is refused; the lookup offers the active job plans of
 * the PM's organization; choosing one takes its downtime flag and its revision, and starts the
 * PM's job plan sequence with the plan at interval 1.
 */
public class PMJobPlanTest
{
    @Test
    public void jobPlanStartsSequence() throws Exception
    {
        // start returns the MXServer that the PM set is taken from below.
        MXServer mx = MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('PJORG', 'PM job plan organization')");
            s.execute("insert into site (siteid, orgid, description) values ('PJSITE', 'PJORG', 'PM job plan site')");
            // Two job plans at organization level, with a null siteid, are seeded. JPSEAL is
            // active, at revision 3, with downtime required. JPDRAFT is in DRAFT at revision 0.
            s.execute("insert into jobplan (jpnum, orgid, siteid, description, status, pluscrevnum, reqasstdwntime, jobplanid)"
                + " values ('JPSEAL', 'PJORG', null, 'Replace seal', 'ACTIVE', 3, 1, jobplanseq.nextval),"
                + " ('JPDRAFT', 'PJORG', null, 'Draft plan', 'DRAFT', 0, 0, jobplanseq.nextval)");
            c.commit();
        }
        MboSetRemote pms = mx.getMboSet("PM", MXServerFixture.admin());
        MboRemote pm = pms.add();
        pm.setValue("pmnum", "PJ100");
        pm.setValue("siteid", "PJSITE");
        pm.setValue("orgid", "PJORG");
        pm.setValue("frequency", 30);
        pm.setValue("frequnit", "DAYS");
        try
        {
            // The draft plan is refused with error key notvalidjp, and jpnum is left for the list
            // choice below.
            pm.setValue("jpnum", "JPDRAFT");
            fail("a draft job plan was taken");
        }
        catch (MXException e)
        {
            assertEquals("notvalidjp", e.getErrorKey());
        }
        // The jpnum lookup returns only JPSEAL, because the draft plan is left out.
        MboSetRemote plans = pm.getList("jpnum");
        assertEquals(1, plans.count());
        // The Mbo from the list itself is passed as the value.
        pm.setValue("jpnum", plans.getMbo(0));
        assertTrue(pm.getBoolean("reqasstdwntime"));
        // The chosen plan's revision 3 appears in the non-persistent pluscjprevnum_np.
        assertEquals(3, pm.getInt("pluscjprevnum_np"));
        pms.save();
        // INTERVAL is quoted because it is an SQL keyword.
        List<Object[]> seq = DBManager.query("select jpnum, \"INTERVAL\", siteid from pmsequence where pmnum = 'PJ100'");
        assertEquals(1, seq.size());
        assertEquals("JPSEAL", seq.get(0)[0]);
        // One sequence row is expected: JPSEAL at interval 1 for site PJSITE.
        assertEquals(1, ((Number) seq.get(0)[1]).intValue());
        assertEquals("PJSITE", seq.get(0)[2]);
    }

    /**
     * A PM of a linear asset picks one of the asset's features (FldPMFeature): the feature's stretch,
     * label and its start and end features; a feature typed without the stretch found for it leaves
     * the PM the asset's whole length and its referencing method's offsets. A feature that is not
     * one of the asset's is refused.
     */
    @Test
    public void pmOfLinearAssetTakesAFeature() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('PFORG', 'PM feature organization')");
            s.execute("insert into site (siteid, orgid, description) values ('PFSITE', 'PFORG', 'PM feature site')");
            // The referencing method's CENTER and GROUND references are what the PM gets when a
            // feature leaves it the whole asset.
            s.execute("insert into linearrefmethod (lrm, yoffsetref, zoffsetref, linearrefmethodid) values ('PFMILES', 'CENTER', 'GROUND', linearrefmethodseq.nextval)");
            // ROAD1 is linear, uses PFMILES, and runs from measure 0 to 100.
            s.execute("insert into asset (assetnum, siteid, orgid, islinear, lrm, startmeasure, endmeasure, assetid)"
                + " values ('ROAD1', 'PFSITE', 'PFORG', 1, 'PFMILES', 0, 100, assetseq.nextval)");
            // SIGN is a point at 9 with id 9101, and BRIDGE runs from 10 to 12 with id 9102. The
            // fixed ids let the update give BRIDGE the start feature SIGN with offset 1.
            s.execute("insert into assetfeature (assetnum, siteid, orgid, feature, label, startmeasure, endmeasure, assetfeatureid) values"
                + " ('ROAD1', 'PFSITE', 'PFORG', 'SIGN', 'S1', 9, 9, 9101), ('ROAD1', 'PFSITE', 'PFORG', 'BRIDGE', 'B1', 10, 12, 9102)");
            s.execute("update assetfeature set startassetfeatureid = 9101, startoffset = 1 where assetfeatureid = 9102");
            c.commit();
        }
        MboSetRemote pms = mx.getMboSet("PM", MXServerFixture.admin());
        MboRemote pm = pms.add();
        pm.setValue("pmnum", "PF100");
        pm.setValue("siteid", "PFSITE");
        pm.setValue("assetnum", "ROAD1");
        // Both features of ROAD1 are offered. The list order is not assumed, so BRIDGE is picked
        // by name.
        MboSetRemote features = pm.getList("feature");
        assertEquals(2, features.count());
        pm.setValue("feature", features.getMbo(0).getString("feature").equals("BRIDGE") ? features.getMbo(0) : features.getMbo(1));
        // Expected values are label B1, id 9102, start feature label S1 taken from SIGN, offset
        // 1.0, and the stretch 10.0 to 12.0.
        assertEquals("B1 9102 S1 1.0 10.0-12.0", pm.getString("featurelabel") + " " + pm.getString("assetfeatureid") + " " + pm.getString("startfeaturelabel") + " "
            + pm.getDouble("startoffset") + " " + pm.getDouble("startmeasure") + "-" + pm.getDouble("endmeasure"));
        try
        {
            // TUNNEL is not a feature of ROAD1, so it is refused with notvalid.
            pm.setValue("feature", "TUNNEL");
            fail("a feature of no asset was taken");
        }
        catch (MXException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        // startmeasure is set to 50 and SIGN is then typed by name. The PM ends with a null
        // assetfeatureid, the asset's 0 to 100, and the CENTER and GROUND references.
        pm.setValue("startmeasure", 50);
        pm.setValue("feature", "SIGN");
        assertEquals("true 0.0-100.0 CENTER GROUND", pm.isNull("assetfeatureid") + " " + pm.getDouble("startmeasure") + "-"
            + pm.getDouble("endmeasure") + " " + pm.getString("startyoffsetref") + " " + pm.getString("endzoffsetref"));
    }
}
