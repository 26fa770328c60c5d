/*
 * A set of pick lists; getMboInstance makes each record the set builds an InvPickList, a stateful
 * record whose statuses come from INVPICKSTATUS.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class InvPickListSet extends MboSet
{
	public InvPickListSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new InvPickList(ms);
	}
}
