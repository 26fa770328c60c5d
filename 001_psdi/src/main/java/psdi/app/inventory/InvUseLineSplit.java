package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The part of an inventory usage line taken from one bin, lot or rotating asset.
 */
public class InvUseLineSplit extends Mbo
{
	public InvUseLineSplit(MboSet ms) throws RemoteException
	{
		// Its quantity is what the usage moves from that bin or lot when saved.
		super(ms);
	}
}
