package psdi.app.system;

import java.rmi.RemoteException;
import java.util.ArrayList;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.CronTaskManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * The set of cron task instances (the class MAXOBJECT names for CRONTASKINSTANCE).
 */
public class CrontaskInstanceSet extends MboSet implements CrontaskInstanceSetRemote
{
    public CrontaskInstanceSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new CrontaskInstance(ms);
    }

    /**
     * The instances saved in the transaction, by crontask name and instance name.
     */
    private ArrayList<String[]> saved = new ArrayList<String[]>();

    /**
     * Saves are recorded in order and not merged: an instance saved twice in one transaction is
     * reloaded twice.
     */
    void instanceSaved(String crontaskname, String instancename)
    {
        saved.add(new String[] { crontaskname, instancename });
    }

    /**
     * The cron task manager takes the instances saved (activated, deactivated, rescheduled) once
     * they are committed.
     */
    public void fireEventsAfterDBCommit(MXTransaction txn) throws MXException, RemoteException
    {
        // The commit events of the set run before the cron task manager is told anything.
        super.fireEventsAfterDBCommit(txn);
        CronTaskManager manager = MXServer.getMXServer().getCronTaskManager();
        for (String[] s : saved)
        {
            // With no cron task manager on this server, nothing is reloaded, but the list is still
            // emptied.
            if (manager != null)
                manager.reload(s[0], s[1]);
        }
        // Emptied so that a later commit through the same set does not reload these instances
        // again.
        saved.clear();
    }
}
