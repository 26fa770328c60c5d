package psdi.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * E3.4: a workflow process is enabled before it is activated, started on a record through the
 * WORKFLOW service, and a new revision made active takes over its running instances.
 */
public class WFProcessTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
    }

    private static int active(int rev) throws Exception
    {
        return ((Number) DBManager.query("select active from wfprocess where processname = 'SRFLOW' and processrev = ?", rev).get(0)[0]).intValue();
    }

    @Test
    public void revisionTakesOverRunningInstances() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("WFPROCESS", ui);
        WFProcessRemote first = (WFProcessRemote) set.add();
        first.setValue("processname", "SRFLOW");
        first.setValue("processrev", 1);
        first.setValue("objectname", "SR");
        try
        {
            first.makeProcessActive();
            assertTrue("a process that is not enabled was activated", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("notenabled", e.getErrorKey());
        }
        first.enableProcess();
        first.makeProcessActive();
        set.save();

        MboSetRemote srs = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = srs.add();
        sr.setValue("description", "Needs approval");
        srs.save();
        WorkFlowService wf = (WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW");
        wf.initiateWorkflow("SRFLOW", sr);

        WFProcessRemote second = (WFProcessRemote) first.createRevision();
        assertEquals(2, second.getInt("processrev"));
        second.enableProcess();
        second.makeProcessActive();
        set.save();
        assertEquals(0, active(1));
        assertEquals(1, active(2));

        second.resynchronize();
        assertEquals(2, ((Number) DBManager.query("select processrev from wfinstance where processname = 'SRFLOW' and ownerid = ?",
            sr.getUniqueIDValue()).get(0)[0]).intValue());
    }
}
