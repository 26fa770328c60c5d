/*
 * Makes each row of a requisition line set a PRLine; the set has no other behaviour of its own.
 */
package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Purchase requisition lines.
 */
public class PRLineSet extends MboSet
{
	public PRLineSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new PRLine(ms);
	}
}
