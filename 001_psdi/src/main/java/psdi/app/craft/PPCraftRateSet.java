/*
 * Builds each row as a PPCraftRate, which implements PPCraftRateRemote, so callers of the set
 * reach a craft's premium pay rates through that remote view.
 */
package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The premium pay rates of a craft.
 */
public class PPCraftRateSet extends MboSet
{
    public PPCraftRateSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PPCraftRate(ms);
    }
}
