package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a material receipt (or transfer) into a storeroom.
 */
public interface MatRecTransRemote extends MboRemote
{
	/**
	 * True for TRANSFER and SHIPTRANSFER, by internal issue type.
	 */
	public abstract boolean isTransfer() throws MXException, RemoteException;
}
