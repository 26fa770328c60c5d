package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a material request line.
 */
public interface MRLineRemote extends MboRemote
{
	/**
	 * The line's LINETYPE as its internal value (ITEM, MATERIAL, SERVICE, SPORDER, ...).
	 */
	public abstract String getInternalLineType() throws MXException, RemoteException;

	/**
	 * Links the line to the reservation made for it.
	 */
	public abstract void setInvReserveReference(MboRemote invReserve) throws MXException, RemoteException;
}
