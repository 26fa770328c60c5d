/*
 * Drives the cron task manager directly against the shared test server. Rows are written with
 * DBManager, and reload is called after each change so that the manager picks it up. While
 * sessionAndReload runs, it sets mxe.crontask.donotrun empty as a system property, against the ALL
 * that the fixture configures, and it clears the property in finally. Runs are counted as
 * CRONTASKHISTORY rows through runs().
 */
package psdi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The server records its session in SERVERSESSION; an instance activated after the start
 * runs on its schedule once the cron task manager reloads it, and stops when deactivated; a
 * parameter the instance lacks is named in the error of its task.
 */
public class CronTaskManagerTest
{
    @Test
    public void sessionAndReload() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        // Exactly one session row is expected for this server's name, even though every test calls
        // start(); the fixture starts the server only once.
        assertEquals(1, DBManager.query("select serversessionid from serversession where servername = ?",
            mx.getName()).size());
        System.setProperty("mxe.crontask.donotrun", "");
        try
        {
            DBManager db = DBManager.server();
            // Inserted inactive and with no CRONTASKPARAM rows, so the emailaddr lookup below has
            // nothing to find and must throw.
            db.update("insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active)"
                + " values ('CRONMONITOR', 'FAST', '1s', 'MAXADMIN', 0)");
            mx.getCronTaskManager().reload("CRONMONITOR", "FAST");
            try
            {
                ((SimpleCronTask) mx.getCronTaskManager().getCronTask("CRONMONITOR", "FAST")).getParamAsString("emailaddr");
                fail();
            }
            catch (MXException e)
            {
                assertEquals("The cron task CRONMONITOR has no parameter emailaddr.", e.getMessage());
            }
            db.update("update crontaskinstance set active = 1 where instancename = 'FAST'");
            mx.getCronTaskManager().reload("CRONMONITOR", "FAST");
            // Polls every 200 ms for up to ten seconds for the first history row; a one-second
            // schedule should produce a run well inside that window.
            long end = System.currentTimeMillis() + 10000;
            while (runs() == 0 && System.currentTimeMillis() < end)
                Thread.sleep(200);
            assertTrue(runs() > 0);
            db.update("update crontaskinstance set active = 0 where instancename = 'FAST'");
            mx.getCronTaskManager().reload("CRONMONITOR", "FAST");
            // The half-second wait lets a run that is already under way finish before the count is
            // taken; the next two seconds, two schedule periods, must then add no rows.
            Thread.sleep(500);
            int n = runs();
            Thread.sleep(2000);
            assertEquals(n, runs());
        }
        finally
        {
            System.clearProperty("mxe.crontask.donotrun");
        }
    }

    /**
     * An active instance is saved only with a schedule the cron task manager can run.
     */
    @Test
    public void scheduleIsChecked() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        MboSetRemote set = mx.getMboSet("CRONTASKINSTANCE", MXServerFixture.admin());
        MboRemote inst = set.add();
        inst.setValue("crontaskname", "CRONMONITOR");
        inst.setValue("instancename", "TYPO");
        // An unparseable schedule on an active row must make save throw with the message checked
        // below.
        inst.setValue("schedule", "5x");
        inst.setValue("active", true);
        try
        {
            set.save();
            fail();
        }
        catch (MXException e)
        {
            assertEquals("The schedule 5x is not valid.", e.getMessage());
        }
    }

    /**
     * Counts every history row of FAST, whatever its activity, so any run at all raises the
     * number.
     */
    private static int runs() throws Exception
    {
        return DBManager.query("select activity from crontaskhistory where instancename = 'FAST'").size();
    }
}
