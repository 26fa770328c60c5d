package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The costs (average, standard, last) of an item of one condition in a storeroom.
 */
public class InvCost extends Mbo implements InvCostRemote
{
	public InvCost(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The cost an issue takes, by the inventory's cost type: the standard cost for STANDARD, the
	 * average cost for AVERAGE, else the last cost.
	 */
	public double getDefaultIssueCost() throws MXException, RemoteException
	{
		// The owning inventory is used when there is one, so its unsaved cost type counts.
		// Otherwise it is fetched by relation.
		MboRemote inventory = getOwner() instanceof Inventory ? getOwner() : getMboSet("INVENTORY").getMbo(0);
		// With no inventory found, the average cost is used.
		String costType = inventory == null ? "AVERAGE" : ((Inventory) inventory).getCostType();
		if (costType.equals("STANDARD"))
			return getDouble("stdcost");
		if (costType.equals("AVERAGE"))
			return getDouble("avgcost");
		// Any cost type other than STANDARD or AVERAGE takes the last cost.
		return getDouble("lastcost");
	}
}
