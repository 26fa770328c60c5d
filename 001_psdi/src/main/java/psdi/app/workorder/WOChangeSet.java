/*
 * Builds each record of the set as a WOChange through getMboInstance, so the set differs from
 * WOSet only in the record type it creates.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The WOCHANGE records of a where clause.
 */
public class WOChangeSet extends WOSet
{
    public WOChangeSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WOChange(ms);
    }
}
