package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;

/**
 * The tool transactions (TOOLTRANS) of a work order and its tasks, shown as one list.
 */
public class ShowActualToolSet extends ShowActualMboSet
{
	public ShowActualToolSet(MboRemote owner) throws RemoteException
	{
		// Passes this list's object name and TOOLTRANS, the table its rows come from.
		super(owner, "ShowActualTool", "TOOLTRANS");
	}
}
