/*
 * Builds each row as a SchLeaseView, a lease contract seen through its payment schedule; the set
 * adds no query or rule.
 */
package psdi.app.contract.schedule;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class SchLeaseViewSet extends MboSet
{
	public SchLeaseViewSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new SchLeaseView(ms);
	}
}
