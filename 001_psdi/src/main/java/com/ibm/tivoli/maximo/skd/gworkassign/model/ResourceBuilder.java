package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import psdi.app.labor.LaborRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Computes the week data of the labor and crew resources of a work assignment schedule from their
 * records (LABOR by LABORCODE, AMCREW by AMCREW, in the resource's ORGID). A builder that refreshes
 * reads each record again; otherwise a record read once is used for the following weeks.
 */
public class ResourceBuilder {

	private final MXServer server;
	private final WeekUtility weekUtility;
	private final ResourceUtility resourceUtility;
	private final boolean refresh;
	private final Map<String, MboRemote> records = new HashMap<String, MboRemote>();
	private final Map<String, MboSetRemote> sets = new HashMap<String, MboSetRemote>();

	public ResourceBuilder(MXServer server, WeekUtility weekUtility, ResourceUtility resourceUtility, boolean refresh) {
		this.server = server;
		this.weekUtility = weekUtility;
		this.resourceUtility = resourceUtility;
		this.refresh = refresh;
	}

	/** The labor's data of the week of weekDate (the week numbered week). */
	public void calculateNextLaborWeeks(Resource resource, GWASchedule schedule, Date weekDate, int week) throws MXException, RemoteException {
		// A resource with no matching record gets no week data.
		MboRemote labor = record(schedule, "LABOR", "LABORCODE", resource);
		if (labor != null) {
			resourceUtility.calculateLaborWeekData(schedule, resource, weekDate, (LaborRemote) labor, weekUtility, week);
		}
	}

	/** The crew's data of the week of weekDate (the week numbered week). */
	public void calculateNextCrewWeeks(Resource resource, GWASchedule schedule, Date weekDate, int week) throws MXException, RemoteException {
		MboRemote crew = record(schedule, "AMCREW", "AMCREW", resource);
		if (crew != null) {
			resourceUtility.calculateCrewWeekData(schedule, resource, weekDate, (AMCrewRemote) crew, weekUtility, week);
		}
	}

	private MboRemote record(GWASchedule schedule, String objectName, String codeAttribute, Resource resource) throws MXException, RemoteException {
		// The object name is part of the key, so a labor and a crew with the same resource id do
		// not share a cache entry.
		String key = objectName + "_" + resource.getID();
		// When refreshing, the cache is bypassed and the record is read again on every call.
		MboRemote record = refresh ? null : records.get(key);
		if (record == null) {
			MboSetRemote set = server.getMboSet(objectName, schedule.getProjectMbo().getUserInfo());
			SqlFormat sqf = new SqlFormat(codeAttribute.toLowerCase() + " = :1 and orgid = :2");
			sqf.setString(1, resource.getString(codeAttribute));
			sqf.setString(2, resource.getString("ORGID"));
			set.setWhere(sqf.format());
			set.reset();
			// Only the first matching record is used.
			record = set.getMbo(0);
			if (record != null) {
				records.put(key, record);
				// The set stays open while its record is cached. The set it replaces is closed.
				MboSetRemote previous = sets.put(key, set);
				if (previous != null) {
					previous.close();
				}
			} else {
				// A set with no match is closed at once. Nothing is cached, so the next call
				// queries again.
				set.close();
			}
		}
		if (record != null) {
			// the record the views' actions name (a labor's LABORID, a crew's AMCREWID)
			resource.put("_OBJECTID", record.getUniqueIDValue());
			resource.put("_REFOBJECTNAME", objectName);
		}
		return record;
	}
}
