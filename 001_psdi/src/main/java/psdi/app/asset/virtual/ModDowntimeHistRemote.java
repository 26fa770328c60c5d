/*
 * Remote interface through which callers bind a downtime period to its asset and its start and end
 * status rows, lock either date, and write the period back to those rows.
 */
package psdi.app.asset.virtual;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface ModDowntimeHistRemote extends MboRemote
{
    public void setAssetMbo(AssetRemote asset) throws RemoteException;

    public void setStartAssetStatus(MboRemote status) throws MXException, RemoteException;

    public void setEndAssetStatus(MboRemote status) throws MXException, RemoteException;

    public void makeStartAssetStatusReadonly() throws RemoteException;

    public void makeEndAssetStatusReadonly() throws RemoteException;

    public void writeChangesToAssetStatus() throws MXException, RemoteException;
}
