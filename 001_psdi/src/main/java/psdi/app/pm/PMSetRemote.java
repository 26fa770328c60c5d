/*
 * Remote view of a PM set that exposes batch work generation over its active, due PMs.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface PMSetRemote extends MboSetRemote
{
    public void generateWork(boolean useFrequencyCriteria, int leadTime, boolean reportAll) throws MXException, RemoteException;
}
