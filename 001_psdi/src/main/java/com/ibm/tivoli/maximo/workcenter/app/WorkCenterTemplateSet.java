/*
 * A record set whose getMboInstance makes every record a WorkCenterTemplate tied to the set passed
 * in; all other behaviour is left to MboSet.
 */
package com.ibm.tivoli.maximo.workcenter.app;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The work center templates of an application (WORKCENTERTEMPLATE rows).
 */
public class WorkCenterTemplateSet extends MboSet {

	public WorkCenterTemplateSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new WorkCenterTemplate(ms);
	}
}
