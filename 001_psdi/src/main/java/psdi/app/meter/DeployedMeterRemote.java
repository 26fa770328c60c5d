/*
 * Remote view of a deployed meter row, which can be filled from a meter of a meter group.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface DeployedMeterRemote extends MboRemote
{
    public void meterInGroupToDeployedMeter(MboRemote meterInGroup, boolean addedOnGroupChange, boolean supressUniquenessError)
        throws MXException, RemoteException;
}
