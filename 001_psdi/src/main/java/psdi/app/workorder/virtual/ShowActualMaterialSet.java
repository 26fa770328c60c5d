package psdi.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;

/**
 * The material issues and returns (MATUSETRANS) of a work order and its tasks, shown as one list.
 */
public class ShowActualMaterialSet extends ShowActualMboSet
{
	public ShowActualMaterialSet(MboRemote owner) throws RemoteException
	{
		// The owner's MATUSETRANS rows, listed together as ShowActualMaterial.
		super(owner, "ShowActualMaterial", "MATUSETRANS");
	}
}
