/*
 * Remote contract for the budget line set: creating a line from another record, and the
 * large-update mode in which line values are queued by storeForLargeUpdate and then written in
 * bulk by executeLargeUpdate.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface BudgetLineSetRemote extends MboSetRemote {

	public abstract void createLineFromMbo(MboRemote source,
			String budgetCodeAttributeName, String descriptionAttributeName) throws RemoteException,
			MXException;

	public abstract void setRunningLargeUpdate(boolean newVal);
	public abstract boolean isRunningLargeUpdate();
	public abstract void executeLargeUpdate() throws MXException, RemoteException;
	public abstract void storeForLargeUpdate(String budgetNum, String budgetCode, String orgId, HashMap<String, Double> amounts);
	
}
