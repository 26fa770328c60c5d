/*
 * Builds each record as a Contract, so users of the set can check through validateDates whether a
 * record is in force today.
 */
package psdi.app.contract;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class ContractSet extends MboSet
{
	public ContractSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Contract(ms);
	}
}
