package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The scenario selection dialog of a scheduler project: the scenarios of the app's project (the
 * projects of its name, itself included), to be selected.
 */
public class SKDSelectScenarioBean extends DataBean {

	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		MboRemote project = app.getAppBean().getMbo();
		// :name binds the project's own name, so the list includes the project itself.
		return project.getMboSet("$SKDSCENARIOS", "SKDPROJECT", "name = :name");
	}
}
