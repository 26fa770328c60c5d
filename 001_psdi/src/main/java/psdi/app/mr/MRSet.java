/*
 * A MboSet of material requests; getMboInstance makes each fetched or added row an MR.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MRSet extends MboSet
{
	public MRSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * This is called by the framework once for each row.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MR(ms);
	}
}
