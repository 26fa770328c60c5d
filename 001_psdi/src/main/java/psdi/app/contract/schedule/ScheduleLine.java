package psdi.app.contract.schedule;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A line of a contract's payment schedule.
 */
public class ScheduleLine extends Mbo
{
	public ScheduleLine(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The invoice lines already raised against this schedule line.
	 */
	public MboSetRemote getScheduledInvoiceLines() throws MXException, RemoteException
	{
		// The INVOICELINE relationship's where clause decides which invoice lines belong to this
		// line.
		return getMboSet("INVOICELINE");
	}
}
