/*
 * Applies pending cost changes to inventory cost records. adjustAverageCost and adjustStandardCost
 * each pass adjustCost the names of the current cost, the new cost and the transaction type.
 * adjustCost then walks every record the set holds.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class InvCostSet extends MboSet implements InvCostSetRemote
{
	public InvCostSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new InvCost(ms);
	}

	public void adjustAverageCost() throws MXException, RemoteException
	{
		adjustCost("avgcost", "newavgcost", "AVGCSTADJ");
	}

	public void adjustStandardCost() throws MXException, RemoteException
	{
		adjustCost("stdcost", "newstdcost", "STDCSTADJ");
	}

	/**
	 * Each record with a new cost different from its cost takes it, and an INVTRANS row of the
	 * transaction type records the old and new cost.
	 */
	private void adjustCost(String costAttribute, String newCostAttribute, String transType) throws MXException, RemoteException
	{
		for (int i = 0; getMbo(i) != null; i++)
		{
			MboRemote cost = getMbo(i);
			// Skips records with no new cost or an unchanged one, so no zero-change transaction is
			// written.
			if (cost.isNull(newCostAttribute) || cost.getDouble(newCostAttribute) == cost.getDouble(costAttribute))
				continue;
			MboRemote trans = cost.getMboSet("INVTRANS").add(NOACCESSCHECK);
			trans.setValue("transtype", getTranslator().toExternalDefaultValue("ITTYPE", transType, cost), 11L);
			trans.setValue("itemnum", cost.getString("itemnum"), 11L);
			trans.setValue("itemsetid", cost.getString("itemsetid"), 11L);
			trans.setValue("storeloc", cost.getString("location"), 11L);
			trans.setValue("siteid", cost.getString("siteid"), 11L);
			trans.setValue("conditioncode", cost.getString("conditioncode"), 11L);
			// The old cost is read before the cost is overwritten below; after the update it would
			// equal the new cost. For example, avgcost 10 and newavgcost 12 give oldcost 10 and
			// newcost 12.
			trans.setValue("oldcost", cost.getDouble(costAttribute), 11L);
			trans.setValue("newcost", cost.getDouble(newCostAttribute), 11L);
			trans.setValue("transdate", getMboServer().getDate(), 11L);
			cost.setValue(costAttribute, cost.getDouble(newCostAttribute), 11L);
			// Clearing the new cost means a repeated call finds nothing left to adjust on this
			// record.
			cost.setValueNull(newCostAttribute, 11L);
		}
	}
}
