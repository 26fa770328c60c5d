package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The sites of a map (MAPSITES rows).
 */
public interface MapSitesSetRemote extends MboSetRemote {

	/**
	 * The map's row for the site, or null when the map does not serve the site.
	 */
	public MboRemote getMapSite(String siteId) throws MXException, RemoteException;
}
