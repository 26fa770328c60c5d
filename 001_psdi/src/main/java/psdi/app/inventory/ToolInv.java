package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/**
 * A tool stocked in a storeroom.
 */
public class ToolInv extends Inventory
{
	/**
	 * A tool behaves exactly as the Inventory it extends.
	 */
	public ToolInv(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
