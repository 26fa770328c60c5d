package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The tasks of a job plan.
 */
public class JobTaskSet extends MboSet implements JobTaskSetRemote
{
    public JobTaskSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new JobTask(ms);
    }

    /**
     * True when the line's task is a task of the set of the line's organization, and of its site
     * or of none.
     */
    public boolean isValidTaskComponentKey(Mbo component) throws MXException, RemoteException
    {
        // A task with no site matches a line of any site in its organization. A task marked for
        // deletion never matches.
        for (int i = 0; getMbo(i) != null; i++)
        {
            MboRemote t = getMbo(i);
            if (!t.toBeDeleted() && t.getString("jptask").equals(component.getString("jptask"))
                    && t.getString("orgid").equals(component.getString("orgid"))
                    && (t.isNull("siteid") || t.getString("siteid").equals(component.getString("siteid"))))
                return true;
        }
        // An empty set gives false for every line.
        return false;
    }
}
