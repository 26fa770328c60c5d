package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A date attribute of a rule's transactions (ATTRIBUTENAME, or relation.attribute) and the
 * sequence in which the dates are tried.
 */
public interface BudgetRuleTransactionDateRemote extends MboRemote
{
	public abstract String getAttributeName() throws RemoteException, MXException;

	/**
	 * The dates of a rule are tried in order of this sequence.
	 */
	public abstract int getSequence() throws RemoteException, MXException;
}
