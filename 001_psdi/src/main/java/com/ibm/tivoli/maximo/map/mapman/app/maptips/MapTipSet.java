/*
 * Holds a map's tips and builds each row as a MapTip, so a map name set later reaches the tip and
 * its menu items.
 */
package com.ibm.tivoli.maximo.map.mapman.app.maptips;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The map tips of a map.
 */
public class MapTipSet extends MboSet implements MapTipSetRemote
{
	public MapTipSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MapTip(ms);
	}
}
