/*
 * A set of master companies whose records are each created as a CompMaster; it adds no query or
 * rule.
 */
package psdi.app.compmaster;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CompMasterSet extends MboSet
{
	public CompMasterSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new CompMaster(ms);
	}
}
