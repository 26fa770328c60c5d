/*
 * Tests SLA behaviour on a started server, with the database as the only shared state. setUp
 * writes fixture rows over raw JDBC: a SETVALUE action and three service requests, all past their
 * target finish, two of them recorded under SLA GOLD and one of those finished. The first test
 * builds GOLD with a resolution commitment, defines and activates its escalation, runs the
 * escalation's cron instance, and reads back which requests the action changed. The second test
 * inserts a parent and a child SLA with their commitments, then checks checkRelatedSLAs before and
 * after the child's commitment changes.
 */
package psdi.app.sla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * An SLA on service requests defines the escalation of its resolution commitment; activating
 * the SLA activates the escalation, whose cron instance acts on the requests the SLA applies to
 * once their target finish has passed and while they are not finished.
 */
public class SLATest
{
    /**
     * Admin user info, set once in setUp and used by both tests to open business object sets.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        // Plain JDBC writes the fixture rows without business object rules; the commit before
        // close makes them visible to the server's own sessions.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // The action sets internalpriority to 1 on an SR, so a priority of 1 afterwards marks
        // exactly the requests the escalation acted on.
        s.execute("insert into action (action, type, objectname, value, parameter, actionid) values ('SLAPRI1', 'SETVALUE', 'SR', '1', 'internalpriority', actionseq.nextval)");
        // All three requests share a target finish one hour ago and start with no internal
        // priority; they differ only in finish and SLA link.
        for (String id : new String[] { "SLA1", "SLA2", "SLA3" })
            s.execute("insert into ticket (ticketid, class, description, status, historyflag, targetfinish, ticketuid) values ('" + id
                + "', 'SR', 'late', 'NEW', 0, dateadd(hour, -1, current_timestamp), ticketseq.nextval)");
        // SLA2 now has an actual finish, so it counts as finished although it is late.
        s.execute("update ticket set actualfinish = current_timestamp where ticketid = 'SLA2'");
        // Only SLA1 and SLA2 get GOLD records; SLA3 stays outside the SLA. Expected trace: SLA1 is
        // late, unfinished and under GOLD, so it gets priority 1; SLA2 is finished and SLA3 is not
        // under GOLD, so both stay null.
        s.execute("insert into slarecords (slanum, ownertable, ownerid, slarecordsid) select 'GOLD', 'TICKET', ticketuid, slarecordsseq.nextval from ticket where ticketid in ('SLA1', 'SLA2')");
        c.commit();
        c.close();
    }

    @Test
    public void activatedSlaEscalatesLateRequests() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SLA", ui);
        SLA sla = (SLA) set.add();
        sla.setValue("slanum", "GOLD");
        sla.setValue("description", "Gold support");
        sla.setValue("objectname", "SR");
        MboRemote commitment = sla.getMboSet("SLACOMMITMENTS").add();
        commitment.setValue("type", "RESOLUTION");
        commitment.setValue("value", 4);
        commitment.setValue("unitofmeasure", "HOURS");
        // Builds the escalation, which is then reached as the first row of the SLA's ESCALATION
        // set.
        sla.defineEscalation(0);
        MboRemote escalation = sla.getMboSet("ESCALATION").getMbo(0);
        String name = escalation.getString("escalation");
        // The reference point is keyed on TARGETFINISH, which is why the requests' past target
        // finish makes them due.
        MboRemote point = escalation.getMboSet("ESCREFPOINT").getMbo(0);
        assertEquals("TARGETFINISH", point.getString("eventattribute"));
        point.setValue("action", "SLAPRI1");
        set.save();

        // Activation comes after the first save; the second save stores the new status and the
        // escalation's active flag that is asserted next.
        sla.changeStatus("ACTIVE", false);
        set.save();
        assertEquals(1, ((Number) DBManager.query("select active from escalation where escalation = ?", name).get(0)[0]).intValue());

        // The cron instance is named ESC plus the escalation name; the assertions below read the
        // tickets right after it has run.
        MXServer.getMXServer().getCronTaskManager().runNow("ESCALATION", "ESC" + name);
        assertEquals(1, ((Number) DBManager.query("select internalpriority from ticket where ticketid = 'SLA1'").get(0)[0]).intValue());
        assertNull(DBManager.query("select internalpriority from ticket where ticketid = 'SLA2'").get(0)[0]);
        assertNull(DBManager.query("select internalpriority from ticket where ticketid = 'SLA3'").get(0)[0]);

        // an active SLA does not go back to draft
        try
        {
            sla.changeStatus("DRAFT", false);
            // assertTrue with false fails the test if the status change went through.
            assertTrue("an active SLA became a draft", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("CannotChangeStatus", e.getErrorKey());
        }
    }

    /**
     * A commitment of an SLA may not promise less time than the same commitment of its parent
     * SLA; the times compare across units.
     */
    @Test
    public void childCommitmentFitsParent() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into sla (slanum, description, status, objectname, slaid) values ('PARENT', 'Parent', 'DRAFT', 'SR', slaseq.nextval)");
        s.execute("insert into sla (slanum, description, status, objectname, slaid) values ('CHILD', 'Child', 'DRAFT', 'SR', slaseq.nextval)");
        // Parent promises resolution in 8 hours, child in 4; the relatedsla row makes CHILD a
        // child of PARENT.
        s.execute("insert into slacommitments (slanum, type, value, unitofmeasure, slacommitmentsid) values ('PARENT', 'RESOLUTION', 8, 'HOURS', slacommitmentsseq.nextval)");
        s.execute("insert into slacommitments (slanum, type, value, unitofmeasure, slacommitmentsid) values ('CHILD', 'RESOLUTION', 4, 'HOURS', slacommitmentsseq.nextval)");
        s.execute("insert into relatedsla (parentslanum, childslanum, relatedslaid) values ('PARENT', 'CHILD', relatedslaseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote set = MXServer.getMXServer().getMboSet("SLA", ui);
        set.setWhere("slanum = 'CHILD'");
        SLA child = (SLA) set.getMbo(0);
        MboRemote commitment = child.getMboSet("SLACOMMITMENTS").getMbo(0);
        // Four hours against the parent's eight is refused, so the check returns false.
        assertTrue(!child.checkRelatedSLAs(commitment));

        // One day against eight hours now passes, which shows the units are brought together
        // before comparing.
        commitment.setValue("value", 1);
        commitment.setValue("unitofmeasure", "DAYS");
        assertTrue(child.checkRelatedSLAs(commitment));
    }
}
