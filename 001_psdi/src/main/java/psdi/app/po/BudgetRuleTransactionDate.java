package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class BudgetRuleTransactionDate extends Mbo implements BudgetRuleTransactionDateRemote
{
	public BudgetRuleTransactionDate(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new date is tried after the rule's others: its sequence is one past their highest.
	 */
	public void add() throws MXException, RemoteException
	{
		super.add();
		// Set after super.add so the new row's defaults cannot overwrite it. It is one past the
		// set's highest, so 3 follows 1 and 2.
		setValue("SEQUENCE", 1 + ((BudgetRuleTransactionDateSetRemote) getThisMboSet()).getSequenceMax());
	}

	public String getAttributeName() throws RemoteException, MXException
	{
		return getString("ATTRIBUTENAME");
	}

	public int getSequence() throws RemoteException, MXException
	{
		return getInt("SEQUENCE");
	}
}
