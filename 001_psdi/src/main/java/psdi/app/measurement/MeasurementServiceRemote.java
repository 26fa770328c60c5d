/*
 * Remote view of the measurement service's unit conversion: 1 for equal units, 0 when no
 * conversion row exists.
 */
package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

public interface MeasurementServiceRemote extends AppServiceRemote
{
    public double getConversionFactor(UserInfo userInfo, String fromUnit, String toUnit) throws MXException, RemoteException;
}
