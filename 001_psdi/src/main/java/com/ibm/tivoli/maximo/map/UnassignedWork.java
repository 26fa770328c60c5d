/*
 * Answers the map's unassigned-work query either by the map's area or by a scheduling project.
 * Both ways end in query, which adds an optional site filter and reads UNASSIGNEDWORKVIEW ordered
 * by wonum. It returns the records as JSON in an onQueryUnassignedWorkResult action. Only the area
 * query stores its bounds in the accessor.
 */
package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONObject;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * The work waiting for assignment (UNASSIGNEDWORKVIEW: work orders with assignments in a
 * WAITASGN status) that the map shows: inside the map's area, or of a scheduling project for its
 * dispatcher. The query data may narrow it to a site ("siteid").
 */
public class UnassignedWork {

	private final MapDataUtils mapDataUtils = new MapDataUtils();

	public JSONObject refreshQueryUnassignedWork(WebClientSession session, MapControlAccessor accessor,
			LatLngBounds bounds, JSONObject queryData) throws RemoteException, MXException {
		// Stores the area so that helpers reading getMapBounds later use the area just queried.
		accessor.setMapBounds(bounds);
		// Both ranges are inclusive: southWest (10, 20) and northEast (11, 21) keep work at
		// latitude 10.5, longitude 21.
		SqlFormat where = new SqlFormat(session.getUserInfo(), "latitudey between :1 and :2 and longitudex between :3 and :4");
		where.setDouble(1, bounds.getSouthWestLat());
		where.setDouble(2, bounds.getNorthEastLat());
		where.setDouble(3, bounds.getSouthWestLng());
		where.setDouble(4, bounds.getNorthEastLng());
		return query(session, where.format(), queryData);
	}

	public JSONObject queryUnassignedWorkDispatcher(WebClientSession session, MapControlAccessor accessor,
			MboRemote skdProject, JSONObject queryData) throws RemoteException, MXException {
		// Limits the result to work orders that are WORKORDER activities of the project.
		SqlFormat where = new SqlFormat(session.getUserInfo(), "workorderid in (select objectid from skdactivity"
				+ " where skdprojectid = :1 and objectname = 'WORKORDER')");
		where.setLong(1, skdProject.getLong("skdprojectid"));
		return query(session, where.format(), queryData);
	}

	private JSONObject query(WebClientSession session, String where, JSONObject queryData) throws RemoteException, MXException {
		// The site is bound as a WORKORDER.SITEID value and ANDed after the area or project
		// condition.
		if (queryData != null && queryData.get("siteid") != null) {
			SqlFormat site = new SqlFormat(session.getUserInfo(), "siteid = :1");
			site.setObject(1, "WORKORDER", "SITEID", queryData.get("siteid").toString());
			where = where + " and " + site.format();
		}
		MboSetRemote work = MXServer.getMXServer().getMboSet("UNASSIGNEDWORKVIEW", session.getUserInfo());
		work.setWhere(where);
		work.setOrderBy("wonum");
		work.reset();
		JSONObject result = new JSONObject();
		result.put("action", "onQueryUnassignedWorkResult");
		result.put("records", mapDataUtils.getMboSetAsJSONArray(work));
		// The set is closed only after getMboSetAsJSONArray has read it.
		work.close();
		return result;
	}
}
