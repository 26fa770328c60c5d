/*
 * Remote task set that can check whether a line names one of its tasks.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface JobTaskSetRemote extends MboSetRemote
{
    public boolean isValidTaskComponentKey(Mbo component) throws MXException, RemoteException;
}
