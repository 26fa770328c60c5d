package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The material (item) lines of a job plan; the set knows the job plan that owns them.
 */
public class JobItemSet extends MboSet
{
    /**
     * The job plan the lines belong to (the set's owner, or its owner's), or null.
     */
    public MboRemote jpOwner = null;

    public JobItemSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new JobItem(ms);
    }

    public void setOwner(MboRemote owner) throws MXException, RemoteException
    {
        super.setOwner(owner);
        jpOwner = JobLaborSet.findJobPlan(owner);
    }
}
