package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;

/**
 * A line of an invoice.
 */
public class InvoiceLine extends Mbo implements InvoiceLineRemote
{
	public InvoiceLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The line's invoice: the owner of its set, else (a line made on its own) its INVOICE.
	 */
	public MboRemote getOwner()
	{
		return getOwnerOrRelated("INVOICE");
	}
}
