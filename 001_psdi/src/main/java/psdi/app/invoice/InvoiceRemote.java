package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of an invoice.
 */
public interface InvoiceRemote extends MboRemote
{
	/**
	 * True for an invoice that reverses another one (REVERSEINVNUM is set).
	 */
	public abstract boolean isReverseInvoice() throws MXException, RemoteException;
}
