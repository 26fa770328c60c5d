/*
 * Runs escalations as a scheduled cron task. cronAction builds one EscalationTask on the first run
 * and reuses it afterwards, gives it this cron task's logger on every run, and has it perform the
 * work under the fixed name ESCALATION and the instance name read from the crontask instance
 * record.
 */
package psdi.app.escalation.engine;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.SimpleCronTask;
import psdi.util.logging.MXLogger;

public class EscalationCronTask extends SimpleCronTask
{

    public EscalationCronTask()
    {
    	task = null;
    }

    public void cronAction()
    {
        // The task and its run-as user are kept from the first run onward, so later runs on other
        // platforms keep the user set here.
        if(task == null)
        {
            task = new EscalationTask();
            task.setUserInfo(getUserInfo());
        }
        MXLogger log = getCronTaskLogger();
        task.setLogger(log);
  
        // On SQL Server the run-as user is set again on every run instead of only at creation.
        if(DBManager.getDBPlatform() == DBManager.DBSQLSERVER)
            task.setUserInfo(getUserInfo());
        task.performTask(getName(), getInstanceName());
    }

    public String getName()
    {
        return "ESCALATION";
    }

    public String getInstanceName()
    {
        // Stays null if reading INSTANCENAME fails; that null is then passed on to performTask.
        String instanceName = null;
        CrontaskInstanceRemote instance = getCrontaskInstance();
        try
        {
            instanceName = instance.getString("INSTANCENAME");
        }
        catch(Exception e)
        {
            MXLogger logger = getCronTaskLogger();
            if(logger.isErrorEnabled())
                logger.error("Failed to get instance name for crontask " + getName(), e);
        }
        return instanceName;
    }

    private UserInfo getUserInfo()
    {
        return getRunasUserInfo();
    }

    private EscalationTask task;
}
