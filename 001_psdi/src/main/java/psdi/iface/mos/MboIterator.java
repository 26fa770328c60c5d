package psdi.iface.mos;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The records a serializer walks through, by position.
 */
public interface MboIterator {

	/**
	 * The number of records the serializer will walk through.
	 */
	public int count() throws MXException, RemoteException;

	/**
	 * The record at the position, or null past the end.
	 */
	public MboRemote get(int index) throws MXException, RemoteException;

	/**
	 * Says the records need not be kept once they were read.
	 */
	public void setDiscardable() throws MXException, RemoteException;

	/**
	 * Check this before calling setSkipFirstNRows; MboSetIterator's cast fails when this is false.
	 */
	public boolean canSkipRows();

	/**
	 * Leaves the first rows out of the fetch, so position 0 is the first row after them.
	 */
	public void setSkipFirstNRows(int rows) throws MXException, RemoteException;
}
