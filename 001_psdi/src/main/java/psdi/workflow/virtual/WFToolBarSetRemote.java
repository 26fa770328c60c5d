package psdi.workflow.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The workflow buttons of an app's toolbar, shown as the record's workflow process allows.
 * <p>
 * Written by part G for the dynamic toolbar; it belongs to part E3, which completes it.
 */
public interface WFToolBarSetRemote extends MboSetRemote
{
	/**
	 * Takes a process and its new active state, so the buttons follow that process.
	 */
	public void updateProcessStatus(String processName, boolean active) throws MXException, RemoteException;
}
