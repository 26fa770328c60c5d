package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.NonPersistentMboSet;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * The status change of an inventory usage (INVUSECHANGESTATUS): its one record holds the new
 * status, which the usage takes when it is saved with it.
 */
public class InvUseChangeStatusSet extends NonPersistentMboSet
{
	public InvUseChangeStatusSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The usage takes the new status before the transaction writes it.
	 */
	public void validateTransaction(MXTransaction txn) throws MXException, RemoteException
	{
		super.validateTransaction(txn);
		// Only the first record counts. An empty set, a set with no owner or a blank status leaves
		// the usage's status as it is.
		MboRemote change = getMbo(0);
		MboRemote use = getOwner();
		if (change != null && use != null && !change.isNull("status"))
			use.setValue("status", change.getString("status"));
	}
}
