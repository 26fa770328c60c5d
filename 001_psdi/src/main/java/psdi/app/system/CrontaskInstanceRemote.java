package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;

/**
 * A cron task instance (a CRONTASKINSTANCE row): a cron task's class run on its schedule with
 * its parameters (relationship PARAMETER).
 */
public interface CrontaskInstanceRemote extends MboRemote
{
    /**
     * The instance's name: CRONTASKNAME.INSTANCENAME.
     */
    public String getId() throws RemoteException;
}
