package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A task of a job plan (JOBTASK), numbered by JPTASK; the plan's lines may belong to a task.
 */
public class JobTask extends Mbo implements JobTaskRemote
{
    public JobTask(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The task's job plan: the owner of its set, else (a task read on its own) its JOBPLAN.
     */
    public MboRemote getOwner()
    {
        // The owner is preferred; the JOBPLAN relationship is used only when the task has no
        // owner.
        return getOwnerOrRelated("JOBPLAN");
    }

    /**
     * A task is made under its job plan, as the plan's lines are (its inspection form reads the plan),
     * and keeps the plan's JOBPLANID, by which it finds its plan when read on its own.
     */
    public void add() throws MXException, RemoteException
    {
        // Without a job plan the add is refused, before any field is set.
        MboRemote owner = getOwner();
        if (owner == null)
            throw new MXApplicationException("jobplan", "needjptomodify");
        // A plan with no JOBPLANID leaves the task's field empty.
        if (!owner.isNull("jobplanid"))
            setValue("jobplanid", owner.getLong("jobplanid"), 11L);
    }

    /**
     * A new task, or one given another number, is checked against the plan's other tasks.
     */
    public void appValidate() throws MXException, RemoteException
    {
        super.appValidate();
        // Saved tasks whose number is unchanged are not rechecked.
        if (toBeAdded() || isModified("jptask"))
            validateJPTaskKey();
    }

    /**
     * No other task of the plan may have the same number, organization and site.
     */
    public void validateJPTaskKey() throws MXException, RemoteException
    {
        MboSetRemote tasks = getThisMboSet();
        // Only tasks loaded in this set are compared, and the task itself and those marked for
        // deletion are skipped. Two tasks that swap numbers, 10 and 20, in one save both pass.
        // Numbers compare as exact strings, so "10" and "010" differ.
        for (int i = 0; tasks.getMbo(i) != null; i++)
        {
            MboRemote t = tasks.getMbo(i);
            if (t != this && !t.toBeDeleted() && t.getString("jptask").equals(getString("jptask"))
                    && t.getString("orgid").equals(getString("orgid")) && t.getString("siteid").equals(getString("siteid")))
                throw new MXApplicationException("jobplan", "duplicatetask",
                        new Object[] { getString("jptask"), getString("orgid"), getString("siteid") });
        }
    }
}
