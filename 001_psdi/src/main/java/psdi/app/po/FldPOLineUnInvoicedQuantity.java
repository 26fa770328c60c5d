package psdi.app.po;

import java.rmi.RemoteException;

import psdi.app.invoice.InvoiceLineRemote;
import psdi.app.invoice.InvoiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Calculates the uninvoiced quantity of a PO line viewed from an invoice
 * 
 */
public class FldPOLineUnInvoicedQuantity extends MboValueAdapter {

	/**
	 * Constructor matches super 
	 * 
	 * @throws MXException
	 */
	public FldPOLineUnInvoicedQuantity(MboValue mbv) throws MXException {
		super(mbv);
	}

	/**
	 * Set the uninvoiced quantity of the line
	 * 
	 * @throws MXException
	 */
	public void initValue() throws MXException, RemoteException {
		/**
		 * Dont fire for new lines or when the PO is being revised
		 */
		Mbo poLineMbo = getMboValue().getMbo();
		if (poLineMbo.toBeAdded()
				|| MXServer.getBulletinBoard().isPosted("po.REVISEPO",
						poLineMbo.getUserInfo()))
			return;

		/**
		 * Continue if it is an invoice or invoice line
		 */
		if (((poLineMbo.getOwner()) instanceof InvoiceRemote)
				|| ((poLineMbo.getOwner() instanceof InvoiceLineRemote))) {
			/**
			 * Skip when a non-interactive new invoice line already carries a
			 * computed invoice quantity
			 */
			if (!poLineMbo.getUserInfo().isInteractive()) {
				MboRemote invLine = poLineMbo.getOwner();
				if (invLine != null && invLine.isBasedOn("INVOICELINE")) {
					// The invoiceqty check applies only to an owner based on INVOICELINE that is
					// still new, in a non-interactive session.
					if (invLine.toBeAdded()) {
						MboValue invQtyMbv = ((Mbo) invLine)
								.getMboValue("invoiceqty");
						if (invQtyMbv.isModified()
								&& invQtyMbv.isFlagSet(NOSETVALUE))
							return;
					}
				}
			}

			// Runs only when the PO line is viewed from an invoice or an invoice line. The first
			// calculated value is taken as the uninvoiced quantity, and it is written only when
			// orderqty has a value.
			double[] calculatedValues = ((POLine) poLineMbo)
					.calculateUnInvoicedQtyCost();
			if (!getMboValue("orderqty").isNull())
				getMboValue().setValue(calculatedValues[0],
						11L);
		}
	}

}
