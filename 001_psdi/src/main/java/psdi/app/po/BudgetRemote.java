/*
 * Remote contract callers use to read a budget's identity and status and to reach its axes and
 * lines; BudgetAnalysisAxisNumberSet refuses to add an axis unless its owner is of this type.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * Remote view of a budget: its number, org, site, status tests, analysis axes and lines.
 */
public interface BudgetRemote extends StatefulMboRemote
{
	public abstract String getBudgetNum() throws RemoteException, MXException;

	public abstract String getOrgID() throws RemoteException, MXException;

	public abstract String getSiteID() throws RemoteException, MXException;

	public abstract boolean isApproved() throws RemoteException, MXException;

	public abstract boolean isCancelled() throws RemoteException, MXException;

	public abstract boolean isClosed() throws RemoteException, MXException;

	public abstract boolean isDraft() throws RemoteException, MXException;

	public abstract boolean isWaitingForApproval() throws RemoteException, MXException;

	/**
	 * The returned set's getSequenceMax gives the highest axis sequence, or 0 when the budget has
	 * no axes.
	 */
	public abstract BudgetAnalysisAxisNumberSetRemote getBudgetAnalysisAxes() throws RemoteException, MXException;

	public abstract BudgetLineSetRemote getLines() throws RemoteException, MXException;
}
