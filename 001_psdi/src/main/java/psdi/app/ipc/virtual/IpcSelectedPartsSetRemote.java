package psdi.app.ipc.virtual;

import java.rmi.RemoteException;

import psdi.app.mr.MRLineSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of the parts picked from an illustrated parts catalog, handed back to the record
 * they were picked for.
 */
public interface IpcSelectedPartsSetRemote extends MboSetRemote
{
	/**
	 * Adds the picked parts as lines of the material request.
	 */
	public abstract void returnDesktopReqs(MRLineSet mrLines) throws MXException, RemoteException;

	/**
	 * Adds the picked parts as planned materials of the work order.
	 */
	public abstract void returnWorkOrderPlans(MboSetRemote plans) throws MXException, RemoteException;

	/**
	 * Adds the picked parts as actual materials of the work order.
	 */
	public abstract void returnWorkOrderActuals(MboSetRemote actuals) throws MXException, RemoteException;
}
