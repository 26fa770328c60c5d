package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An analysis axis: the object whose records give budget codes, the attribute holding the code
 * and the one holding its description.
 */
public interface BudgetAnalysisAxisRemote extends MboRemote
{
	public abstract String getObjectName() throws RemoteException, MXException;

	public abstract String getBudgetAnalysisAxisNum() throws RemoteException, MXException;

	/**
	 * Both are attribute names of the object given by getObjectName.
	 */
	public abstract String getAttributeName() throws RemoteException, MXException;

	public abstract String getDescriptionAttributeName() throws RemoteException, MXException;
}
