package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The flags a budget keeps of the transactions posted to its lines.
 */
public class BudgetFlagSet extends MboSet implements BudgetFlagSetRemote
{
	public BudgetFlagSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		// Rows of this set are BudgetFlag.
		return new BudgetFlag(ms);
	}
}
