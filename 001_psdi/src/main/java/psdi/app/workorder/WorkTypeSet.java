/*
 * Holds work type records and makes each row a WorkType; callers reach it through
 * WorkTypeSetRemote.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The work types of an organization.
 */
public class WorkTypeSet extends MboSet implements WorkTypeSetRemote
{
    public WorkTypeSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Called for each record the set creates or reads.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WorkType(ms);
    }
}
