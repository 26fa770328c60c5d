package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The tasks a work plan line may be moved to: the work order and its task children (the work
 * orders with a task id), narrowed by the set's query-by-example values.
 */
public class TaskIDPickList extends psdi.mbo.FauxMboSet
{
    private WO wo;
    private boolean loaded = false;

    public TaskIDPickList(WO wo) throws MXException, RemoteException
    {
        super(wo);
        this.wo = wo;
    }

    public void fetchMbos(int toPosition) throws MXException, RemoteException
    {
        // The rows are added by hand, so fetching only once until reset keeps the work order and
        // its tasks from being listed twice.
        if (loaded)
            return;
        loaded = true;
        Filter filter = getFilter();
        // The work order itself is offered only when it has a task id.
        if (!wo.isNull("taskid") && filter.satisfy(wo))
            mboVec.add(wo);
        MboSetRemote children = wo.getMboSet("CHILDREN");
        for (int i = 0; children.getMbo(i) != null; i++)
        {
            MboRemote child = children.getMbo(i);
            // Children marked for deletion are left out, so a line cannot be moved to a task that
            // is being removed.
            if (!child.isNull("taskid") && !child.toBeDeleted() && filter.satisfy(child))
                mboVec.add(child);
        }
    }

    public void reset() throws MXException, RemoteException
    {
        super.reset();
        // Cleared so the next fetch rebuilds the list, for example after the filter values change.
        loaded = false;
    }
}
