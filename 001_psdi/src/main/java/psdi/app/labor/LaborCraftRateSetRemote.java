/*
 * Remote view of a labor craft rate set, reading and writing the client work date the set keeps.
 */
package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboSetRemote;

public interface LaborCraftRateSetRemote extends MboSetRemote
{
    public Date getClientWorkDate() throws RemoteException;

    public void setClientWorkDate(Date date) throws RemoteException;
}
