package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class POLineSet extends MboSet
{
	public POLineSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Each row of a PO line set is built as a POLine.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new POLine(ms);
	}

	/**
	 * A line is added from its PO (POAPP's lines table, the PO's POLINE set), not on its own.
	 */
	public void canAdd() throws MXException
	{
		super.canAdd();
		// A set with no PO owner can still read and save lines, but adding one throws po/addline.
		if (!(getOwner() instanceof PORemote))
			throw new MXApplicationException("po", "addline");
	}
}
