package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The purchase requisition service ("PR"): the requisition lines that can be ordered on a PO.
 */
public class PRService extends AppService implements PRServiceRemote
{
	public PRService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The requisition lines of the PO's organization that are on no PO yet.
	 */
	public MboSetRemote getPRLinesForPO(MboRemote po) throws MXException, RemoteException
	{
		MboSetRemote lines = getMboSet("PRLINE", po.getUserInfo());
		// A line with a PONUM is already on a PO, so only lines without one are offered.
		lines.setWhere(new SqlFormat(po, "ponum is null and orgid = :orgid").format());
		return lines;
	}

	/**
	 * The requisition lines that can go on the PO chosen in a result list; none without one.
	 */
	public MboSetRemote getPRLinesForResultPO(MboRemote po) throws MXException, RemoteException
	{
		// With no PO chosen the result is null, not an empty set, so callers must check for it.
		return po == null ? null : getPRLinesForPO(po);
	}
}
