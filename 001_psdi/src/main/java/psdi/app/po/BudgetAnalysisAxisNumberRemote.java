/*
 * Remote view of one axis a budget is built from, with its sequence, axis number and the budget
 * codes it gives for an organization and site.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface BudgetAnalysisAxisNumberRemote extends MboRemote
{
	public abstract int getSequence() throws RemoteException, MXException;

	public abstract String getBudgetAnalysisAxisNum() throws RemoteException, MXException;

	public abstract Map<String, String> getBudgetCodes(String orgID, String siteID) throws RemoteException, MXException;
}
