package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * A job plan (JOBPLAN): the labor, materials, tools and tasks of a kind of work, copied into the
 * work plans of work orders. Its status (JOBPLANSTATUS) is DRAFT, ACTIVE, INACTIVE or, while a new
 * revision of it is made, PNDREV.
 */
public class JobPlan extends StatefulMbo implements JobPlanRemote
{
    public JobPlan(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected StatusHandler getStatusHandler()
    {
        return new StatusHandler(this);
    }

    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        // No status history set is kept for job plans.
        return null;
    }

    public String getStatusListName()
    {
        return "JOBPLANSTATUS";
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        // A new plan starts in DRAFT, as the external value the JOBPLANSTATUS list gives it. It is
        // set without access check, validation or action, so no transition rules run on add.
        setValue("status", getTranslator().toExternalDefaultValue("JOBPLANSTATUS", "DRAFT", this),
                NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * A labor, material or tool line was added to the plan: the plan counts as changed.
     */
    public void componentAdded()
    {
        setModified(true);
    }

    /**
     * True while the plan is being revised (pending revision): its lines need not match craft
     * rates yet.
     */
    public boolean getRevisedStatus() throws MXException, RemoteException
    {
        // This compares the internal value, so it holds under any external synonym of PNDREV.
        return getInternalStatus().equals("PNDREV");
    }
}
