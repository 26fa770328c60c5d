/*
 * Holds the labor rows a where clause selects, each one built as a Labor.
 */
package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The labor records (LABOR rows) of a where clause.
 */
public class LaborSet extends MboSet
{
    public LaborSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Factory for the set's rows: each is a new Labor bound to the set given.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Labor(ms);
    }
}
