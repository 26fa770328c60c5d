/*
 * Field class for the mobile flag: whenever it is true, on load or on change, the record's
 * carbonmap flag is cleared.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SynonymDomain;
import psdi.util.MXException;

public class FldIsMobile extends SynonymDomain {
	public FldIsMobile(MboValue mv) {
		super(mv);
	}

	public void init() throws MXException, RemoteException {
		super.init();
		changeFlag();
	}

	public void action() throws MXException, RemoteException {
		super.action();
		changeFlag();
	}

	private void changeFlag() throws RemoteException, MXException {
		MboValue value = getMboValue();
		MboRemote mbo = value.getMbo();
		boolean isMobile = value.getBoolean();
		// Setting the flag to false leaves carbonmap untouched; with FldCarbonMap this keeps the
		// two flags from being true together.
		if (isMobile) {
			mbo.setValue("carbonmap", false);
		}
	}
}
