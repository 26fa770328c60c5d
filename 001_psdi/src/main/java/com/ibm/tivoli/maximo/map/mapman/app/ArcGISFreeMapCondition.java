/*
 * Custom condition that is true only when a map manager record's open map provider is exactly
 * "ARCGISOMAPS"; it is checked one record at a time.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class ArcGISFreeMapCondition implements CustomCondition {

	public boolean evaluateCondition(MboRemote mbo, Object obj)
			throws RemoteException, MXException {
		// The record must implement MapManagerRemote, or the cast throws ClassCastException.
		MapManagerRemote mapManagerMbo = (MapManagerRemote) mbo;
		String openMapProvider = mapManagerMbo.getOpenMapProvider();

		// The null check guards equals; the match is case-sensitive.
		if (openMapProvider != null
				&& openMapProvider.equals("ARCGISOMAPS")) {
			return true;
		}

		return false;
	}

	public String toWhereClause(Object param, MboSetRemote msr)
			throws MXException, RemoteException {
		// Always throws, so this condition cannot qualify a set through SQL.
		MXApplicationException mae = new MXApplicationException("condition",
				"CannotBeUsedAsQualified");
		throw mae;
	}

}
