/*
 * Custom condition true only when the map manager record's open map provider is exactly
 * "OPENSTREETOMAPS"; it is checked per record.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class OpenStreetMapCondition implements CustomCondition {

	public boolean evaluateCondition(MboRemote mbo, Object obj)
			throws RemoteException, MXException {
		// The record must implement MapManagerRemote, or the cast throws ClassCastException.
		MapManagerRemote mapManagerMbo = (MapManagerRemote) mbo;
		String openMapProvider = mapManagerMbo.getOpenMapProvider();

		// A null provider returns false; the compare is case-sensitive.
		if (openMapProvider != null
				&& openMapProvider
						.equals("OPENSTREETOMAPS")) {
			return true;
		}

		return false;
	}

	public String toWhereClause(Object param, MboSetRemote msr)
			throws MXException, RemoteException {
		// Always throws, so this condition cannot qualify a set.
		MXApplicationException mae = new MXApplicationException("condition",
				"CannotBeUsedAsQualified");
		throw mae;
	}

}
