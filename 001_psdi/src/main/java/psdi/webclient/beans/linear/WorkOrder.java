package psdi.webclient.beans.linear;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** One work order of the asset's work orders, shown as a data set with the work order as its element. */
class WorkOrder extends DataSet
{
	private final MboRemote workOrder;

	WorkOrder(LinearClientSession session, MboRemote workOrder, DataSetInfo setInfo, CacheLvcMsgDesc lvcInfo, DataSet parent)
			throws RemoteException, MXException
	{
		// The set's id is the work order's value of the attribute mapped to the "id" role.
		super(session, workOrder, setInfo, workOrder.getString(setInfo.attributes.get("id")), parent);
		this.workOrder = workOrder;
		this.lvcInfoMsgUtil = lvcInfo;
	}

	@Override
	public synchronized void loadData() throws MXException, RemoteException
	{
		// Loads once, so the work order is added as an element a single time even when asked
		// again.
		if (loaded)
			return;
		loaded = true;
		addElement(parent, workOrder, lvcInfoMsgUtil);
	}
}
