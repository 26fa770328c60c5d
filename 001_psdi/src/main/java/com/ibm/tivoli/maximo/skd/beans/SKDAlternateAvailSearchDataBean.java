package com.ibm.tivoli.maximo.skd.beans;

import psdi.mbo.MboRemote;
import psdi.webclient.system.beans.DataBean;

/**
 * The search area of the alternate availability app: the scheduler project whose alternate
 * availability is shown and edited.
 */
public class SKDAlternateAvailSearchDataBean extends DataBean {

	private MboRemote project;

	public MboRemote getProject() {
		return project;
	}

	public void setProject(MboRemote project) {
		this.project = project;
	}
}
