package psdi.common.emailstner;

import psdi.server.SimpleCronTask;

/**
 * The cron task of an e-mail listener (LSNRCRON): each run of an instance reads the mailbox of
 * the INBOUNDCOMMCFG row that names the instance and turns its new mails into records.
 */
public class LSNRCronTask extends SimpleCronTask
{
    private EmailListnerTask listener = null;

    public void cronAction() throws Exception
    {
        // One listener per task object, reused by later runs; its logger and run-as user are set
        // afresh every run.
        if (listener == null)
            listener = new EmailListnerTask();
        listener.setLogger(getCronTaskLogger());
        listener.setRunAsUserInfo(getRunasUserInfo());
        listener.performTask(getName(), getCrontaskInstance().getString("instancename"));
    }
}
