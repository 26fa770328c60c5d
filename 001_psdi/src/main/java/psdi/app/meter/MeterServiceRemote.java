/*
 * Remote view of the meter application service, with two checks.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface MeterServiceRemote extends AppServiceRemote
{
    /**
     * Each check takes the Mbo to be checked and may throw MXException.
     */
    public void meterUniqueToSet(Mbo thisMbo) throws MXException, RemoteException;

    public void meterSequenceUniqueToSet(Mbo thisMbo) throws MXException, RemoteException;
}
