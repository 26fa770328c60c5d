package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/**
 * An item that is a tool.
 */
public class ToolItem extends Item
{
	public ToolItem(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
