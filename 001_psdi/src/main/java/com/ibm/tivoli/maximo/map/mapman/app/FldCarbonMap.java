/*
 * Field class for the carbon map flag that keeps the mobile flag in step: while carbon map is
 * true, ismobile is forced false and made read-only; otherwise ismobile is editable again.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SynonymDomain;
import psdi.util.MXException;

public class FldCarbonMap extends SynonymDomain {
	public FldCarbonMap(MboValue mv) {
		super(mv);
	}

	public void init() throws MXException, java.rmi.RemoteException {
		// Runs changeFlag on init as well, so a record loaded with carbon map already true shows
		// ismobile locked.
		super.init();
		changeFlag();
	}

	public void action() throws MXException, java.rmi.RemoteException {
		super.action();
		changeFlag();
	}

	private void changeFlag() throws java.rmi.RemoteException, MXException {
		MboValue value = getMboValue();
		MboRemote mbo = value.getMbo();
		boolean isCarbonMap = value.getBoolean();
		if (isCarbonMap) {
			mbo.setValue("ismobile", false);
			mbo.setFieldFlag("ismobile", READONLY, true);
		} else {
			mbo.setFieldFlag("ismobile", READONLY, false);
		}
	}
	
}
