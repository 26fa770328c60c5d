package psdi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A5: the server records its session in SERVERSESSION; an instance activated after the start
 * runs on its schedule once the cron task manager reloads it, and stops when deactivated.
 */
public class CronTaskManagerTest
{
    @Test
    public void sessionAndReload() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        assertEquals(1, DBManager.query("select serversessionid from serversession where servername = ?",
            mx.getName()).size());
        System.setProperty("mxe.crontask.donotrun", "");
        try
        {
            DBManager db = DBManager.server();
            db.update("insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active)"
                + " values ('CRONMONITOR', 'FAST', '1s', 'MAXADMIN', 0)");
            mx.getCronTaskManager().reload("CRONMONITOR", "FAST");
            db.update("update crontaskinstance set active = 1 where instancename = 'FAST'");
            mx.getCronTaskManager().reload("CRONMONITOR", "FAST");
            long end = System.currentTimeMillis() + 10000;
            while (runs() == 0 && System.currentTimeMillis() < end)
                Thread.sleep(200);
            assertTrue(runs() > 0);
            db.update("update crontaskinstance set active = 0 where instancename = 'FAST'");
            mx.getCronTaskManager().reload("CRONMONITOR", "FAST");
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

    private static int runs() throws Exception
    {
        return DBManager.query("select activity from crontaskhistory where instancename = 'FAST'").size();
    }
}
