/*
 * Mbo set whose only custom behavior is creating a MAFMapPreloadCFG object for each row; the rest
 * comes from MboSet.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MAFMapPreloadCFGSet extends MboSet implements MAFMapPreloadCFGSetRemote {

	public MAFMapPreloadCFGSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MAFMapPreloadCFG(ms);
	}
	
}
