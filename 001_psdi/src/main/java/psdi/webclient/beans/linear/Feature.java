package psdi.webclient.beans.linear;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** The records of one feature of a linear asset; they are handed in by Features as elements. */
class Feature extends DataSet
{
	Feature(LinearClientSession session, MboRemote mbo, DataSetInfo setInfo, String feature, DataSet parent)
			throws RemoteException, MXException
	{
		super(session, mbo, setInfo, feature, parent);
		// Shares the parent's layer cache, so texts resolved for the parent's records are found
		// here.
		this.lvcInfoMsgUtil = parent.lvcInfoMsgUtil;
	}

	/** The elements come from the parent's records, so loading only marks the set loaded. */
	@Override
	public synchronized void loadData()
	{
		// Never adds anything itself, so calling it again changes nothing.
		loaded = true;
	}
}
