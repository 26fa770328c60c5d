/*
 * Remote view of the route service, through which clients get a project's resource sets by object
 * and build a route from its scheduled work orders.
 */
package com.ibm.tivoli.maximo.slroute;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The service level route service (SLROUTE).
 */
public interface SLRouteServiceRemote extends AppServiceRemote
{
	public List<MboSetRemote> getSKDProjectResources(MboRemote skdProject, boolean includeDeleted, String objectName)
		throws MXException, RemoteException;

	public Integer createSLRBasedOnSKDProject(MboRemote skdProject) throws MXException, RemoteException;
}
