/*
 * Starts the shared test server and a local GreenMail SMTP server, and points JavaMail's system
 * properties at that server. It seeds an overdue instance and a recipient through plain JDBC, runs
 * the monitor instance once by hand, and then checks the mail, the history row and the last-run
 * stamp. The finally block stops the SMTP server and clears both properties, so later tests in the
 * same JVM see neither.
 */
package psdi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The cron task manager runs the CRONMONITOR instance of the seed rows through
 * CronTask/SimpleCronTask; the monitor finds an instance that missed its schedule and mails its
 * emailaddr parameter. The run is recorded in LASTRUN and CRONTASKHISTORY.
 */
public class CronMonitorCronTaskTest
{
    @Test
    public void overdueInstanceIsMailed() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        // Port 0 leaves the port for the mail server to choose, which is why the port property is
        // read back from it rather than written as a constant.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try
        {
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            Connection c = DBManager.server().newConnection();
            Statement s = c.createStatement();
            // A five-minute schedule with a last run long past makes this instance overdue, so the
            // monitor has something to report; its name appears in the mail body as
            // CRONMONITOR.LATE.
            s.execute("insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, lastrun)"
                + " values ('CRONMONITOR', 'LATE', '5m', 'MAXADMIN', 1, timestamp '2000-01-01 00:00:00')");
            s.execute("update crontaskparam set value = 'ops@example.com' where instancename = 'CRONMONITOR01'");
            // Committed and closed before runNow, because rows left uncommitted on this connection
            // would not be visible on the connection the task reads through.
            c.commit();
            c.close();

            mx.getCronTaskManager().runNow("CRONMONITOR", "CRONMONITOR01");

            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage m = smtp.getReceivedMessages()[0];
            assertEquals("ops@example.com", m.getAllRecipients()[0].toString());
            assertEquals("Cron task monitor", m.getSubject());
            assertTrue(String.valueOf(m.getContent()).contains("CRONMONITOR.LATE"));
            List<Object[]> h = DBManager.query("select activity from crontaskhistory where instancename = 'CRONMONITOR01'");
            // The first history row of the monitor instance is expected to record an ACTION
            // activity for the run that sent the mail.
            assertEquals("ACTION", h.get(0)[0]);
            assertTrue(DBManager.query("select lastrun from crontaskinstance where instancename = 'CRONMONITOR01'")
                .get(0)[0] != null);
        }
        finally
        {
            smtp.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
        }
    }
}
