package com.ibm.tivoli.maximo.slroute;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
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
		// The :skdprojectid is bound from the project. Without includeDeleted, only rows with
		// deleted = 0 count.
		MboSetRemote kinds = skdProject.getMboSet("$SLROUTE_RESOURCES", "SKDRESOURCE", "skdprojectid = :skdprojectid"
			+ (includeDeleted ? "" : " and deleted = 0"));
		List<String> names = new ArrayList<String>();
		MboRemote resource = null;
		// Walks the whole set, since getMbo gives null past the last row.
		for (int i = 0; (resource = kinds.getMbo(i)) != null; i++)
		{
			String name = resource.getString("objectname");
			// Each object name is taken once, compared exactly. The objectName filter ignores
			// case.
			if (!names.contains(name) && (objectName == null || objectName.equalsIgnoreCase(name)))
				names.add(name);
		}
		for (String name : names)
		{
			MboSetRemote set = getMXServer().getMboSet(name, skdProject.getUserInfo());
			// SKDRESOURCE.OBJECTID is matched against each object's own unique id attribute.
			String uid = getMXServer().getMaximoDD().getMboSetInfo(name).getUniqueIDName();
			SqlFormat where = new SqlFormat(skdProject.getUserInfo(), uid + " in (select objectid from skdresource"
				+ " where skdprojectid = :1 and objectname = :2" + (includeDeleted ? "" : " and deleted = 0") + ")");
			where.setLong(1, skdProject.getLong("skdprojectid"));
			where.setObject(2, "SKDRESOURCE", "OBJECTNAME", name);
			// Values go in through SqlFormat's bound parameters, not pasted into the text.
			set.setWhere(where.format());
			// Reset makes the set read again with the new where.
			set.reset();
			sets.add(set);
		}
		// Only the lookup set is closed. The returned sets stay open and belong to the caller.
		kinds.close();
		return sets;
	}

	/**
	 * A route (ROUTES) of the project's work, named after the project: one stop for each work
	 * order the project schedules, in the order of their scheduled starts, at the work order's
	 * asset or location. A route of that name already there is replaced when the user answers Yes
	 * to slroute#replaceroutes (No keeps it). The number of stops made; -1 when the project
	 * schedules no work order or its route is kept.
	 */
	public Integer createSLRBasedOnSKDProject(MboRemote skdProject) throws MXException, RemoteException
	{
		MboSetRemote work = getMXServer().getMboSet("WORKORDER", skdProject.getUserInfo());
		SqlFormat where = new SqlFormat(skdProject.getUserInfo(), "workorderid in (select objectid from skdactivity"
			+ " where skdprojectid = :1 and objectname = 'WORKORDER')");
		where.setLong(1, skdProject.getLong("skdprojectid"));
		work.setWhere(where.format());
		// The schedstart order becomes the stop order.
		work.setOrderBy("schedstart");
		work.reset();
		// The first work order also gives the route its site and organization.
		MboRemote wo = work.getMbo(0);
		if (wo == null)
			return Integer.valueOf(-1);
		String name = skdProject.getString("name");
		// The name is cut to its first 8 characters: "BUILDING1" becomes "BUILDING". Projects
		// sharing those characters share one route per site.
		name = name.length() > 8 ? name.substring(0, 8) : name;
		MboSetRemote routes = getMXServer().getMboSet("ROUTES", skdProject.getUserInfo());
		SqlFormat same = new SqlFormat(skdProject.getUserInfo(), "route = :1 and siteid = :2");
		same.setObject(1, "ROUTES", "ROUTE", name);
		// The existing route is only looked for in the first work order's site.
		same.setObject(2, "ROUTES", "SITEID", wo.getString("siteid"));
		routes.setWhere(same.format());
		MboRemote route = routes.getMbo(0);
		MboSetRemote stops;
		if (route == null)
		{
			route = routes.add();
			route.setValue("route", name, MboConstants.NOACCESSCHECK);
			route.setValue("siteid", wo.getString("siteid"), MboConstants.NOACCESSCHECK);
			route.setValue("orgid", wo.getString("orgid"), MboConstants.NOACCESSCHECK);
			// The "1=2" clause gives an empty stop set to add to, with no query for stops.
			stops = route.getMboSet("$SLRSTOPS", "ROUTE_STOP", "1=2");
		}
		else
		{
			// A negative value means the user has not been asked yet. The exception carries
			// slroute#replaceroutes with the route name to the user, and the answer is read here
			// on the next call.
			int replace = MXApplicationYesNoCancelException.getUserInput("slr_replace_all", getMXServer(), skdProject.getUserInfo());
			if (replace < 0)
				throw new MXApplicationYesNoCancelException("slr_replace_all", "slroute", "replaceroutes", new Object[] { name });
			// No or Cancel keeps the route as it is.
			if (replace != MXApplicationYesNoCancelException.YES)
				return Integer.valueOf(-1);
			// The old stops are deleted before the new ones are added, so the sequence starts
			// again at 1.
			stops = route.getMboSet("$SLRSTOPS", "ROUTE_STOP", "route = :route and siteid = :siteid");
			stops.deleteAll(MboConstants.NOACCESSCHECK);
		}
		// The description is taken from the project whether the route is new or replaced.
		route.setValue("description", skdProject.getString("description"), MboConstants.NOACCESSCHECK);
		int count = 0;
		for (int i = 0; (wo = work.getMbo(i)) != null; i++)
		{
			MboRemote stop = stops.add();
			stop.setValue("route", route.getString("route"), MboConstants.NOACCESSCHECK);
			stop.setValue("siteid", wo.getString("siteid"), MboConstants.NOACCESSCHECK);
			stop.setValue("orgid", wo.getString("orgid"), MboConstants.NOACCESSCHECK);
			// Stops are numbered 1, 2, 3 in schedstart order.
			stop.setValue("stopsequence", ++count, MboConstants.NOACCESSCHECK);
			stop.setValue("assetnum", wo.getString("assetnum"), MboConstants.NOACCESSCHECK);
			stop.setValue("location", wo.getString("location"), MboConstants.NOACCESSCHECK);
			stop.setValue("description", wo.getString("description"), MboConstants.NOACCESSCHECK);
		}
		// One save of the routes set also saves the stops added through the route.
		routes.save();
		return Integer.valueOf(count);
	}
}
