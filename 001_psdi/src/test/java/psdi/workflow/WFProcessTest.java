/*
 * Tests workflow processes through the server API. setUp seeds three process definitions (SRFLOW,
 * SRTALK, SRTASK) as wfnode and wfaction rows with plain JDBC, along with the interaction, action,
 * assignment, person group and person rows they use. Each test then adds the WFPROCESS record for
 * one of them, enables it and makes it active. It saves an SR and starts the process with the
 * WORKFLOW service's initiateWorkflow. Assertions read the instance (current node, stopping point,
 * actions) and the database through DBManager.query. ui is set once in setUp and shared by every
 * test, and each test uses its own process name.
 */
package psdi.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.iface.mic.IntegrationContext;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A workflow process is enabled before it is activated and started on a record through the
 * WORKFLOW service: it passes its condition node and waits at its input node; a new revision made
 * active takes over the running instance, whose chosen action then ends it. An interaction node
 * waits for its completion, then leads on to the next input node. The ACTION an action names changes
 * the record, saved with the instance.
 */
public class WFProcessTest
{
    /**
     * Admin user from the fixture, used for every MBO set the tests open.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        java.sql.Connection c = DBManager.server().newConnection();
        java.sql.Statement s = c.createStatement();
        // Each tuple is nodeid, nodetype and an optional condition; quotes in the condition are
        // doubled, so description like 'Needs%' is stored intact.
        String[][] nodes = { { "1", "WFSTART", null }, { "2", "WFCONDITION", "description like 'Needs%'" }, { "3", "WFINPUT", null },
            { "4", "WFSTOP", null } };
        for (String[] n : nodes)
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, condition, wfnodeid) values ('SRFLOW', 1, "
                + n[0] + ", '" + n[1] + "', " + (n[2] == null ? "null" : "'" + n[2].replace("'", "''") + "'") + ", wfnodeseq.nextval)");
        // Each tuple is actionid, owner node, member node and ispositive: 1 runs start to
        // condition, 2 and 3 run condition to input or stop, and 10 and 11 run input to stop,
        // giving node 3 the two actions counted later.
        int[][] actions = { { 1, 1, 2, 1 }, { 2, 2, 3, 1 }, { 3, 2, 4, 0 }, { 10, 3, 4, 1 }, { 11, 3, 4, 0 } };
        for (int[] a : actions)
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, ispositive, wfactionid) values ('SRFLOW', 1, "
                + a[0] + ", " + a[1] + ", " + a[2] + ", " + a[3] + ", wfactionseq.nextval)");
        String[][] flow = { { "1", "WFSTART" }, { "2", "WFINTERACTION" }, { "3", "WFINPUT" }, { "4", "WFSTOP" } };
        for (String[] n : flow)
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values ('SRTALK', 1, " + n[0] + ", '" + n[1]
                + "', wfnodeseq.nextval)");
        // SRTALK's actions are all positive: start to interaction, interaction to input, and 10
        // from input to stop.
        int[][] steps = { { 1, 1, 2 }, { 2, 2, 3 }, { 10, 3, 4 } };
        for (int[] a : steps)
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, ispositive, wfactionid) values ('SRTALK', 1, "
                + a[0] + ", " + a[1] + ", " + a[2] + ", 1, wfactionseq.nextval)");
        // The interaction at node 2 names app SR; the doubled quote keeps reporter's in the
        // directions.
        s.execute("insert into wfinteraction (processname, processrev, nodeid, app, directions, wfinteractionid) values ('SRTALK', 1, 2, 'SR',"
            + " 'Check the reporter''s phone', wfinteractionseq.nextval)");
        // SRTASK assigns the request at its task node 2 to the role SRDESK, the people of group WFDESK
        String[][] task = { { "1", "WFSTART" }, { "2", "WFTASK" }, { "3", "WFSTOP" } };
        for (String[] n : task)
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values ('SRTASK', 1, " + n[0] + ", '" + n[1]
                + "', wfnodeseq.nextval)");
        // Only action 10, from task node 2 to stop, carries the WFINPROG action; action 1 has
        // none.
        for (int[] a : new int[][] { { 1, 1, 2 }, { 10, 2, 3 } })
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, ispositive, action, wfactionid) values ('SRTASK', 1, "
                + a[0] + ", " + a[1] + ", " + a[2] + ", 1, " + (a[0] == 10 ? "'WFINPROG'" : "null") + ", wfactionseq.nextval)");
        // WFINPROG is a STATUS action on SR whose value INPROG is checked in the ticket table
        // later.
        s.execute("insert into action (action, type, objectname, value, actionid) values ('WFINPROG', 'STATUS', 'SR', 'INPROG', actionseq.nextval)");
        s.execute("insert into wfassignment (processname, processrev, nodeid, roleid, wfassignmentid) values ('SRTASK', 1, 2, 'SRDESK', wfassignmentseq.nextval)");
        s.execute("insert into persongroup (persongroup, description, persongroupid) values ('WFDESK', 'Service desk', persongroupseq.nextval)");
        // Both people join WFDESK with resppartygroupseq 1.
        for (String p : new String[] { "WFANN", "WFBOB" })
        {
            s.execute("insert into person (personid, displayname, status) values ('" + p + "', '" + p + "', 'ACTIVE')");
            s.execute("insert into persongroupteam (persongroup, respparty, resppartygroupseq, persongroupteamid) values ('WFDESK', '" + p
                + "', 1, persongroupteamseq.nextval)");
        }
        c.commit();
        c.close();
    }

    /**
     * Reads the active flag of one SRFLOW revision; get(0) needs the WFPROCESS row to be saved
     * already.
     */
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
            // Activation before enabling must throw; the assertTrue(false) fails the test if it
            // does not.
            first.makeProcessActive();
            assertTrue("a process that is not enabled was activated", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            // The error key notenabled identifies the refusal.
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
        // The description starts with Needs, so the condition node passes the instance on to input
        // node 3.
        WFInstance instance = (WFInstance) wf.initiateWorkflow("SRFLOW", sr);
        assertEquals(3, instance.getCurrentNode().getInt("nodeid"));
        assertFalse(instance.atStoppingPoint());
        // Node 3 offers actions 10 and 11.
        assertEquals(2, instance.getActions().count());

        // The new revision is numbered 2 and is saved before it is enabled.
        WFProcessRemote second = (WFProcessRemote) first.createRevision();
        assertEquals(2, second.getInt("processrev"));
        set.save();
        second.enableProcess();
        second.makeProcessActive();
        set.save();
        // Activating revision 2 leaves revision 1 inactive.
        assertEquals(0, active(1));
        assertEquals(1, active(2));

        // resynchronize moves the running instance to revision 2, as the processrev query shows.
        second.resynchronize();
        assertEquals(2, ((Number) DBManager.query("select processrev from wfinstance where processname = 'SRFLOW' and ownerid = ?",
            sr.getUniqueIDValue()).get(0)[0]).intValue());

        MboSetRemote instances = MXServer.getMXServer().getMboSet("WFINSTANCE", ui);
        // The instance is read again by owner id rather than reused from the object above.
        instances.setWhere("processname = 'SRFLOW' and ownerid = " + sr.getUniqueIDValue());
        WFInstance moved = (WFInstance) instances.getMbo(0);
        // Action 10 leads to stop node 4, so after the save the instance is no longer active.
        moved.applyWorkflowAction(10, "approved");
        instances.save();
        assertEquals(0, ((Number) DBManager.query("select active from wfinstance where processname = 'SRFLOW' and ownerid = ?",
            sr.getUniqueIDValue()).get(0)[0]).intValue());
    }

