package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The sites of a map (MAPSITES rows): where the map starts and how far it zooms at each site.
 */
public class MapSitesSet extends MboSet implements MapSitesSetRemote {

	public MapSitesSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		// Site rows are plain Mbo records with no behaviour of their own.
		return new Mbo(ms);
	}

	public MboRemote getMapSite(String siteId) throws MXException, RemoteException {
		MboRemote site = null;
		// Walks the rows until getMbo gives null past the end. A null siteId never matches, so it
		// gives null.
		for (int i = 0; (site = getMbo(i)) != null; i++) {
			if (site.getString("siteid").equals(siteId)) {
				return site;
			}
		}
		return null;
	}
}
