/*
 * Set of measurements; every row it makes is a Measurement, whose deletion, once saved, updates
 * its point's meter.
 */
package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The measurements of a where clause.
 */
public class MeasurementSet extends MboSet
{
    public MeasurementSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Row factory used by the base set.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Measurement(ms);
    }
}
