package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of a set of item assembly structure rows (ITEMSTRUCT).
 */
public interface ItemStructSetRemote extends MboSetRemote
{
	/**
	 * Drops the structure rows read so far, so that they are read again.
	 */
	public void clearItemStructsVector() throws MXException, RemoteException;
}
