package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.common.receipt.ReceiptMboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of a receipt set whose pending receipts can be completed together.
 */
public interface MatRecTransSetRemote extends ReceiptMboSetRemote
{
	/**
	 * Completes the receipts of the set waiting for inspection (status WINSP) as of the date.
	 */
	public abstract void approveReceipts(Date statusDate) throws MXException, RemoteException;
}
