package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Cost adjustments applied across the rows of the set.
 */
public interface InvCostSetRemote extends MboSetRemote
{
	/**
	 * Sets the average cost of each record with a new one (NEWAVGCOST), recording the adjustment.
	 */
	public abstract void adjustAverageCost() throws MXException, RemoteException;

	/**
	 * Sets the standard cost of each record with a new one (NEWSTDCOST), recording the adjustment.
	 */
	public abstract void adjustStandardCost() throws MXException, RemoteException;
}
