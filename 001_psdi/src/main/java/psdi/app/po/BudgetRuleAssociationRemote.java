package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Ties a budget rule to one analysis axis: the transaction attribute that gives the axis's part
 * of the budget code, read through the association's data accessor.
 */
public interface BudgetRuleAssociationRemote extends MboRemote
{
	public abstract String getAttributeName() throws RemoteException, MXException;

	/**
	 * BudgetRuleAssociation never answers null here; without a class it returns itself.
	 */
	public abstract BudgetDataAccessor getDataAccessorInstance() throws RemoteException, MXException;
}
