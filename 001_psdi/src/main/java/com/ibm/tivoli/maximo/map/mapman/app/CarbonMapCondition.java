/*
 * Custom condition that returns the record's carbon map flag, but only when the provider is
 * SPATIAL, or OPENMAPS with the ARCGISOMAPS open provider; every other combination yields false.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class CarbonMapCondition implements CustomCondition {

	public boolean evaluateCondition(MboRemote mbo, Object obj) throws RemoteException, MXException {
		MapManagerRemote mapManagerMbo = (MapManagerRemote) mbo;
		String mapProvider = mapManagerMbo.getMapProvider();
		String openMapProvider = mapManagerMbo.getOpenMapProvider();

		// Constant-first equals lets null providers fall through to false; for example OPENMAPS
		// with OPENSTREETOMAPS returns false whatever the carbon map flag holds.
		if ("SPATIAL".equals(mapProvider) || ("OPENMAPS".equals(mapProvider) && "ARCGISOMAPS".equals(openMapProvider))) {
			return mapManagerMbo.isCarbonMap();
		}

		return false;
	}

	/**
	 * Always throws, so no where clause is produced.
	 */
	public String toWhereClause(Object param, MboSetRemote msr) throws MXException, RemoteException {
		MXApplicationException mae = new MXApplicationException("condition", "CannotBeUsedAsQualified");
		throw mae;
	}

}
