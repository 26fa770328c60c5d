package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The search area of the alternate availability app: the scheduler project whose alternate
 * availability is shown and edited.
 */
public class SKDAlternateAvailSearchDataBean extends DataBean {

	/**
	 * Null until the project app hands one over.
	 */
	private MboRemote project;

	/**
	 * The project handed over by the project app, else the app's own record (the app opened from its
	 * list shows a project of its own).
	 */
	public MboRemote getProject() throws MXException, RemoteException {
		return project != null ? project : app.getAppBean().getMbo();
	}

	/** The section shows the project, not the first record of the app's list. */
	@Override
	public MboRemote getMbo(int row) throws MXException, RemoteException {
		// Every row index gives the project, so the section never walks the app's list.
		return getProject();
	}

	public void setProject(MboRemote project) {
		this.project = project;
	}
}
