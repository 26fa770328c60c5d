/*
 * Remote contract of the INVUSE service for receipts made from shipment lines. Both methods take
 * the caller's user, an optional receipt set, the shipment line's keys and the sending site, and
 * return the added receipt.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The "INVUSE" service: receipts and returns of material shipped between sites.
 */
public interface InvUseServiceRemote extends AppServiceRemote
{
	public abstract MboRemote createShipmentReceipt(UserInfo userInfo, MboSetRemote receiptSet, String shipmentnum, long shipmentlinenum,
			String ownerSysID, String fromSiteID) throws MXException, RemoteException;

	public abstract MboRemote createShipmentReturn(UserInfo userInfo, MboSetRemote receiptSet, String shipmentnum, long shipmentlinenum,
			String ownerSysID, String fromSiteID) throws MXException, RemoteException;
}
