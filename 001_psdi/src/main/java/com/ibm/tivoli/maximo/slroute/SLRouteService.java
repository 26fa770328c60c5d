package com.ibm.tivoli.maximo.slroute;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The service level route service (SLROUTE): the resources a scheduling project routes work to.
 */
public class SLRouteService extends AppService implements SLRouteServiceRemote
{
	public SLRouteService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The project's resources (its SKDRESOURCE rows), one set for each kind of resource object
	 * (AMCREW, LABOR, ...) holding those records; only the given kind when objectName is set, and
	 * resources marked deleted only when includeDeleted.
	 */
	public List<MboSetRemote> getSKDProjectResources(MboRemote skdProject, boolean includeDeleted, String objectName)
		throws MXException, RemoteException
	{
		List<MboSetRemote> sets = new ArrayList<MboSetRemote>();
		MboSetRemote kinds = skdProject.getMboSet("$SLROUTE_RESOURCES", "SKDRESOURCE", "skdprojectid = :skdprojectid"
			+ (includeDeleted ? "" : " and deleted = 0"));
		List<String> names = new ArrayList<String>();
		MboRemote resource = null;
		for (int i = 0; (resource = kinds.getMbo(i)) != null; i++)
		{
			String name = resource.getString("objectname");
			if (!names.contains(name) && (objectName == null || objectName.equalsIgnoreCase(name)))
				names.add(name);
		}
		for (String name : names)
		{
			MboSetRemote set = getMXServer().getMboSet(name, skdProject.getUserInfo());
			String uid = getMXServer().getMaximoDD().getMboSetInfo(name).getUniqueIDName();
			SqlFormat where = new SqlFormat(skdProject.getUserInfo(), uid + " in (select objectid from skdresource"
				+ " where skdprojectid = :1 and objectname = :2" + (includeDeleted ? "" : " and deleted = 0") + ")");
			where.setLong(1, skdProject.getLong("skdprojectid"));
			where.setObject(2, "SKDRESOURCE", "OBJECTNAME", name);
			set.setWhere(where.format());
			set.reset();
			sets.add(set);
		}
		kinds.close();
		return sets;
	}
}
