package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of a budget rule: which transaction object and attribute it reads, how the amount
 * moves the budget line, and the where clauses that select its transactions.
 */
public interface BudgetRuleRemote extends MboRemote
{
	/**
	 * How a rule's amount moves a budget line: OPERATION "+" adds, "-" subtracts.
	 */
	public enum Operator
	{
		ADDITION, SUBSTRACTION
	}

	/**
	 * The budget line attribute that the amount goes to, such as ACTDIRMATCOST.
	 */
	public abstract String getType() throws RemoteException, MXException;

	/**
	 * ADDITION adds the amount to the line attribute given by getType; SUBSTRACTION subtracts it.
	 */
	public abstract Operator getOperator() throws RemoteException, MXException;

	public abstract String getObjectName() throws RemoteException, MXException;

	public abstract String getAttributeName() throws RemoteException, MXException;

	public abstract String getRelation2Owner() throws RemoteException, MXException;

	public abstract BudgetRuleTransactionDateSetRemote getTransactionsDates() throws RemoteException, MXException;

	public abstract BudgetRuleAssociationSetRemote getAssocations() throws RemoteException, MXException;

	public abstract MboSetRemote getTransactions() throws RemoteException, MXException;

	public abstract String getWhereClause4FlaggedTransactions() throws RemoteException, MXException;

	/**
	 * Only the unflagged clause is limited to a period; the flagged clause takes none.
	 */
	public abstract String getWhereClause4UnFlaggedTransactions(Period period) throws RemoteException, MXException;

	public abstract String getBudgetCodeForTransaction(MboRemote transaction) throws RemoteException, MXException;

	public abstract boolean hasAllAssociationForAxes(BudgetAnalysisAxisNumberSetRemote axes) throws RemoteException, MXException;
}
