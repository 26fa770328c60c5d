package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A craft a labor has (LABORCRAFTRATE), at a skill level and rate, one of them the default.
 */
public class LaborCraftRate extends Mbo implements LaborCraftRateRemote
{
    /**
     * No behaviour beyond Mbo.
     */
    public LaborCraftRate(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
