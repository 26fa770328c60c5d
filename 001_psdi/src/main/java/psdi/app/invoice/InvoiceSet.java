/*
 * Set of invoices; every record it creates is an Invoice, so callers can cast its records to reach
 * isCreditInvoice and isReverseInvoice.
 */
package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class InvoiceSet extends MboSet
{
	public InvoiceSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Invoice(ms);
	}
}
