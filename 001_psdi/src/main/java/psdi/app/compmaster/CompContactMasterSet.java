/*
 * A database-backed set of master company contacts; every record it loads or adds is created as a
 * CompContactMaster.
 */
package psdi.app.compmaster;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CompContactMasterSet extends MboSet
{
	public CompContactMasterSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new CompContactMaster(ms);
	}
}
