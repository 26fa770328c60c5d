/*
 * Holds the work orders waiting for assignment and builds each fetched row as an
 * UnassignedWorkView, so the map can place it.
 */
package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The work orders waiting for assignment (UNASSIGNEDWORKVIEW).
 */
public class UnassignedWorkViewSet extends MboSet {

	public UnassignedWorkViewSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Building each row as an UnassignedWorkView is what makes the set's records GISable.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new UnassignedWorkView(ms);
	}
}
