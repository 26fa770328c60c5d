package psdi.server;

/**
 * Runs the cron task instances (CRONTASKINSTANCE) of the server.
 */
public class CronTaskManager
{
    private MXServer server;

    public CronTaskManager(MXServer server)
    {
        this.server = server;
    }

    public void start()
    {
    }

    public void stop()
    {
    }
}
