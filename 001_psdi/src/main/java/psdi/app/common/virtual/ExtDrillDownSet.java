package psdi.app.common.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The set of the drill-down (EXTDRILLDOWN): one object that points at the node of a location
 * and asset hierarchy that is looked at.
 */
public class ExtDrillDownSet extends NonPersistentMboSet
{
	public ExtDrillDownSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		// Each record is an ExtDrillDown, kept only in memory because the set is non-persistent.
		return new ExtDrillDown(ms);
	}
}
