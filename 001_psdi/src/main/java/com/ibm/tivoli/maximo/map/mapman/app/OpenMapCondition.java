/*
 * Custom condition true only when the map manager record's map provider is exactly "OPENMAPS"; it
 * is checked per record.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class OpenMapCondition implements CustomCondition {

	public boolean evaluateCondition(MboRemote mbo, Object obj)
			throws RemoteException, MXException {
		// The record must implement MapManagerRemote, or the cast throws ClassCastException.
		MapManagerRemote mapManagerMbo = (MapManagerRemote) mbo;
		String mapProvider = mapManagerMbo.getMapProvider();

		// A null map provider here returns false.
		if ("OPENMAPS".equals(mapProvider)) {
			return true;
		}

		return false;
	}

	public String toWhereClause(Object param, MboSetRemote msr)
			throws MXException, RemoteException {
		// Always throws, so this condition cannot be turned into a where clause.
		MXApplicationException mae = new MXApplicationException("condition",
				"CannotBeUsedAsQualified");
		throw mae;
	}

}
