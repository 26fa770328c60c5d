/*
 * Remote contract of the INVENTORY service: default lot numbers, unit-of-measure conversion for an
 * item, and issues of an item from a storeroom into a given set.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The "INVENTORY" service: issues, receipts, balances, counts and reconciliation of stocked items.
 */
public interface InventoryServiceRemote extends AppServiceRemote
{
	public abstract String getDefaultLotNum(MboRemote mbo) throws MXException, RemoteException;

	/**
	 * The factor between two units of measure, for the item of the given item set.
	 */
	public abstract double getConversionFactor(UserInfo userInfo, String fromUOM, String toUOM, String itemSetID, String itemNum) throws MXException, RemoteException;

	public abstract MboRemote createIssue(UserInfo userinfo, MboSetRemote mboset, String itemnum, String tostoreloc, String siteid, String ownersysid) throws MXException, RemoteException;
}
