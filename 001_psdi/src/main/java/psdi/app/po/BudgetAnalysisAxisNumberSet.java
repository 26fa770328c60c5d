package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The analysis axes a budget's codes are built from, in sequence order.
 */
public class BudgetAnalysisAxisNumberSet extends MboSet implements BudgetAnalysisAxisNumberSetRemote
{
	public BudgetAnalysisAxisNumberSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new BudgetAnalysisAxisNumber(ms);
	}

	/**
	 * An axis is added only under its budget.
	 */
	public void canAdd() throws MXException
	{
		super.canAdd();
		// The owner is tested at add time, so a set fetched on its own, outside a budget, refuses
		// new axes.
		if (!(getOwner() instanceof BudgetRemote))
			throw new MXApplicationException("budget", "addAxisNumber");
	}

	/**
	 * The highest sequence in the set, or 0 when the set is empty.
	 */
	public int getSequenceMax() throws RemoteException, MXException
	{
		// Starting at 0 makes an empty set answer 0 and keeps the result from going below 0.
		int max = 0;
		for (int i = 0; getMbo(i) != null; i++)
			max = Math.max(max, ((BudgetAnalysisAxisNumberRemote) getMbo(i)).getSequence());
		return max;
	}
}
