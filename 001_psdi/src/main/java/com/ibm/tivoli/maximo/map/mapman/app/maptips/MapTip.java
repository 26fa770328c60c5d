package com.ibm.tivoli.maximo.map.mapman.app.maptips;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A map tip of a map (a MAPTIP row) with its menu items. The map's default tips are added before
 * the map has its name, so the tip and its menu items take the name when the map gets it.
 */
public class MapTip extends Mbo
{
	public MapTip(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public void propagateKeyValue(String keyName, String keyValue) throws MXException, RemoteException
	{
		// Other keys are ignored and nothing is set for them.
		if (!keyName.equalsIgnoreCase("MAPNAME"))
			return;
		// Written without access check, validation or action, on the tip and on each of its menu
		// items alike, so they all carry the same map name.
		setValue("MAPNAME", keyValue, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		MboSetRemote menuItems = getMboSet("MAPTIPMENU");
		MboRemote menuItem = null;
		for (int i = 0; (menuItem = menuItems.getMbo(i)) != null; i++)
			menuItem.setValue("MAPNAME", keyValue, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
	}
}
