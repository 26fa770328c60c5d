/*
 * Remote interface through which clients ask an item five yes-or-no questions about how it is
 * handled; any call may fail with MXException or RemoteException.
 */
package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of an item of an item set.
 */
public interface ItemRemote extends MboRemote
{
	public abstract boolean isRotating() throws MXException, RemoteException;

	public abstract boolean isKit() throws MXException, RemoteException;

	public abstract boolean isLotted() throws MXException, RemoteException;

	public abstract boolean isConditionEnabled() throws MXException, RemoteException;

	public abstract boolean isObsolete() throws MXException, RemoteException;
}
