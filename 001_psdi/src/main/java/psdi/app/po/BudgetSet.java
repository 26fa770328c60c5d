/*
 * Makes each row of a budget set a Budget through getMboInstance, the factory the MboSet base uses
 * to create its rows.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Set of budgets.
 */
public class BudgetSet extends MboSet implements BudgetSetRemote
{
	public BudgetSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Budget(ms);
	}
}
