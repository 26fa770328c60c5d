package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class BudgetRuleAssociation extends Mbo implements BudgetRuleAssociationRemote, BudgetDataAccessor
{
	public BudgetRuleAssociation(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public String getAttributeName() throws RemoteException, MXException
	{
		return getString("ATTRIBUTENAME");
	}

	/**
	 * A new instance of the class named in DATAACCESSOR, or this association when none is named.
	 */
	public BudgetDataAccessor getDataAccessorInstance() throws RemoteException, MXException
	{
		// With no class named, the association is its own accessor and reads the attribute as a
		// string.
		if (isNull("DATAACCESSOR"))
			return this;
		try
		{
			// A new instance on each call. The class needs a public no-argument constructor and
			// must implement BudgetDataAccessor.
			return (BudgetDataAccessor) Class.forName(getString("DATAACCESSOR")).getConstructor().newInstance();
		}
		catch (Exception e)
		{
			// Any failure, whether a missing class, no such constructor or the wrong type, is
			// reported as invalidDataAccessor with the class name.
			throw new MXApplicationException("budget", "invalidDataAccessor", new Object[] { getString("DATAACCESSOR") }, e);
		}
	}

	/**
	 * The attribute of the transaction, as a string.
	 */
	public Object getValue(MboRemote transaction, String attributeName) throws RemoteException, MXException
	{
		return transaction.getString(attributeName);
	}
}
