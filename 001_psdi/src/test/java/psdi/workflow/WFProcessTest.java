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
 * E3.4: a workflow process is enabled before it is activated and started on a record through the
 * WORKFLOW service: it passes its condition node and waits at its input node; a new revision made
 * active takes over the running instance, whose chosen action then ends it.
 */
public class WFProcessTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        java.sql.Connection c = DBManager.server().newConnection();
        java.sql.Statement s = c.createStatement();
        String[][] nodes = { { "1", "WFSTART", null }, { "2", "WFCONDITION", "description like 'Needs%'" }, { "3", "WFINPUT", null },
            { "4", "WFSTOP", null } };
        for (String[] n : nodes)
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, condition, wfnodeid) values ('SRFLOW', 1, "
                + n[0] + ", '" + n[1] + "', " + (n[2] == null ? "null" : "'" + n[2].replace("'", "''") + "'") + ", wfnodeseq.nextval)");
        int[][] actions = { { 1, 1, 2, 1 }, { 2, 2, 3, 1 }, { 3, 2, 4, 0 }, { 10, 3, 4, 1 }, { 11, 3, 4, 0 } };
        for (int[] a : actions)
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, ispositive, wfactionid) values ('SRFLOW', 1, "
                + a[0] + ", " + a[1] + ", " + a[2] + ", " + a[3] + ", wfactionseq.nextval)");
        c.commit();
        c.close();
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
        WFInstance instance = (WFInstance) wf.initiateWorkflow("SRFLOW", sr);
        assertEquals(3, instance.getCurrentNode().getInt("nodeid"));
        assertTrue(instance.atStoppingPoint());
        assertEquals(2, instance.getActions().count());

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

        MboSetRemote instances = MXServer.getMXServer().getMboSet("WFINSTANCE", ui);
        instances.setWhere("processname = 'SRFLOW' and ownerid = " + sr.getUniqueIDValue());
        WFInstance moved = (WFInstance) instances.getMbo(0);
        moved.applyWorkflowAction(10, "approved");
        instances.save();
        assertEquals(0, ((Number) DBManager.query("select active from wfinstance where processname = 'SRFLOW' and ownerid = ?",
            sr.getUniqueIDValue()).get(0)[0]).intValue());
    }
}
