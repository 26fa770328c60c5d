/*
 * Sets up a three-node workflow ERFLOW on SR whose first action runs the custom action WFNOSTATUS.
 * It then starts the workflow on a new service request and checks the single EVENTRESPONSE row
 * this creates. Nodes, the action and the workflow action are inserted by SQL. The process is then
 * enabled, activated and saved through its business object. The workflow is initiated only after
 * the SR is saved.
 */
package psdi.app.eventresponse;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.workflow.WFProcessRemote;
import psdi.workflow.WorkFlowService;

/**
 * A workflow action that names the custom action psdi.workflow.WorkflowNoStatus registers the
 * record's status changes with the EVENTRESPONSE service as answered by the workflow instance.
 */
public class EventResponseTest
{
    @Test
    public void workflowActionRegistersResponder() throws Exception
    {
        MXServerFixture.start();
        UserInfo ui = MXServerFixture.admin();
        java.sql.Connection c = DBManager.server().newConnection();
        java.sql.Statement s = c.createStatement();
        s.execute("insert into action (action, type, objectname, value, actionid) values ('WFNOSTATUS', 'CUSTOM', 'SR', 'psdi.workflow.WorkflowNoStatus', actionseq.nextval)");
        // Node 1 is the start, 2 an input node and 3 the stop node.
        String[] nodes = { "1, 'WFSTART'", "2, 'WFINPUT'", "3, 'WFSTOP'" };
        for (String n : nodes)
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values ('ERFLOW', 1, " + n + ", wfnodeseq.nextval)");
        // Workflow action 1 leads from node 1 to node 2 on the positive branch and runs
        // WFNOSTATUS, so starting an instance passes through it.
        s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, ispositive, action, wfactionid) values ('ERFLOW', 1, 1, 1, 2, 1, 'WFNOSTATUS', wfactionseq.nextval)");
        c.commit();
        c.close();

        MboSetRemote processes = MXServer.getMXServer().getMboSet("WFPROCESS", ui);
        WFProcessRemote process = (WFProcessRemote) processes.add();
        process.setValue("processname", "ERFLOW");
        process.setValue("processrev", 1);
        process.setValue("objectname", "SR");
        // The process is enabled and made active before save; initiateWorkflow below starts ERFLOW
        // by name.
        process.enableProcess();
        process.makeProcessActive();
        processes.save();

        MboSetRemote srs = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = srs.add();
        sr.setValue("description", "Printer jam");
        // The SR is saved first so it has the unique id that the row's sourceid and targetid are
        // matched against.
        srs.save();
        MboRemote instance = ((WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW")).initiateWorkflow("ERFLOW", sr);

        // The SR's unique id is bound to the ? parameter.
        List<Object[]> rows = DBManager.query("select sourcetable, sourceid, reftable, refid, targetid, eventname, validateactionid"
            + " from eventresponse where sourceid = ?", sr.getUniqueIDValue());
        assertEquals(1, rows.size());
        Object[] row = rows.get(0);
        // The source table is TICKET rather than SR, and the reference is the workflow instance
        // that initiateWorkflow returned.
        assertEquals("TICKET", row[0]);
        assertEquals("WFINSTANCE", row[2]);
        assertEquals(instance.getUniqueIDValue(), ((Number) row[3]).longValue());
        assertEquals(sr.getUniqueIDValue(), ((Number) row[4]).longValue());
        assertEquals("maximo.ticket.statuschange.*", row[5]);
        assertEquals("PVSTATUS", row[6]);
    }
}
