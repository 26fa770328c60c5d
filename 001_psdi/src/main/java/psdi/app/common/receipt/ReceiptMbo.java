package psdi.app.common.receipt;

import java.rmi.RemoteException;

import psdi.app.item.InvVendor;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * Base of the receipts (material and service) against purchase order lines.
 */
public abstract class ReceiptMbo extends Mbo
{
	public ReceiptMbo(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The purchase order of the receipt (PONUM, POREVISIONNUM, POSITEID), or null.
	 */
	public PORemote getPO() throws MXException, RemoteException
	{
		// The PO's number, revision and site come from the receipt's PONUM, POREVISIONNUM and
		// POSITEID.
		return (PORemote) getMboSet("$receiptpo", "PO", "ponum = :ponum and revisionnum = :porevisionnum and siteid = :positeid").getMbo(0);
	}

	/**
	 * Counts a saved receipt on its PO line: the line's received quantity (in order units) and
	 * received total cost (in the PO's currency) grow by the receipt's (a stored one's by their
	 * change), the line tells whether its
	 * receipts are complete, the PO takes its receipt state and its received total cost, which
	 * now counts this receipt, and the item's vendor records take the line's unit cost.
	 */
	protected void receiveOnPOLine() throws MXException, RemoteException
	{
		PORemote po = getPO();
		// A receipt without a PO is counted nowhere.
		if (po == null)
			return;
		MboSetRemote lines = po.getMboSet("POLINE");
		for (int i = 0; lines.getMbo(i) != null; i++)
		{
			POLineRemote line = (POLineRemote) lines.getMbo(i);
			// Every line of the PO is read, but only the line with the receipt's line number is
			// changed.
			if (line.getInt("polinenum") != getInt("polinenum"))
				continue;
			// Only the change from the initial value is added, so a receipt saved again adds just
			// its difference. Dividing by the conversion turns receipt units into order units: 24
			// received at conversion 12 adds 2. A null conversion counts as 1.
			line.setValue("receivedqty", MXMath.add(line.getDouble("receivedqty"), MXMath.divide(MXMath.subtract(getDouble("quantity"), getMboInitialValue("quantity").asDouble()), line.isNull("conversion") ? 1 : line.getDouble("conversion"))), 11L);
			// The line cost is counted the same way, as a change, in the PO's currency.
			line.setValue("receivedtotalcost", MXMath.add(line.getDouble("receivedtotalcost"), MXMath.subtract(getDouble("currencylinecost"), getMboInitialValue("currencylinecost").asDouble())), 11L);
			// Runs after the received quantity and cost are set on the line.
			line.receiptComplete();
			po.determineReceiptStatus(line);
			updateLastCost(po, line);
		}
		// the first read of the total runs its field class (FldPOReceivedTotalCost.initValue), which
		// sums the PO's receipts, this one included
		po.getDouble("receivedtotalcost");
	}

	/**
	 * The vendor records of the line's item (INVVENDOR of the line's vendor, else the PO's, of the
	 * line's condition or of none) take the line's unit cost and the receipt's date as their last
	 * cost and date (InvVendor.updateLastCost).
	 */
	private void updateLastCost(PORemote po, MboRemote line) throws MXException, RemoteException
	{
		// A line without an item has no vendor records to update.
		if (line.isNull("itemnum"))
			return;
		SqlFormat sqf = new SqlFormat(line, "itemnum = :itemnum and itemsetid = :itemsetid and vendor = :1 and orgid = :orgid and (conditioncode = :conditioncode or conditioncode is null)");
		// The line's vendor is used, else the PO's.
		sqf.setObject(1, "INVVENDOR", "VENDOR", line.isNull("vendor") ? po.getString("vendor") : line.getString("vendor"));
		MboSetRemote vendors = getMboSet("$receiptinvvendor", "INVVENDOR", sqf.format());
		for (int i = 0; vendors.getMbo(i) != null; i++)
			((InvVendor) vendors.getMbo(i)).updateLastCost(line.getDouble("unitcost"), isNull("transdate") ? MXServer.getMXServer().getDate() : getDate("transdate"));
	}

	/**
	 * The PO line received against (PONUM, POLINENUM, POREVISIONNUM, POSITEID), or null.
	 */
	public MboRemote getPOLine() throws MXException, RemoteException
	{
		// Without a PO number or a line number there is nothing to look up.
		if (isNull("ponum") || isNull("polinenum"))
			return null;
		SqlFormat sqf = new SqlFormat(this, "ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid");
		return getMboSet("$receiptpoline", "POLINE", sqf.format()).getMbo(0);
	}

	/**
	 * The cost line of the PO line that this receipt was split to (COSTLINENUM), or null.
	 */
	public MboRemote getPOCostReference() throws MXException, RemoteException
	{
		// A receipt not split to a cost line has no cost reference.
		if (isNull("costlinenum"))
			return null;
		SqlFormat sqf = new SqlFormat(this, "ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid and costlinenum = :costlinenum");
		return getMboSet("$receiptpocost", "POCOST", sqf.format()).getMbo(0);
	}
}
