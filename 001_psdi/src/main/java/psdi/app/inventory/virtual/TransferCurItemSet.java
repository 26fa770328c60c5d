package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class TransferCurItemSet extends NonPersistentMboSet
{
	public TransferCurItemSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new TransferCurItem(ms);
	}

	/**
	 * A saved transfer leaves the set, so the dialog's next opening starts a new one.
	 */
	public void commitTransaction(MXTransaction txn) throws MXException, RemoteException
	{
		// The reset comes after the commit, so the transfer is written before the set drops it.
		super.commitTransaction(txn);
		reset();
	}
}
