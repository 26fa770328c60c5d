/*
 * Set of asset meter reading records, each row built as a MeterReading.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The readings of an asset meter.
 */
public class MeterReadingSet extends MboSet
{
    public MeterReadingSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Each record loaded or added to this set is created here.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MeterReading(ms);
    }
}
