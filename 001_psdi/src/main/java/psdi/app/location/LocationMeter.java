package psdi.app.location;

import java.rmi.RemoteException;

import psdi.app.meter.DeployedMeter;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A meter on a location (LOCATIONMETER); its readings are location meter readings.
 */
public class LocationMeter extends DeployedMeter implements LocationMeterRemote
{
    public LocationMeter(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Reading records of this meter are read and added through this relationship, not
     * METERREADING.
     */
    protected String getReadingRelationship()
    {
        return "LOCMETERREADING";
    }
}
