package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The operating data of a location (LOCOPER): its priority, meter group and meters.
 */
public class LocOper extends Location
{
    /**
     * Behaves exactly as a Location.
     */
    public LocOper(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }
}
