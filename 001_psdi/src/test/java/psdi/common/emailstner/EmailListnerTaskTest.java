/*
 * Tests run the e-mail listener cron instance end to end against GreenMail running in this JVM.
 * setUp starts the server fixture and GreenMail, and inserts a person, that person's e-mail and a
 * cron task instance. It then saves an INBOUNDCOMMCFG record that reads GreenMail's IMAP port.
 * Each test puts mails straight into the help mailbox, runs the instance once with runNow, and
 * checks the ticket, worklog, longdescription and inboundcomm rows by SQL. All tests share one
 * mailbox and one database, so each finds its records by a subject or description no other test
 * uses. The last test swaps the JNDI context factory for a proxy whose lookup hands back a JMS
 * stub.
 */
package psdi.common.emailstner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The e-mail listener's cron instance reads a mailbox (GreenMail on this machine): a new
 * mail from a known person becomes a service request reported by that person; a mail whose
 * subject names the request is added to its work log; formatted mails create, update or query records.
 */
public class EmailListnerTaskTest
{
    /**
     * Shared by every test: it is started once in setUp and stopped in tearDown, and it holds both
     * the mails delivered to the listener and the mails the listener sends back.
     */
    private static GreenMail mail;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        // Port 0 is passed for both servers; the ports actually used are read back from the
        // running servers after start.
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
        mail.start();
        // JavaMail system properties, so mail the listener sends, such as the answer to the query
        // mail, reaches GreenMail's SMTP server and can be read back in
        // formattedMailsUpdateAndQuery.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        // The login and password must match the emailaddress and emailpassword values saved in the
        // config below.
        mail.setUser("help@example.com", "help@example.com", "secret");
        int port = mail.getImap().getPort();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into person (personid, displayname, status, personuid) values ('LSJOE', 'Joe', 'ACTIVE', personseq.nextval)");
        s.execute("insert into email (personid, emailaddress, isprimary, emailid) values ('LSJOE', 'joe@example.com', 1, emailseq.nextval)");
        // The task and instance names must match the crontaskname and crontaskinstance in the
        // config and the names passed to runNow.
        s.execute("insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid)"
            + " values ('LSNRCRON', 'LSNR01', '5m,*,*,*,*,*,*,*,*,*', 'MAXADMIN', 1, crontaskinstanceseq.nextval)");
        c.commit();
        c.close();
        // the listener made as a record, active and reading INBOX unless told otherwise
        MboSetRemote cfgs = MXServer.getMXServer().getMboSet("INBOUNDCOMMCFG", MXServerFixture.admin());
        MboRemote cfg = cfgs.add();
        // The "##" delimiter is what marks a ticket id in a subject. If the ticket id were 1001,
        // the reply subject would be "##1001## still jammed".
        String[][] values = { { "emailaddress", "help@example.com" }, { "mailserver", "127.0.0.1" }, { "port", String.valueOf(port) },
            { "protocol", "imap" }, { "emailpassword", "secret" }, { "objkeydelimiter", "##" },
            { "preprocessor", "psdi.common.emailstner.LSNRSubjectPreprocessor" }, { "crontaskname", "LSNRCRON" }, { "crontaskinstance", "LSNR01" } };
        for (String[] v : values)
            cfg.setValue(v[0], v[1]);
        cfgs.save();
    }

    @AfterClass
    public static void tearDown()
    {
        // Skips stopping GreenMail when setUp failed before it was assigned.
        if (mail != null)
            mail.stop();
        // Clears the properties so later code in the same JVM does not try to send to the stopped
        // server.
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    /**
     * Sends from the known address, so the sender resolves to LSJOE.
     */
    private static void deliver(String subject, String body) throws Exception
    {
        deliver("joe@example.com", subject, body);
    }

    private static void deliver(String from, String subject, String body) throws Exception
    {
        // The session gets empty properties because the message is never sent over SMTP. It is
        // stored directly in the help mailbox, where the next IMAP read finds it.
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress("help@example.com"));
        m.setSubject(subject);
        m.setText(body);
        mail.getManagers().getUserManager().getUserByEmail("help@example.com").deliver(m);
    }

    @Test
    public void mailBecomesServiceRequest() throws Exception
    {
        deliver("Printer on floor 2 is jammed", "Paper stuck in tray 3.");
        // The assertions that follow rely on the mail having been processed by the time runNow
        // returns.
        MXServer.getMXServer().getCronTaskManager().runNow("LSNRCRON", "LSNR01");

        // Finds the ticket by its description, which must equal the mail's subject; reportedby and
        // reportedemail come from the sender's address.
        List<Object[]> sr = DBManager.query("select ticketid, reportedby, reportedemail from ticket where description = 'Printer on floor 2 is jammed'");
        assertEquals(1, sr.size());
        assertEquals("LSJOE", sr.get(0)[1]);
        assertEquals("joe@example.com", sr.get(0)[2]);
        // The inboundcomm row for the mail holds the new ticket's id as its objectkey.
        List<Object[]> comm = DBManager.query("select status, objectkey from inboundcomm where subject = 'Printer on floor 2 is jammed'");
        assertEquals("SUCCESS", comm.get(0)[0]);
        assertEquals(sr.get(0)[0], comm.get(0)[1]);

        // a reply naming the request is added to its work log, and a mail is read once
        deliver("##" + sr.get(0)[0] + "## still jammed", "Now tray 2 as well.");
        // This second run reads the same mailbox again. The count at the end checks that the reply
        // is recorded once.
        MXServer.getMXServer().getCronTaskManager().runNow("LSNRCRON", "LSNR01");
        // Matches the subject's tail only, so the test does not depend on how the delimited id
        // prefix is stored in the work log description.
        assertEquals(1, DBManager.query("select 1 from worklog where recordkey = ? and description like '%still jammed'", sr.get(0)[0]).size());
        // the reply's text is kept as the entry's details
        assertEquals(1, DBManager.query("select 1 from longdescription where ldownertable = 'WORKLOG' and ldtext like 'Now tray 2 as well.%'").size());
        assertEquals(1, DBManager.query("select 1 from inboundcomm where subject like '%still jammed'").size());
    }

    /**
     * A mail from a sender who is no person, or one that names a request that does not exist,
     * makes no request: the first is an error, the second invalid.
     */
    @Test
    public void unknownSenderAndUnknownRequestAreRefused() throws Exception
    {
        // Both mails go through one run. The stranger's address is in no email row, and NOSUCH is
        // a ticket id that was never created.
        deliver("stranger@example.org", "Please help", "Anything.");
        deliver("##NOSUCH## about my request", "More.");
        MXServer.getMXServer().getCronTaskManager().runNow("LSNRCRON", "LSNR01");

        assertEquals("ERROR", DBManager.query("select status from inboundcomm where subject = 'Please help'").get(0)[0]);
        assertEquals("INVALID", DBManager.query("select status from inboundcomm where subject = '##NOSUCH## about my request'").get(0)[0]);
        assertEquals(0, DBManager.query("select 1 from ticket where description in ('Please help', '##NOSUCH## about my request')").size());
    }

    /**
     * A formatted mail creates the record it describes with its values; the mail keeps the record's number.
     */
    @Test
    public void formattedMailCreatesItsRecord() throws Exception
    {
        // Formatted body: the lines between the begin and end markers are NAME=value pairs, each
        // followed by a line holding ";". LSNRACTION picks the action, LSNRAPPLIESTO picks the
        // object, and the other pairs become attribute values.
        deliver("New request", "#MAXIMO_EMAIL_BEGIN\nLSNRACTION=CREATE\n;\nLSNRAPPLIESTO=SR\n;\nDESCRIPTION=Broken chair in room 4\n;\n"
            + "REPORTEDPRIORITY=2\n;\n#MAXIMO_EMAIL_END\n");
        MXServer.getMXServer().getCronTaskManager().runNow("LSNRCRON", "LSNR01");

        List<Object[]> sr = DBManager.query("select reportedpriority, ticketid from ticket where description = 'Broken chair in room 4'");
        assertEquals(1, sr.size());
        // Goes through Number because the JDBC driver decides the Java type of the numeric column.
        assertEquals(2, ((Number) sr.get(0)[0]).intValue());
        Object[] comm = DBManager.query("select status, objectkey from inboundcomm where subject = 'New request'").get(0);
        assertEquals("SUCCESS", comm[0]);
        assertEquals(sr.get(0)[1], comm[1]);
    }

    /**
     * A formatted update mail sets its values on the record its condition selects; a query mail
     * (in the XML form) is answered by mail with the columns it asks for.
     */
    @Test
    public void formattedMailsUpdateAndQuery() throws Exception
    {
        // The target request is created through the MBO layer, so its ticketid is only known after
        // the save.
        MboSetRemote srs = MXServer.getMXServer().getMboSet("SR", MXServerFixture.admin());
        MboRemote sr = srs.add();
        sr.setValue("description", "Leaking tap in kitchen");
        srs.save();
        String id = sr.getString("ticketid");
        // The ticket id is quoted inside the where condition the listener uses to select the
        // record.
        deliver("Raise priority", "#MAXIMO_EMAIL_BEGIN\nLSNRACTION=UPDATE\n;\nLSNRAPPLIESTO=SR\n;\nLSNRWHERECONDITION=ticketid = '" + id
            + "'\n;\nREPORTEDPRIORITY=1\n;\n#MAXIMO_EMAIL_END\n");
        // The same fields in XML form. LSNRRESULTCOLUMNS names the columns the answer mail lists.
        deliver("Which requests", "<MAXIMOEMAILCONTENT><LSNRACTION>QUERY</LSNRACTION><LSNRAPPLIESTO>SR</LSNRAPPLIESTO>"
            + "<LSNRWHERECONDITION>ticketid = '" + id + "'</LSNRWHERECONDITION><LSNRRESULTCOLUMNS>TICKETID,DESCRIPTION</LSNRRESULTCOLUMNS>"
            + "</MAXIMOEMAILCONTENT>");
        MXServer.getMXServer().getCronTaskManager().runNow("LSNRCRON", "LSNR01");

        assertEquals(1, ((Number) DBManager.query("select reportedpriority from ticket where ticketid = ?", id).get(0)[0]).intValue());
        assertEquals("SUCCESS", DBManager.query("select status from inboundcomm where subject = 'Which requests'").get(0)[0]);
        // The last message received for joe's address is taken as the query's answer.
        MimeMessage[] answers = mail.getReceivedMessagesForDomain("joe@example.com");
        MimeMessage answer = answers[answers.length - 1];
        assertEquals("RE: Which requests", answer.getSubject());
        // Each column in the answer appears as NAME=value, with two spaces between the columns.
        assertTrue(String.valueOf(answer.getContent()).contains("TICKETID=" + id + "  DESCRIPTION=Leaking tap in kitchen"));
    }

    /** A queue session the JMS provider refuses leaves no open connection behind it. */
    @Test
    public void refusedQueueSessionClosesItsConnection() throws Exception
    {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        try
        {
            // fail() throws AssertionError, an Error and not an Exception, so the catch below lets
            // it through and the test fails if no exception is thrown.
            JMSConfig.getQSession("jms/lsnrqcf", null);
            fail();
        }
        catch (Exception e)
        {
            // Only Broker.close sets this flag.
            assertTrue(Broker.closed);
        }
        finally
        {
            // Restores the default naming factory for anything that runs afterwards.
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }

    /**
     * Builds a proxy Context in which lookup returns a new Broker for any name; every other
     * Context method returns null.
     */
    public static class Naming implements InitialContextFactory
    {
        public Context getInitialContext(Hashtable<?, ?> environment)
        {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
                (proxy, method, args) -> method.getName().equals("lookup") ? new Broker() : null);
        }
    }

    /** A queue connection factory that is its own connection and refuses every session. */
    public static class Broker
    {
        /**
         * Static, so the test can read it without a reference to the Broker the lookup created;
         * nothing resets it.
         */
        static boolean closed = false;

        /**
         * Returns itself, so closing the connection sets the same flag the test reads.
         */
        public Broker createQueueConnection()
        {
            return this;
        }

        public void start()
        {
        }

        /**
         * Always throws, which drives getQSession down the path where session creation fails.
         */
        public Object createQueueSession(boolean transacted, int acknowledge)
        {
            throw new IllegalStateException("no session");
        }

        public void close()
        {
            closed = true;
        }
    }
}
