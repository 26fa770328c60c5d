package psdi.app.po.virtual;

import java.rmi.RemoteException;

import psdi.app.common.virtual.ChangeStatusSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The change status dialog of purchase orders (POCHANGESTATUS, POAPP's Change Status): its row
 * holds the new status, one of POSTATUS, which the PO takes with its status date (APPR approves it,
 * and its lines then take receipts).
 */
public class POChangeStatusSet extends ChangeStatusSet
{
	public POChangeStatusSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
		setupOnFirstUse = true;
	}

	protected MboSetRemote getMboIntoSet(MboRemote mbo) throws MXException, RemoteException
	{
		// The PO is read again by its POID into a new set of the PO object.
		MboSetRemote pos = getMboServer().getMboSet("PO", getUserInfo());
		pos.setWhere(new SqlFormat(mbo, "poid = :poid").format());
		return pos;
	}

	protected void changeMboStatus(MboRemote mbo, MboRemote param) throws MXException, RemoteException
	{
		// The status comes from the dialog's row; the status date is the server's date, not the
		// client's.
		mbo.setValue("status", param.getString("status"));
		mbo.setValue("statusdate", MXServer.getMXServer().getDate(), 11L);
	}
}
