package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

/**
 * The default GL accounts of an organization (ACCOUNTDEFAULTS), by the kind of value they
 * default from.
 */
public class AccountDefaultsSet extends MboSet implements AccountDefaultsSetRemote
{
	/**
	 * FinancialService.getAccountDefaults reads these rows by default group, group value and
	 * organization.
	 */
	public AccountDefaultsSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}
}
