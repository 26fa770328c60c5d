/*
 * Builds escalations on a private table ESCTEST and runs them through the cron task manager,
 * checking both record updates and mailed notifications. Setup creates the table, its sequence,
 * its data dictionary entry and the SETVALUE action ESCPRI1. It also inserts three rows: OLD is
 * NEW and three hours old, RECENT is NEW and current, and CLOSED is old but CLOSED. Each running
 * test activates its escalation with actDeactEscalation before saving, then calls runNow on the
 * instance named ESC plus the escalation name. The mail test points the mail system properties at
 * a local GreenMail server only while it runs.
 */
package psdi.app.escalation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * An escalation activated in its application creates its cron task instance; the cron task
 * manager runs it, and the action of its reference point is applied once to each record that
 * meets the conditions and is past the elapsed time.
 */
public class EscalationTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // reportdate is the event attribute the points time from, and priority is the field the
        // action sets.
        s.execute("create table esctest (code varchar2(10), status varchar2(10), reportdate timestamp, priority integer, esctestid bigint)");
        s.execute("create sequence esctestseq");
        // Registering ESCTEST in MAXOBJECT makes it a known object, unlike NOSUCHOBJ in the
        // refusal test.
        s.execute("insert into maxobject (objectname, entityname) values ('ESCTEST', 'ESCTEST')");
        // ESCPRI1 sets priority to 1 on each record it is applied to.
        s.execute("insert into action (action, type, objectname, value, parameter, actionid) values ('ESCPRI1', 'SETVALUE', 'ESCTEST', '1', 'priority', actionseq.nextval)");
        // Three hours back puts OLD past the elapsed interval of 2 used by the points, which
        // RECENT at the current time is not.
        s.execute("insert into esctest values ('OLD', 'NEW', dateadd(hour, -3, current_timestamp), null, esctestseq.nextval)");
        s.execute("insert into esctest values ('RECENT', 'NEW', current_timestamp, null, esctestseq.nextval)");
        s.execute("insert into esctest values ('CLOSED', 'CLOSED', dateadd(hour, -3, current_timestamp), null, esctestseq.nextval)");
        c.commit();
        c.close();
    }

    /**
     * Adds an escalation with reference point 1, which applies ESCPRI1 once the interval of 2 has
     * passed since reportdate; pointCondition goes in as the point's own event condition. The
     * caller still has to activate and save the escalation.
     */
    private static MboRemote newEscalation(MboSetRemote set, String name, String condition, String pointCondition) throws Exception
    {
        MboRemote esc = set.add();
        esc.setValue("escalation", name);
        esc.setValue("objectname", "ESCTEST");
        esc.setValue("condition", condition);
        MboRemote point = esc.getMboSet("ESCREFPOINT").add();
        point.setValue("refpointnum", 1);
        point.setValue("elapsedinterval", 2);
        point.setValue("eventattribute", "reportdate");
        point.setValue("eventcondition", pointCondition);
        point.setValue("action", "ESCPRI1");
        return esc;
    }

    @Test
    public void activatedEscalationRunsByCron() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("ESCALATION", ui);
        Escalation esc = (Escalation) newEscalation(set, "PRIO", "status = 'NEW'", null);
        // Activation before the save is what creates the cron task instance checked below.
        esc.actDeactEscalation();
        set.save();
        List<Object[]> inst = DBManager.query("select active, schedule from crontaskinstance where crontaskname = 'ESCALATION' and instancename = 'ESCPRIO'");
        // active comes back as a number, so it is read through Number.
        assertEquals(1, ((Number) inst.get(0)[0]).intValue());
        assertEquals("1h,*,0,*,*,*,*,*,*,*", inst.get(0)[1]);

        // runNow runs the instance at once instead of waiting for the schedule. Only OLD both
        // meets status = 'NEW' and is past the elapsed time, so only OLD gets priority 1.
        MXServer.getMXServer().getCronTaskManager().runNow("ESCALATION", "ESCPRIO");
        assertEquals(1, ((Number) DBManager.query("select priority from esctest where code = 'OLD'").get(0)[0]).intValue());
        assertNull(DBManager.query("select priority from esctest where code = 'RECENT'").get(0)[0]);
        assertNull(DBManager.query("select priority from esctest where code = 'CLOSED'").get(0)[0]);

        // a record is handled once: a second run leaves a changed priority as it is
        Connection c = DBManager.server().newConnection();
        // Changing OLD to 5 lets the second run show whether the record is processed again; it
        // stays 5 because it was already handled.
        c.createStatement().execute("update esctest set priority = 5 where code = 'OLD'");
        c.commit();
        c.close();
        MXServer.getMXServer().getCronTaskManager().runNow("ESCALATION", "ESCPRIO");
        assertEquals(5, ((Number) DBManager.query("select priority from esctest where code = 'OLD'").get(0)[0]).intValue());
    }

    /** An object that the data dictionary lacks is refused before the escalation is saved. */
    @Test
    public void escalationOfAnUnknownObjectIsRefused() throws Exception
    {
        MboRemote esc = MXServer.getMXServer().getMboSet("ESCALATION", ui).add();
        try
        {
            // The check fires on setValue of objectname, before any save.
            esc.setValue("objectname", "NOSUCHOBJ");
            fail("an unknown object was taken");
        }
        catch (MXException e)
        {
            assertEquals("BMXAA0001E - OBJECTNAME is not a valid value: NOSUCHOBJ.", e.getMessage());
        }
    }

    /**
     * A point's notification mails its template, the record's values in it, to the template's
     * recipients: a role's address and a person's; a person with no address gets none.
     */
    @Test
    public void notificationMailsTemplateToRecipients() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // ESCP2 gets no EMAIL row, so this recipient has no address to mail to.
        s.execute("insert into person (personid, displayname, personuid) values ('ESCP1', 'Pat', personseq.nextval)");
        s.execute("insert into person (personid, displayname, personuid) values ('ESCP2', 'No mail', personseq.nextval)");
        s.execute("insert into email (personid, emailaddress, isprimary, emailid) values ('ESCP1', 'pat@example.com', 1, emailseq.nextval)");
        s.execute("insert into maxrole (maxrole, type, value, maxroleid) values ('ESCLEAD', 'EMAILADDRESS', 'lead@example.com', maxroleseq.nextval)");
        // :code and :status are filled from the escalated record's fields.
        s.execute("insert into commtemplate (templateid, subject, message, commtemplateid) values ('ESCLATE', 'Record :code late', 'Record :code is still :status.', commtemplateseq.nextval)");
        // Three recipients: a role whose value is an address, a person with an address, and a
        // person without one.
        s.execute("insert into commtmpltsendto (templateid, type, sendtovalue, commtmpltsendtoid) values"
            + " ('ESCLATE', 'ROLE', 'ESCLEAD', commtmpltsendtoseq.nextval), ('ESCLATE', 'PERSON', 'ESCP1', commtmpltsendtoseq.nextval),"
            + " ('ESCLATE', 'PERSON', 'ESCP2', commtmpltsendtoseq.nextval)");
        c.commit();
        c.close();
        // Port 0 lets the server pick a free port, which is read back for mail.smtp.port.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try
        {
            // These properties are global to the JVM, so finally clears them and stops the server.
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            MboSetRemote set = MXServer.getMXServer().getMboSet("ESCALATION", ui);
            Escalation esc = (Escalation) set.add();
            esc.setValue("escalation", "LATE");
            esc.setValue("objectname", "ESCTEST");
            esc.setValue("condition", "status = 'NEW'");
            MboRemote point = esc.getMboSet("ESCREFPOINT").add();
            point.setValue("refpointnum", 1);
            point.setValue("elapsedinterval", 2);
            point.setValue("eventattribute", "reportdate");
            // The notification repeats the point's number 1 and names the template.
            MboRemote notification = point.getMboSet("ESCNOTIFICATION").add();
            notification.setValue("refpointnum", 1);
            notification.setValue("templateid", "ESCLATE");
            esc.actDeactEscalation();
            set.save();

            // Only OLD qualifies, so the template is filled with OLD and NEW.
            MXServer.getMXServer().getCronTaskManager().runNow("ESCALATION", "ESCLATE");
            // Waits up to 5000 ms for two messages; the assertion fails if fewer arrive in time.
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage[] m = smtp.getReceivedMessages();
            assertEquals("Record OLD late", m[0].getSubject());
            assertEquals("Record OLD is still NEW.", String.valueOf(m[0].getContent()).trim());
            // All To headers are joined with a comma; ESCP2 is absent because it has no address.
            assertEquals("lead@example.com, pat@example.com", m[0].getHeader("To", ", "));
        }
        finally
        {
            smtp.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
        }
    }
}
