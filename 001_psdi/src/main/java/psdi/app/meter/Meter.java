package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A meter (METER): its type (METERTYPE) tells whether its readings add up (CONTINUOUS), measure a
 * level (GAUGE) or take a value of its domain (CHARACTERISTIC).
 */
public class Meter extends Mbo implements MeterRemote
{
    public Meter(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * False when METERTYPE is null. Otherwise the internal value of the METERTYPE domain is
     * compared, so a synonym value still matches its type.
     */
    private boolean isType(String maxType) throws MXException, RemoteException
    {
        return !isNull("metertype") && getTranslator().toInternalString("METERTYPE", getString("metertype"), this).equals(maxType);
    }

    public boolean isContinuous() throws MXException, RemoteException
    {
        return isType("CONTINUOUS");
    }

    public boolean isGauge() throws MXException, RemoteException
    {
        return isType("GAUGE");
    }

    public boolean isCharacteristic() throws MXException, RemoteException
    {
        return isType("CHARACTERISTIC");
    }
}
