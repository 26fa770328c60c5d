/*
 * Set of a location's meters; every row it makes is a LocationMeter, whose readings use
 * LOCMETERREADING.
 */
package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The meters of a location.
 */
public class LocationMeterSet extends MboSet
{
    public LocationMeterSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Row factory used by the base set.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new LocationMeter(ms);
    }
}
