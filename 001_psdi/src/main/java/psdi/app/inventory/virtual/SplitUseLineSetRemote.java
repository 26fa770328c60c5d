package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of the usage lines being split over bins and lots (SPLITUSELINE).
 */
public interface SplitUseLineSetRemote extends MboSetRemote
{
	/**
	 * Returns null until the usage lines have been set on the server side, because there is
	 * nothing to pair the records with.
	 */
	public MboSetRemote autoSplitRecordSet() throws MXException, RemoteException;

	public void validateSplitLines() throws MXException, RemoteException;
}
