package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The labor lines of a job plan; the set knows the job plan that owns them.
 */
public class JobLaborSet extends MboSet
{
    /**
     * The job plan the lines belong to (the set's owner, or its owner's), or null.
     */
    public MboRemote jpOwner = null;

    public JobLaborSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new JobLabor(ms);
    }

    public void setOwner(MboRemote owner) throws MXException, RemoteException
    {
        super.setOwner(owner);
        // This is recomputed on every owner change, so it follows the current owner chain.
        jpOwner = findJobPlan(owner);
    }

    /**
     * The job plan among the object and its owners, or null.
     */
    static MboRemote findJobPlan(MboRemote mbo) throws MXException, RemoteException
    {
        // The walk returns the object itself when it is the job plan. It ends at null when no
        // owner up the chain is based on JOBPLAN.
        while (mbo != null && !mbo.isBasedOn("JOBPLAN"))
            mbo = mbo.getOwner();
        return mbo;
    }
}
