package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The premium pay rate of a craft (PPCRAFTRATE).
 */
public class PPCraftRate extends Mbo implements PPCraftRateRemote
{
    /**
     * Adds no logic beyond the plain Mbo.
     */
    public PPCraftRate(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
