package psdi.app.po;

import java.rmi.RemoteException;

import psdi.app.common.purchasing.PurchasingLineMbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * A purchase order line: an item, material or service ordered, and what was received and
 * invoiced against it.
 */
public class POLine extends PurchasingLineMbo implements POLineRemote
{
	/**
	 * Adds no state of its own; the set builds one for each purchase order line row.
	 */
	public POLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new line takes the line number after its PO's last, the date it is entered, its PO's
	 * vendor and site (TOSITEID, the site it is received at) and its organization's item set.
	 */
	public void add() throws MXException, RemoteException
	{
		// The number follows the highest line number already in this set, so lines added in one
		// session never share a number.
		setValue("polinenum", (int) getThisMboSet().max("polinenum") + 1, 11L);
		setValue("enterdate", MXServer.getMXServer().getDate(), 11L);
		// A line read on its own has no PO owner, so it keeps whatever vendor and receiving site
		// it was given.
		if (getOwner() instanceof PORemote)
		{
			setValue("vendor", getOwner().getString("vendor"), 11L);
			setValue("tositeid", getOwner().getString("siteid"), 11L);
		}
		super.add();
	}

	/**
	 * The line's PO: the owner of its set, else (a line read on its own) its PO.
	 */
	public MboRemote getOwner()
	{
		return getOwnerOrRelated("PO");
	}

	/**
	 * A line saved on its own (not from its PO's lines) leaves its PO the totals of all its stored
	 * lines: the pre-tax total and each tax's total.
	 */
	protected void saveRow() throws MXException, RemoteException
	{
		// The row is stored first, so the totals read back below take in this line's new values.
		super.saveRow();
		MboRemote po = getOwner();
		// Lines saved from their PO's set return here and leave the PO totals to that set.
		if (getThisMboSet().getOwner() != null || po == null)
			return;
		MboSetRemote lines = po.getMboSet("$savedlines", "POLINE", "ponum = :ponum and revisionnum = :revisionnum and siteid = :siteid");
		// Re-queries the stored lines instead of reusing rows this relationship may have read
		// before.
		lines.reset();
		po.setValue("pretaxtotal", lines.sum("linecost"), 11L);
		// The PO has five tax totals, TOTALTAX1 to TOTALTAX5, each summed from the matching TAXn
		// of the lines.
		for (int i = 1; i <= 5; i++)
			po.setValue("totaltax" + i, lines.sum("tax" + i), 11L);
	}

	/**
	 * A deleted line leaves its PO's pre-tax total, and the requisition lines copied to it point
	 * at no PO line any more (an undeleted one comes back into both).
	 */
	public void delete(long accessModifier) throws MXException, RemoteException
	{
		// The delete flag is set first, so linkPRLines reads the line as deleted and clears the
		// requisition links.
		super.delete(accessModifier);
		updatePreTaxTotal();
		linkPRLines();
	}

	public void undelete() throws MXException, RemoteException
	{
		// The flag is cleared first, so linkPRLines copies the PO number and line number back onto
		// the requisition lines.
		super.undelete();
		updatePreTaxTotal();
		linkPRLines();
	}

	private void updatePreTaxTotal() throws MXException, RemoteException
	{
		if (getOwner() instanceof PORemote)
			getOwner().setValue("pretaxtotal", getThisMboSet().sum("linecost"), 11L);
	}

	private void linkPRLines() throws MXException, RemoteException
	{
		// Visits every requisition line related to this line; getMbo returns null past the last
		// row, which ends the loop.
		MboSetRemote prLines = getMboSet("PRLINE");
		for (int i = 0; prLines.getMbo(i) != null; i++)
			if (toBeDeleted())
			{
				prLines.getMbo(i).setValueNull("ponum", 11L);
				prLines.getMbo(i).setValueNull("polinenum", 11L);
			}
			else
				prLines.getMbo(i).copyValue(this, new String[] { "ponum", "polinenum" }, new String[] { "ponum", "polinenum" }, 11L);
	}

	public boolean isServiceType() throws MXException, RemoteException
	{
		// The value is translated to its internal form, so a site's own synonyms of SERVICE and
		// STDSERVICE also count.
		String lineType = getTranslator().toInternalString("LINETYPE", getString("linetype"), this);
		return lineType.equals("SERVICE") || lineType.equals("STDSERVICE");
	}

	public boolean doPOLineReceiptsExist() throws MXException, RemoteException
	{
		return !getMboSet(isServiceType() ? "SERVRECTRANS" : "MATRECTRANS").isEmpty();
	}

	public boolean isInspectionRequired() throws MXException, RemoteException
	{
		return getBoolean("inspectionrequired");
	}

	/**
	 * A line with an order quantity is complete when the quantity received (in issue units)
	 * reaches it; a service line without one, when the cost received reaches its line cost.
	 */
	public void receiptComplete() throws MXException, RemoteException
	{
		// Example: ORDERQTY 10 and CONVERSION 2 need 20 received; with no conversion, 10 received
		// is enough.
		boolean complete;
		if (isNull("orderqty"))
			complete = getDouble("receivedtotalcost") >= getDouble("linecost");
		else
			complete = getMboSet(isServiceType() ? "SERVRECTRANS" : "MATRECTRANS").sum("quantity") >= MXMath.multiply(getDouble("orderqty"), isNull("conversion") ? 1 : getDouble("conversion"));
		setValue("receiptscomplete", complete, 11L);
	}

	/**
	 * The quantity and the cost of the line not yet invoiced: {orderqty less the quantities of
	 * its invoice lines, linecost less their line costs}.
	 */
	public double[] calculateUnInvoicedQtyCost() throws MXException, RemoteException
	{
		// Example: ORDERQTY 10 with invoice lines for 4 and 3 leaves 3 still to invoice.
		MboSetRemote invoiceLines = getMboSet("INVOICELINE");
		return new double[] { MXMath.subtract(getDouble("orderqty"), invoiceLines.sum("invoiceqty")),
				MXMath.subtract(getDouble("linecost"), invoiceLines.sum("linecost")) };
	}
}
