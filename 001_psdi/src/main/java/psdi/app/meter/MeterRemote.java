/*
 * Remote view of a meter, for asking which of its three types it is.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MeterRemote extends MboRemote
{
    /**
     * Meter returns false for all three of these checks when METERTYPE is null.
     */
    public boolean isContinuous() throws MXException, RemoteException;

    public boolean isGauge() throws MXException, RemoteException;

    public boolean isCharacteristic() throws MXException, RemoteException;
}
