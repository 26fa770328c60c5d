/*
 * Creates receipts and returns against purchase order lines, and each create method leads to
 * addReceipt. That method looks up the PO line by PO number, line number, revision and site. It
 * then picks a service or material receipt set from the line type and fills the new row's keys,
 * site, organization and issue type. The longer createReturn then adds a reference to the original
 * receipt and the bin and lot.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.List;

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
 * The "PO" service.
 */
public class POService extends AppService implements POServiceRemote
{
	public POService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	public MboRemote createReceipt(UserInfo userInfo, MboSetRemote receiptSet, String ponum, long polinenum, String revisionnum,
			String ownerSysID, String siteID) throws MXException, RemoteException
	{
		return addReceipt(userInfo, receiptSet, ponum, polinenum, revisionnum, ownerSysID, siteID, "RECEIPT");
	}

	public MboRemote createReturn(UserInfo userInfo, MboSetRemote receiptSet, String ponum, long polinenum, String revisionnum,
			String ownerSysID, String siteID) throws MXException, RemoteException
	{
		return addReceipt(userInfo, receiptSet, ponum, polinenum, revisionnum, ownerSysID, siteID, "RETURN");
	}

	/**
	 * The receipt reference is set only when returnHasReference is true and an original receipt is
	 * given; a null bin or lot leaves that field as addReceipt left it.
	 */
	public MboRemote createReturn(UserInfo userInfo, MboSetRemote receiptSet, String ponum, long polinenum, String revisionnum,
			String ownerSysID, List assets, String siteID, boolean returnHasReference, MboRemote origReceipt, String toBin, String toLot)
			throws MXException, RemoteException
	{
		MboRemote ret = createReturn(userInfo, receiptSet, ponum, polinenum, revisionnum, ownerSysID, siteID);
		if (returnHasReference && origReceipt != null)
			ret.setValue("receiptref", origReceipt.getUniqueIDValue(), 11L);
		if (toBin != null)
			ret.setValue("tobin", toBin, 11L);
		if (toLot != null)
			ret.setValue("tolot", toLot, 11L);
		return ret;
	}

	private MboRemote addReceipt(UserInfo userInfo, MboSetRemote receiptSet, String ponum, long polinenum, String revisionnum,
			String ownerSysID, String siteID, String issueType) throws MXException, RemoteException
	{
		MboSetRemote poLines = getMboSet("POLINE", userInfo);
		// All four keys are bound as parameters, so the PO line is matched on PO number, line
		// number, revision and site together.
		SqlFormat sqf = new SqlFormat(userInfo, "ponum = :1 and polinenum = :2 and revisionnum = :3 and siteid = :4");
		sqf.setObject(1, "POLINE", "PONUM", ponum);
		sqf.setLong(2, polinenum);
		sqf.setObject(3, "POLINE", "REVISIONNUM", revisionnum);
		sqf.setObject(4, "POLINE", "SITEID", siteID);
		poLines.setWhere(sqf.format());
		POLineRemote poLine = (POLineRemote) poLines.getMbo(0);
		// When no line matches, InvalidPOLineNum is thrown with the line number and PO number as
		// message arguments, before any receipt row is added.
		if (poLine == null)
			throw new MXApplicationException("po", "InvalidPOLineNum", new Object[] { "" + polinenum, ponum });
		boolean service = poLine.isServiceType();
		// A caller's set is used as given; without one, a fresh SERVRECTRANS or MATRECTRANS set is
		// opened for the user, to match the line type.
		MboSetRemote receipts = receiptSet != null ? receiptSet : getMboSet(service ? "SERVRECTRANS" : "MATRECTRANS", userInfo);
		// NOACCESSCHECK adds the row without the set's access check.
		MboRemote receipt = receipts.add(MboConstants.NOACCESSCHECK);
		receipt.setValue("ponum", ponum, 11L);
		receipt.setValue("polinenum", polinenum, 11L);
		receipt.setValue("porevisionnum", revisionnum, 11L);
		receipt.setValue("positeid", siteID, 11L);
		// The receiving site is the line's TOSITEID, or the PO's site when that is null; POSITEID
		// keeps the PO's site either way.
		receipt.setValue("siteid", poLine.isNull("tositeid") ? siteID : poLine.getString("tositeid"), 11L);
		receipt.setValue("orgid", poLine.getString("orgid"), 11L);
		// The internal issue type, RECEIPT or RETURN, is turned into the ISSUETYP value the
		// receipt stores.
		receipt.setValue("issuetype", getMaximoDD().getTranslator().toExternalDefaultValue("ISSUETYP", issueType, receipt), 11L);
		receipt.setValue("ownersysid", ownerSysID, 11L);
		// Only material receipts take the item, condition, unit cost and storeroom from the line;
		// service receipts carry just the keys set above.
		if (!service)
		{
			String[] copied = { "itemnum", "itemsetid", "conditioncode", "unitcost" };
			receipt.copyValue(poLine, copied, copied, 11L);
			receipt.setValue("tostoreloc", poLine.getString("storeloc"), 11L);
		}
		return receipt;
	}
}
