/*
 * Set of job plans that builds each row as a JobPlan, so a new row starts in DRAFT status through
 * JobPlan.add and answers to the JOBPLANSTATUS list.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The job plans of a where clause.
 */
public class JobPlanSet extends MboSet implements JobPlanSetRemote
{
    public JobPlanSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new JobPlan(ms);
    }
}
