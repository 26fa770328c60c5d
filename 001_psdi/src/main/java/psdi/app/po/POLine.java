package psdi.app.po;

import java.rmi.RemoteException;

import psdi.app.common.purchasing.PurchasingLineMbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * A purchase order line: an item, material or service ordered, and what was received and
 * invoiced against it.
 */
public class POLine extends PurchasingLineMbo implements POLineRemote
{
	public POLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public boolean isServiceType() throws MXException, RemoteException
	{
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
		MboSetRemote invoiceLines = getMboSet("INVOICELINE");
		return new double[] { MXMath.subtract(getDouble("orderqty"), invoiceLines.sum("invoiceqty")),
				MXMath.subtract(getDouble("linecost"), invoiceLines.sum("linecost")) };
	}
}
