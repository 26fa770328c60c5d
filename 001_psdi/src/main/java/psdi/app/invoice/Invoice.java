package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An invoice: a vendor's bill, with its lines and their cost distribution.
 */
public class Invoice extends Mbo implements InvoiceRemote
{
	public Invoice(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * True when the document type is, internally, CREDIT.
	 */
	public boolean isCreditInvoice() throws MXException, RemoteException
	{
		// The comparison uses the internal value, so any external value that maps to CREDIT
		// counts.
		return getTranslator().toInternalString("INVTYPE", getString("documenttype"), this).equalsIgnoreCase("CREDIT");
	}

	public boolean isReverseInvoice() throws MXException, RemoteException
	{
		// A blank REVERSEINVNUM means an ordinary invoice.
		return !isNull("reverseinvnum");
	}
}
