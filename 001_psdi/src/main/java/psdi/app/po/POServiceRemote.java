package psdi.app.po;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The "PO" service: receipts and returns against purchase order lines.
 */
public interface POServiceRemote extends AppServiceRemote
{
	/**
	 * Adds to the set (a new receipt set when null) a receipt of the PO line: a service receipt
	 * for a service line, a material receipt otherwise.
	 */
	public abstract MboRemote createReceipt(UserInfo userInfo, MboSetRemote receiptSet, String ponum, long polinenum, String revisionnum,
			String ownerSysID, String siteID) throws MXException, RemoteException;

	/**
	 * Adds to the set (a new receipt set when null) a return of the PO line.
	 */
	public abstract MboRemote createReturn(UserInfo userInfo, MboSetRemote receiptSet, String ponum, long polinenum, String revisionnum,
			String ownerSysID, String siteID) throws MXException, RemoteException;

	/**
	 * A return that refers to the receipt returned and to the bin and lot returned from.
	 */
	public abstract MboRemote createReturn(UserInfo userInfo, MboSetRemote receiptSet, String ponum, long polinenum, String revisionnum,
			String ownerSysID, List assets, String siteID, boolean returnHasReference, MboRemote origReceipt, String toBin, String toLot)
			throws MXException, RemoteException;
}
