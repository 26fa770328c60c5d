package com.ibm.tivoli.maximo.skd.gworkassign.service;

import com.ibm.tivoli.maximo.skd.max.service.ResourceMaxManager;
import com.ibm.tivoli.maximo.skd.service.DataManagerContext;

import psdi.server.MXServer;

/**
 * The resource manager of a graphical work assignment schedule: the large schedule's resources,
 * load and availability, within the context (user, project, object) of the project that loads it.
 */
public class WMAResourceManager extends ResourceMaxManager {

	/**
	 * Set by the project that loads the schedule; null until setDataManagerContext is called.
	 */
	private DataManagerContext context;

	public WMAResourceManager(MXServer mxServer) {
		super(mxServer);
	}

	public void setDataManagerContext(DataManagerContext context) {
		this.context = context;
	}

	public DataManagerContext getDataManagerContext() {
		return context;
	}
}
