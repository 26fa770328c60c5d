/*
 * Holds the task relation records of a work order; getMboInstance makes each record of the set a
 * WOTaskRelation.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The task relations (WOTASKRELATION) of a where clause.
 */
public class WOTaskRelationSet extends MboSet
{
    public WOTaskRelationSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Called for each record the set creates or reads.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WOTaskRelation(ms);
    }
}
