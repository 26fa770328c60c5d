/*
 * A MboSet of meters, built from whatever where clause it is given; getMboInstance makes each row
 * a Meter.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The meters of a where clause.
 */
public class MeterSet extends MboSet
{
    public MeterSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Each row becomes a Meter, so its type checks work.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Meter(ms);
    }
}
