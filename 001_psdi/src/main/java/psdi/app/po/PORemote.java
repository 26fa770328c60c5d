package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of a purchase order.
 */
public interface PORemote extends MboRemote
{
	/**
	 * The PO's status as its internal POSTATUS value.
	 */
	public abstract String getInternalStatus() throws MXException, RemoteException;

	/**
	 * True for a PO between two sites of the company (INTERNAL).
	 */
	public abstract boolean isInternal() throws MXException, RemoteException;

	/**
	 * Sets RECEIPTS to NONE, PARTIAL or COMPLETE from the receipt completion of the PO's lines,
	 * the given line as it stands now.
	 */
	public abstract void determineReceiptStatus(POLineRemote poLine) throws MXException, RemoteException;

	/**
	 * The requisition lines given become lines of a PO; the two forms differ in which PO receives
	 * them.
	 */
	public abstract void copyPRToNewPO(MboSetRemote prLines) throws MXException, RemoteException;

	public abstract void copyPRToCurrentPO(MboSetRemote prLines) throws MXException, RemoteException;
}
