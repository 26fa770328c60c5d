/*
 * Adapts a business-object set to the serializer's MboIterator walk, passing count and positional
 * reads straight to the set; skipping rows is offered only when the set is a kernel MboSet.
 */
package psdi.iface.mos;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The records of a set.
 */
public class MboSetIterator implements MboIterator {

	private MboSetRemote mboSet;

	public MboSetIterator(MboSetRemote mboSet) {
		this.mboSet = mboSet;
	}

	public MboSetRemote getMboSet() {
		return mboSet;
	}

	public int count() throws MXException, RemoteException {
		return mboSet.count();
	}

	public MboRemote get(int index) throws MXException, RemoteException {
		return mboSet.getMbo(index);
	}

	/**
	 * The kernel's sets keep the rows they fetched; nothing changes.
	 */
	public void setDiscardable() {
	}

	public boolean canSkipRows() {
		return mboSet instanceof MboSet;
	}

	/**
	 * The cast is unchecked, so callers must first get true from canSkipRows.
	 */
	public void setSkipFirstNRows(int rows) {
		((MboSet) mboSet).setSkipFirstNRows(rows);
	}
}
