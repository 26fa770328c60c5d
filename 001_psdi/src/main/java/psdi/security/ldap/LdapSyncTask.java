/*
 * Runs one synchronization for a cron task instance. init must run first, because it creates the
 * adapter and synchronizer by reflection from the settings' class names. setConnection and
 * setLogger must come before performTask, which passes these fields on. performTask connects, runs
 * the synchronizer, closes the directory context, and records a message for the task history.
 */
package psdi.security.ldap;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import psdi.security.UserInfo;
import psdi.util.logging.MXLogger;

/**
 * One directory synchronization of a cron task instance: its adapter (SynchAdapter) connects to
 * the directory, its synchronizer (SynchClass) copies the users and groups into the database.
 */
public class LdapSyncTask
{
    private String taskName;
    private String instanceName;
    private LoadSyncSettings settings = null;
    private DefaultLdapSyncAdapter adapter = null;
    private AbstractLdapSynchronizer synchronizer = null;
    private MXLogger logger = null;
    private MXLogger sqlLogger = null;
    private Connection con = null;
    private UserInfo userInfo = null;
    private String historyMsg = null;

    public LdapSyncTask(String taskName, String instanceName) throws RemoteException
    {
        this.taskName = taskName;
        this.instanceName = instanceName;
    }

    public String getTaskName()
    {
        return taskName;
    }

    public String getTaskInstanceName()
    {
        return instanceName;
    }

    public void init(LoadSyncSettings settings) throws LdapSyncException
    {
        this.settings = settings;
        try
        {
            // Each class needs a public no-argument constructor and must extend the expected type.
            // An empty or unknown name fails with ClassNotFoundException, which is wrapped.
            adapter = (DefaultLdapSyncAdapter) Class.forName(settings.get("SynchAdapter")).getConstructor().newInstance();
            synchronizer = (AbstractLdapSynchronizer) Class.forName(settings.get("SynchClass")).getConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new LdapSyncException(e);
        }
    }

    public void performTask() throws LdapSyncException
    {
        // Cleared so that a failed run does not report the previous run's message.
        historyMsg = null;
        try
        {
            DirContext ctx = adapter.connect(settings);
            try
            {
                historyMsg = synchronizer.synchronize(ctx, settings, con, logger);
            }
            finally
            {
                // The context is closed even when synchronize throws.
                ctx.close();
            }
        }
        catch (NamingException e)
        {
            // Only directory failures record their message. An LdapSyncException from synchronize
            // leaves historyMsg null.
            historyMsg = e.getMessage();
            throw new LdapSyncException(e);
        }
        // Logged only after a successful run.
        if (logger != null && logger.isInfoEnabled())
            logger.info(taskName + "." + instanceName + ": " + historyMsg);
    }

    public void setLogger(MXLogger logger)
    {
        this.logger = logger;
    }

    public MXLogger getLogger()
    {
        return logger;
    }

    public void setSqlLogger(MXLogger sqlLogger)
    {
        this.sqlLogger = sqlLogger;
    }

    public void setConnection(Connection con)
    {
        this.con = con;
    }

    public void setUserInfo(UserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

    public String getCronTaskHistoryMsg()
    {
        return historyMsg;
    }
}