    @Test
    public void interactionNodeWaitsForCompletion() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("WFPROCESS", ui);
        WFProcessRemote process = (WFProcessRemote) set.add();
        process.setValue("processname", "SRTALK");
        process.setValue("processrev", 1);
        process.setValue("objectname", "SR");
        process.enableProcess();
        process.makeProcessActive();
        set.save();
        MboSetRemote srs = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = srs.add();
        sr.setValue("description", "Call back the reporter");
        srs.save();

        // started within an integration call, the instance is left for the REST layer
        IntegrationContext context = IntegrationContext.createCurrentContext();
        WFInstance instance;
        try
        {
            instance = (WFInstance) ((WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW")).initiateWorkflow("SRTALK", sr);
            // The started instance is the same object stored under wfinstance in the integration
            // context.
            assertSame(instance, context.getProperty("wfinstance"));
        }
        finally
        {
            // The context is destroyed in finally, so it is removed even when the assertion fails.
            IntegrationContext.destroyCurrentContext();
        }
        // The instance waits at interaction node 2, not at a stopping point.
        assertEquals(2, instance.getCurrentNode().getInt("nodeid"));
        assertFalse(instance.atStoppingPoint());
        assertEquals("SR", instance.getCurrentNode().getMboSet("INTERACTION").getMbo(0).getString("app"));

        // Completing the interaction follows action 2 to input node 3.
        instance.interactionComplete();
        assertEquals(3, instance.getCurrentNode().getInt("nodeid"));
        assertFalse(instance.atStoppingPoint());
        // Action 10 goes to stop node 4, which is a stopping point.
        instance.applyWorkflowAction(10, null);
        assertTrue(instance.atStoppingPoint());
        instance.getThisMboSet().save();
        assertEquals(0, ((Number) DBManager.query("select active from wfinstance where processname = 'SRTALK' and ownerid = ?",
            sr.getUniqueIDValue()).get(0)[0]).intValue());
    }

    /**
     * A task node assigns the record to the people of its role (MAXROLE, here all members of a
     * person group); the action taken from the node completes their assignments.
     */
    @Test
    public void taskNodeAssignsTheRolesPeople() throws Exception
    {
        MboSetRemote roles = MXServer.getMXServer().getMboSet("MAXROLE", ui);
        MboRemote role = roles.add();
        role.setValue("maxrole", "SRDESK");
        role.setValue("type", "PERSONGROUP");
        role.setValue("value", "WFDESK");
        // The role resolves to every member of person group WFDESK, broadcast to each of them.
        role.setValue("isbroadcast", true);
        roles.save();
        MboSetRemote set = MXServer.getMXServer().getMboSet("WFPROCESS", ui);
        WFProcessRemote process = (WFProcessRemote) set.add();
        process.setValue("processname", "SRTASK");
        process.setValue("processrev", 1);
        process.setValue("objectname", "SR");
        process.enableProcess();
        process.makeProcessActive();
        set.save();
        MboSetRemote srs = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = srs.add();
        sr.setValue("description", "Replace the badge reader");
        srs.save();

        WFInstance instance = (WFInstance) ((WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW")).initiateWorkflow("SRTASK", sr);
        // At the task node the instance is at a stopping point right after it starts.
        assertTrue(instance.atStoppingPoint());
        String assigned = "select assigncode, assignstatus from wfassignment where ownertable = 'SR' and ownerid = ? order by assigncode";
        java.util.List<Object[]> rows = DBManager.query(assigned, sr.getUniqueIDValue());
        assertEquals(2, rows.size());
        // One ACTIVE assignment per person, ordered by assigncode: WFANN then WFBOB.
        assertEquals("WFANN ACTIVE WFBOB ACTIVE", rows.get(0)[0] + " " + rows.get(0)[1] + " " + rows.get(1)[0] + " " + rows.get(1)[1]);

        // the action, taken on the instance read again, changes the request's status with the instance
        instance = (WFInstance) ((WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW")).getActiveInstances(sr).getMbo(0);
        instance.applyWorkflowAction(10, "replaced");
        instance.getThisMboSet().save();
        rows = DBManager.query(assigned, sr.getUniqueIDValue());
        // Taking action 10 turns both assignments COMPLETE.
        assertEquals("COMPLETE COMPLETE", rows.get(0)[1] + " " + rows.get(1)[1]);
        // WFINPROG set the SR's status to INPROG, stored in ticket under the SR's unique id.
        assertEquals("INPROG", DBManager.query("select status from ticket where ticketuid = ?", sr.getUniqueIDValue()).get(0)[0]);
        // The status change also adds a tkstatus row, found by the SR's ticketid.
        assertEquals(1, DBManager.query("select 1 from tkstatus where ticketid = ? and status = 'INPROG'", sr.getString("ticketid")).size());
    }
}
