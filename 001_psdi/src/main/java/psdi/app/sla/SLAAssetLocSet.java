/*
 * Makes the rows of this set into SLA coverage rows: getMboInstance hands back a new SLAAssetLoc
 * bound to the given set.
 */
package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The assets and locations SLAs cover (SLAASSETLOC).
 */
public class SLAAssetLocSet extends MboSet
{
    public SLAAssetLocSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new SLAAssetLoc(ms);
    }
}
