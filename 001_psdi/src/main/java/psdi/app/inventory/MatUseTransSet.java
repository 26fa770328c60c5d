package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.workorder.WPItemSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Material issues and returns; the views of a work order's actuals (ShowActualMaterialSet) listen
 * to it.
 */
public class MatUseTransSet extends WPItemSet
{
	public MatUseTransSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * Each record of the set is a MatUseTrans issue or return.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MatUseTrans(ms);
	}
}
