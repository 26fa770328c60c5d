package com.ibm.tivoli.maximo.amcrew.app.workorder.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the crew search of an assignment (object ASSIGNCREW).
 */
public interface AssignCrewSetRemote extends NonPersistentMboSetRemote
{
	/**
	 * True makes the next getCrewSet query again; that call clears the flag.
	 */
	public void setRefresh(boolean refresh) throws RemoteException;

	public MboSetRemote getCrewSet() throws MXException, RemoteException;
}
