package psdi.workflow.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The workflow buttons of an app's toolbar, shown as the record's workflow process allows.
 */
public interface WFToolBarSetRemote extends MboSetRemote
{
	/**
	 * Passes the named process, and whether it is active, on for the buttons to follow.
	 */
	public void updateProcessStatus(String processName, boolean active) throws MXException, RemoteException;
}
