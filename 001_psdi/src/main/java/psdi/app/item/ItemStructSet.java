package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class ItemStructSet extends MboSet implements ItemStructSetRemote
{
	public ItemStructSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new ItemStruct(ms);
	}

	/**
	 * Drops the structure rows read so far (an assembly applied to a location changes them), so
	 * that they are read again.
	 */
	public void clearItemStructsVector() throws MXException, RemoteException
	{
		// After the reset, the rows are read again the next time the set is used.
		reset();
	}
}
