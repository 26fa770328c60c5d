package psdi.common.asyncjob;

/**
 * The asynchronous job cron task for the jobs to run at once (RUNIMMEDIATELY set).
 */
public class AsyncImmediateJobCron extends AsyncJobCron
{
    public boolean isImmediate()
    {
        // Marks this cron task as the one for RUNIMMEDIATELY jobs.
        return true;
    }
}
