package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.common.receipt.ReceiptMbo;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.app.site.SiteServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;
import psdi.util.MXSystemException;

/**
 * A material receipt into a storeroom, from a vendor or by transfer from another storeroom.
 * Saving one adds its quantity to the receiving storeroom's balance (and takes it, over the
 * conversion between their issue units, from the sending storeroom's for a transfer); a receipt
 * against a PO line is counted on the line and its PO.
 */
public class MatRecTrans extends ReceiptMbo implements MatRecTransRemote
{
	public MatRecTrans(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new receipt takes its organization's item set, so that it adds to the item's balances.
	 */
	public void add() throws MXException, RemoteException
	{
		super.add();
		String itemSet = ((SiteServiceRemote) MXServer.getMXServer().lookup("SITE")).getItemSetIdForOrg(getUserInfo(), getString("orgid"));
		if (itemSet != null)
			setValue("itemsetid", itemSet, 11L);
	}

	/**
	 * A stored receipt shows the quantity (in order units) that an inspection of it may accept or
	 * reject (INSPECTEDQTYDSPLY); a record read so is not changed.
	 */
	public void init() throws MXException
	{
		super.init();
		try
		{
			if (!toBeAdded())
				setValue("inspectedqtydsply", MXMath.divide(getDouble("quantity"), isNull("conversion") ? 1 : getDouble("conversion")), 11L);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	public boolean isTransfer() throws MXException, RemoteException
	{
		String issueType = getTranslator().toInternalString("ISSUETYP", getString("issuetype"), this);
		// Shipment transfers count as transfers too, which keeps them off PO lines and takes them
		// from the sending storeroom.
		return issueType.equals("TRANSFER") || issueType.equals("SHIPTRANSFER");
	}

	/**
	 * A new receipt against a PO line takes from the line what it leaves out: its item, storeroom,
	 * GL debit account and conversion, its unit cost (times the exchange rate), the cost of the quantity received
	 * (in the PO's currency, and so the line cost with its taxes and loaded cost) and its status,
	 * waiting for inspection when the line asks for it, else complete. A receipt (RECEIPT) that
	 * names a PO is taken only on a line of that PO while it is approved or in progress. A
	 * shipment's receipt (SHIPRECEIPT) is taken only on a line of the shipment to its site, within
	 * what the line's earlier receipts left, and takes from the line what it leaves out, and its
	 * status, waiting for inspection when its usage line asks for it, else complete.
	 */
	public void appValidate() throws MXException, RemoteException
	{
		super.appValidate();
		String issueType = getTranslator().toInternalString("ISSUETYP", getString("issuetype"), this);
		// Only new non-transfer receipts look up their PO line here. Stored receipts do so only
		// when their quantity changes.
		MboRemote line = toBeAdded() && !isTransfer() ? getPOLine() : null;
		if (line != null && !line.isNull("conversion"))
			setValue("conversion", line.getDouble("conversion"), 11L);
		// a receipt given in order units (RECEIPTQUANTITY, as an integration message gives it) takes its quantity
		if (isModified("receiptquantity"))
			setValue("quantity", MXMath.multiply(getDouble("receiptquantity"), getDouble("conversion")), 11L);
		// a stored receipt whose quantity changes (a message updating it) takes the cost of its new quantity
		boolean requantified = !toBeAdded() && isModified("quantity") && !isTransfer();
		if (requantified)
			line = getPOLine();
		if (toBeAdded() && issueType.equals("SHIPRECEIPT"))
		{
			String shipLine = "shipmentnum = :shipmentnum and shipmentlinenum = :shipmentlinenum and siteid = :siteid";
			MboRemote shipped = getMboSet("$SHIPMENTLINE", "SHIPMENTLINE", shipLine).getMbo(0);
			if (shipped == null)
				throw new MXApplicationException("inventory", "InvalidShipmentLine", new Object[] { getString("shipmentnum"), getString("shipmentlinenum") });
			// What is left is the shipped quantity less the other SHIPRECEIPT receipts on the
			// line, leaving this row out. With 10 shipped and 4 received, 6 are left, so 7 is
			// refused. Returns are not subtracted.
			double left = shipped.getDouble("quantity") - getMboSet("$SHIPRECEIPTS", "MATRECTRANS", shipLine + " and matrectransid <> :matrectransid and issuetype in ("
				+ getTranslator().toExternalList("ISSUETYP", "SHIPRECEIPT", this) + ")").sum("quantity");
			if (getDouble("quantity") > left)
				throw new MXApplicationException("inventory", "shipReceiptMoreThanLeft", new Object[] { getString("shipmentnum"), getString("shipmentlinenum"), "" + left });
			String[] fromLine = { "itemnum", "itemsetid", "fromsiteid", "fromstoreloc", "tostoreloc", "unitcost" };
			// Only blank fields are filled; values already given are kept.
			for (int i = 0; i < fromLine.length; i++)
				if (isNull(fromLine[i]))
					setValue(fromLine[i], shipped.getString(fromLine[i]), 11L);
			InvUseLineRemote useLine = (InvUseLineRemote) getMboSet("INVUSELINE").getMbo(0);
			if (isNull("status"))
				setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", useLine != null && useLine.isInspectionRequired() ? "WINSP" : "COMP", this), 11L);
		}
		if (toBeAdded() && !isNull("ponum") && issueType.equals("RECEIPT"))
		{
			// A PO receipt whose line is not found gets an empty status and is refused like an
			// unapproved PO.
			PORemote po = line == null ? null : getPO();
			String status = po == null ? "" : po.getInternalStatus();
			if (!status.equals("APPR") && !status.equals("INPRG"))
				throw new MXApplicationException("po", "receiptNotOnApprovedLine", new Object[] { getString("ponum"), getString("polinenum") });
		}
		if (line == null)
			return;
		String[] fromLine = { "itemnum", "itemsetid", "storeloc", "gldebitacct" };
		String[] toReceipt = { "itemnum", "itemsetid", "tostoreloc", "gldebitacct" };
		for (int i = 0; i < fromLine.length; i++)
			if (isNull(toReceipt[i]))
				setValue(toReceipt[i], line.getString(fromLine[i]), 11L);
		// A null exchange rate counts as 1. A line unit cost of 5 at rate 2 gives a unit cost of
		// 10.
		double rate = isNull("exchangerate") ? 1 : getDouble("exchangerate");
		if (isNull("unitcost"))
			setValue("unitcost", MXMath.multiply(line.getDouble("unitcost"), rate), 11L);
		if (isNull("actualcost"))
			setValue("actualcost", getDouble("unitcost"), 11L);
		if (isNull("currencylinecost") || requantified)
			setValue("currencylinecost", MXMath.multiply(MXMath.divide(getDouble("quantity"), getDouble("conversion")), line.getDouble("unitcost")), 11L);
		if (isNull("linecost") || requantified)
			setValue("linecost", MXMath.multiply(getDouble("currencylinecost"), rate), NOACCESSCHECK);
		if (isNull("status"))
			setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", ((POLineRemote) line).isInspectionRequired() ? "WINSP" : "COMP", this), 11L);
	}

	/**
	 * Counts the receipt once its row is written, a stored one by the change of its quantity: the
	 * PO's received total sums the stored receipts. A new receipt given no bin takes the receiving
	 * inventory's default bin (BINNUM), from which an issue or transfer given no bin takes.
	 */
	protected void saveRow() throws MXException, RemoteException
	{
		boolean newTrans = toBeAdded();
		// Only a new receipt with no bin takes the receiving inventory's default bin.
		MboRemote inventory = newTrans && isNull("tobin") ? getMboSet("$TOINVENTORY", "INVENTORY",
			"itemnum = :itemnum and itemsetid = :itemsetid and location = :tostoreloc and siteid = :siteid").getMbo(0) : null;
		if (inventory != null)
			setValue("tobin", inventory.getString("binnum"), 11L);
		// For a stored receipt this is the change in quantity: 10 changed to 15 adds 5.
		double added = MXMath.subtract(getDouble("quantity"), getMboInitialValue("quantity").asDouble());
		super.saveRow();
		if ((newTrans || added != 0) && !isTransfer() && !isNull("polinenum"))
			receiveOnPOLine();
		// A stored receipt whose quantity did not change moves no balance.
		if ((!newTrans && added == 0) || isNull("tostoreloc") || isNull("itemnum"))
			return;
		// a shipment transfer is in transit: the shipment's receipt (SHIPRECEIPT) brings it in
		if (!getTranslator().toInternalString("ISSUETYP", getString("issuetype"), this).equals("SHIPTRANSFER"))
			InvBalancesSet.addToBalance(this, getString("tostoreloc"), getString("siteid"), getString("tobin"), getString("tolot"), added);
		// The sending storeroom loses the quantity in its own units: 12 received at conversion 6
		// takes 2. An empty sending site means the receipt's own site.
		if (isTransfer() && !isNull("fromstoreloc"))
			InvBalancesSet.addToBalance(this, getString("fromstoreloc"), getString("fromsiteid").length() == 0 ? getString("siteid") : getString("fromsiteid"), getString("frombin"), getString("fromlot"), -MXMath.divide(added, getDouble("conversion")));
	}
}
