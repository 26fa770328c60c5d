package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * An area of a map site whose tiles are loaded ahead for use offline (object MAFMAPPRELOADCFG):
 * its name, bounding box, spatial reference and zoom levels.
 */
public class MAFMapPreloadCFG extends Mbo implements MAFMapPreloadCFGRemote
{
	public MAFMapPreloadCFG(MboSet ms) throws RemoteException
	{
		super(ms);
	}
}
