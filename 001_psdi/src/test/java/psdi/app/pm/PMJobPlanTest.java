package psdi.app.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A PM's job plan (FldPMJpnum): the lookup offers the active job plans of the PM's organization;
 * choosing one takes its downtime flag and its revision, and starts the PM's job plan sequence
 * with the plan at interval 1.
 */
public class PMJobPlanTest
{
    @Test
    public void jobPlanStartsSequence() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('PJORG', 'PM job plan organization')");
            s.execute("insert into site (siteid, orgid, description) values ('PJSITE', 'PJORG', 'PM job plan site')");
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
        MboSetRemote plans = pm.getList("jpnum");
        assertEquals(1, plans.count());
        pm.setValue("jpnum", plans.getMbo(0));
        assertTrue(pm.getBoolean("reqasstdwntime"));
        assertEquals(3, pm.getInt("pluscjprevnum_np"));
        pms.save();
        List<Object[]> seq = DBManager.query("select jpnum, \"INTERVAL\", siteid from pmsequence where pmnum = 'PJ100'");
        assertEquals(1, seq.size());
        assertEquals("JPSEAL", seq.get(0)[0]);
        assertEquals(1, ((Number) seq.get(0)[1]).intValue());
        assertEquals("PJSITE", seq.get(0)[2]);
    }
}
