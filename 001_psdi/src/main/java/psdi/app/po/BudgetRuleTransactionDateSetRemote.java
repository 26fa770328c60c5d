package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote set of a budget rule's transaction date attributes, each row naming an ATTRIBUTENAME with
 * a sequence.
 */
public interface BudgetRuleTransactionDateSetRemote extends MboSetRemote
{
	/**
	 * The highest sequence of the rule's dates, 0 when it has none.
	 */
	public abstract int getSequenceMax() throws RemoteException, MXException;

	/**
	 * The where clause, on the transaction object, that keeps the transactions with a date in the
	 * period.
	 */
	public abstract String createWhereClauseForPeriod(Period period, String transactionObject) throws RemoteException, MXException;
}
