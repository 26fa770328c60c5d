package psdi.common.asyncjob;

/**
 * The asynchronous job cron task for the jobs to run at their SCHEDULETIME (RUNIMMEDIATELY not set).
 */
public class AsyncScheduledJobCron extends AsyncJobCron
{
    public boolean isImmediate()
    {
        // False: this cron task handles jobs that wait for their SCHEDULETIME.
        return false;
    }
}
