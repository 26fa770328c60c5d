package psdi.app.ipc;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of the parts (bill of materials) of an illustrated parts catalog.
 */
public interface IpcBomSetRemote extends MboSetRemote
{
	/**
	 * Whether parts without an item may be picked from the catalog.
	 */
	public abstract void prevalidateAllowNoItem(boolean allowNoItem) throws MXException, RemoteException;
}
