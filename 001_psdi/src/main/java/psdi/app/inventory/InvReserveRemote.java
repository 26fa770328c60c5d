package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a reservation of stocked material for a work order or request.
 */
public interface InvReserveRemote extends MboRemote
{
	/**
	 * True when the reservation is back-ordered.
	 */
	public abstract boolean isBackOrdered() throws MXException, RemoteException;

	public abstract void setInvResType(String displayResType) throws MXException, RemoteException;
}
