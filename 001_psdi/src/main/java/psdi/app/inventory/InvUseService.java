/*
 * Turns a shipment line into a new material receipt. The two public entry points differ only in
 * the issue type they pass to one shared helper, which finds the line, adds a receipt and fills it
 * from the line.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The "INVUSE" service: a shipment line sent from one site is received at (or returned from) the
 * site it was shipped to, as a material receipt of type SHIPRECEIPT (SHIPRETURN).
 */
public class InvUseService extends AppService implements InvUseServiceRemote
{
	public InvUseService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	public MboRemote createShipmentReceipt(UserInfo userInfo, MboSetRemote receiptSet, String shipmentnum, long shipmentlinenum,
			String ownerSysID, String fromSiteID) throws MXException, RemoteException
	{
		return addReceipt(userInfo, receiptSet, shipmentnum, shipmentlinenum, ownerSysID, fromSiteID, "SHIPRECEIPT");
	}

	public MboRemote createShipmentReturn(UserInfo userInfo, MboSetRemote receiptSet, String shipmentnum, long shipmentlinenum,
			String ownerSysID, String fromSiteID) throws MXException, RemoteException
	{
		return addReceipt(userInfo, receiptSet, shipmentnum, shipmentlinenum, ownerSysID, fromSiteID, "SHIPRETURN");
	}

	private MboRemote addReceipt(UserInfo userInfo, MboSetRemote receiptSet, String shipmentnum, long shipmentlinenum,
			String ownerSysID, String fromSiteID, String issueType) throws MXException, RemoteException
	{
		MboSetRemote shipmentLines = getMboSet("SHIPMENTLINE", userInfo);
		// Each value is bound through SqlFormat against its SHIPMENTLINE attribute, so the
		// shipment number and sending site are formatted by their own types rather than pasted
		// into the text.
		SqlFormat sqf = new SqlFormat(userInfo, "shipmentnum = :1 and shipmentlinenum = :2 and fromsiteid = :3");
		sqf.setObject(1, "SHIPMENTLINE", "SHIPMENTNUM", shipmentnum);
		sqf.setLong(2, shipmentlinenum);
		sqf.setObject(3, "SHIPMENTLINE", "FROMSITEID", fromSiteID);
		shipmentLines.setWhere(sqf.format());
		// Only the first matching line is used; if none matches, InvalidShipmentLine is raised
		// with the shipment number and line number as text.
		MboRemote line = shipmentLines.getMbo(0);
		if (line == null)
			throw new MXApplicationException("inventory", "InvalidShipmentLine", new Object[] { shipmentnum, "" + shipmentlinenum });
		// A caller's set lets the receipt go in with its other work; with a null set, a
		// MATRECTRANS set of the service's own takes it, and the add skips the access check.
		MboRemote receipt = (receiptSet != null ? receiptSet : getMboSet("MATRECTRANS", userInfo)).add(MboConstants.NOACCESSCHECK);
		String[] copied = { "shipmentnum", "shipmentlinenum", "itemnum", "itemsetid", "fromsiteid", "fromstoreloc", "tostoreloc", "siteid", "orgid", "unitcost" };
		// Each listed attribute goes to the same-named receipt attribute, so the receipt names the
		// same shipment line, item, storerooms, sites and unit cost as the line.
		receipt.copyValue(line, copied, copied, 11L);
		// The internal type is turned into the ISSUETYP domain's default external value, which is
		// what the receipt stores and later translates back.
		receipt.setValue("issuetype", getMaximoDD().getTranslator().toExternalDefaultValue("ISSUETYP", issueType, receipt), 11L);
		receipt.setValue("ownersysid", ownerSysID, 11L);
		return receipt;
	}
}
