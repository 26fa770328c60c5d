package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of the set of inventory usage documents, each added for an owner by use type.
 */
public interface InvUseSetRemote extends MboSetRemote
{
	/**
	 * Adds an inventory usage document (ISSUE, TRANSFER, ...) for the reservation.
	 */
	public abstract MboRemote addInvUse(MboRemote owner, String useType) throws MXException, RemoteException;
}
