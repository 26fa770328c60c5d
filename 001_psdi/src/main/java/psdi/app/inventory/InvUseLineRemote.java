package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a line of an inventory usage document.
 */
public interface InvUseLineRemote extends MboRemote
{
	/**
	 * True when the line's material must be inspected.
	 */
	public abstract boolean isInspectionRequired() throws MXException, RemoteException;
}
