package psdi.app.contract;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a contract.
 */
public interface ContractRemote extends MboRemote
{
	/**
	 * Throws unless the contract is in force today: started, and not yet ended.
	 */
	public abstract void validateDates() throws MXException, RemoteException;
}
