/*
 * Represents one cron task instance row. On add it defaults the run-as user and the history flag.
 * On save it checks the schedule of an active instance, saves the row, then records the instance
 * in its set, so the cron task manager reloads it after commit.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A cron task instance (a CRONTASKINSTANCE row).
 */
public class CrontaskInstance extends Mbo implements CrontaskInstanceRemote
{
    public CrontaskInstance(MboSet ms)
    {
        super(ms);
    }

    /**
     * A new instance runs as the user who adds it, and keeps its history.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        setValue("runasuserid", getUserInfo().getUserName(), NOACCESSCHECK);
        setValue("keephistory", true, NOACCESSCHECK);
    }

    protected void save() throws MXException, RemoteException
    {
        // An inactive instance skips the schedule check.
        if (getBoolean("active"))
            DateSelectorUtil.getSleepingTimeInObject(null, null, null, getString("schedule"));
        super.save();
        ((CrontaskInstanceSet) getThisMboSet()).instanceSaved(getString("crontaskname"), getString("instancename"));
    }

    public String getId() throws RemoteException
    {
        try
        {
            return getString("crontaskname") + "." + getString("instancename");
        }
        catch (MXException e)
        {
            // If either name can't be read, the id is empty rather than an exception.
            return "";
        }
    }
}
