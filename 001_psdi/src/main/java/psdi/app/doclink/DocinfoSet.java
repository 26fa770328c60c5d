/*
 * Maps each loaded DOCINFO row to a Docinfo object, so that adding a document gets Docinfo's
 * numbering and creator stamping.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Documents (the class MAXOBJECT names for DOCINFO).
 */
public class DocinfoSet extends MboSet implements DocinfoSetRemote
{
	public DocinfoSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The set framework calls this once per row it creates.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Docinfo(ms);
	}
}
