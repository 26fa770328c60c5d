/*
 * Holds map tip menu items as plain Mbo records, because getMboInstance builds no class of their
 * own for a row.
 */
package com.ibm.tivoli.maximo.map.mapman.app.maptips;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The menu items of map tips (MAPTIPMENU rows).
 */
public class MapTipMenuSet extends MboSet implements MapTipMenuSetRemote {

	public MapTipMenuSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Mbo(ms);
	}
}
