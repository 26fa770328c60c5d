package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A share of an invoice line's cost charged to one GL account, by percentage.
 */
public class InvoiceCost extends Mbo
{
	public InvoiceCost(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
