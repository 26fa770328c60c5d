package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

/**
 * The GL accounts of the chart of accounts (CHARTOFACCOUNTS).
 */
public class AccountSet extends MboSet implements AccountSetRemote
{
	/**
	 * Adds no behavior of its own to MboSet.
	 */
	public AccountSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}
}
