/*
 * Remote view of a material request, with a check for each of three internal statuses.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

/**
 * Remote view of a material request.
 */
public interface MRRemote extends StatefulMboRemote
{
	public abstract boolean isDraft() throws MXException, RemoteException;

	public abstract boolean isWAPPR() throws MXException, RemoteException;

	/**
	 * MR's status handler reserves the stocked lines when the request first moves into APPR.
	 */
	public abstract boolean isAPPR() throws MXException, RemoteException;
}
