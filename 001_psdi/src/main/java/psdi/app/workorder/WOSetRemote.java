/*
 * Exposes three WOSet calls to remote clients: skipping the repair facility on new work orders,
 * reparenting the selection, and listing a row's values across sites.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface WOSetRemote extends MboSetRemote
{
    public void setSkipRepairFacilityOnNewWOs(boolean skip) throws RemoteException;

    public void changeWorkOrderParent(MboRemote newParent) throws MXException, RemoteException;

    public MboSetRemote getListFromAllSites(int row, String attribute) throws MXException, RemoteException;
}
