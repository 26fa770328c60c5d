package psdi.app.common.receipt;

import java.rmi.RemoteException;

import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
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
		return (PORemote) getMboSet("$receiptpo", "PO", "ponum = :ponum and revisionnum = :porevisionnum and siteid = :positeid").getMbo(0);
	}

	/**
	 * Counts a saved receipt on its PO line: the line's received quantity (in order units) and
	 * received total cost (in the PO's currency) grow by the receipt's, the line tells whether its
	 * receipts are complete, and the PO takes its receipt state and its received total cost, which
	 * now counts this receipt.
	 */
	protected void receiveOnPOLine() throws MXException, RemoteException
	{
		PORemote po = getPO();
		if (po == null)
			return;
		MboSetRemote lines = po.getMboSet("POLINE");
		for (int i = 0; lines.getMbo(i) != null; i++)
		{
			POLineRemote line = (POLineRemote) lines.getMbo(i);
			if (line.getInt("polinenum") != getInt("polinenum"))
				continue;
			line.setValue("receivedqty", MXMath.add(line.getDouble("receivedqty"), MXMath.divide(getDouble("quantity"), line.isNull("conversion") ? 1 : line.getDouble("conversion"))), 11L);
			line.setValue("receivedtotalcost", MXMath.add(line.getDouble("receivedtotalcost"), getDouble("currencylinecost")), 11L);
			line.receiptComplete();
			po.determineReceiptStatus(line);
		}
		// the first read of the total runs its field class (FldPOReceivedTotalCost.initValue), which
		// sums the PO's receipts, this one included
		po.getDouble("receivedtotalcost");
	}

	/**
	 * The PO line received against (PONUM, POLINENUM, POREVISIONNUM, POSITEID), or null.
	 */
	public MboRemote getPOLine() throws MXException, RemoteException
	{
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
		if (isNull("costlinenum"))
			return null;
		SqlFormat sqf = new SqlFormat(this, "ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid and costlinenum = :costlinenum");
		return getMboSet("$receiptpocost", "POCOST", sqf.format()).getMbo(0);
	}
}
