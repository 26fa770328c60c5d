/*
 * Custom condition true only for desktop records, those with ismobile false, whose map provider is
 * not OPENMAPS.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class IsEnabledMapSymbology implements CustomCondition {

	public boolean evaluateCondition(MboRemote mbo, Object obj)
			throws RemoteException, MXException {

		boolean isDesktop = mbo.getBoolean("ismobile") ? false : true;
		// Case-sensitive compare of the stored value; for example ismobile false with SPATIAL
		// gives true, ismobile true gives false.
		boolean isOpenMaps = mbo.getString("mapprovider").equals(
				"OPENMAPS");

		if (isDesktop && !isOpenMaps) {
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
