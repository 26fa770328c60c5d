/*
 * Remote interface of the requisition service, through which clients get requisition lines to copy
 * onto a PO.
 */
package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * Remote view of the purchase requisition service "PR".
 */
public interface PRServiceRemote extends AppServiceRemote
{
	public MboSetRemote getPRLinesForPO(MboRemote po) throws MXException, RemoteException;

	/**
	 * PRService returns null for a null PO and otherwise the same set as getPRLinesForPO.
	 */
	public MboSetRemote getPRLinesForResultPO(MboRemote po) throws MXException, RemoteException;
}
