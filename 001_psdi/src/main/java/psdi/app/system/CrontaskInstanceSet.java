package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of cron task instances (the class MAXOBJECT names for CRONTASKINSTANCE).
 * <p>
 * Written by part A for its cron task manager; it belongs to part E3, which completes it.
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
}
