package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Reads the value of a budget code part from a transaction. A rule association names a class of
 * its own in DATAACCESSOR; without one the attribute is read as a string.
 */
public interface BudgetDataAccessor
{
	/**
	 * Classes named in DATAACCESSOR need a public no-argument constructor, since they are built by
	 * reflection.
	 */
	public abstract Object getValue(MboRemote transaction, String attributeName) throws RemoteException, MXException;
}
