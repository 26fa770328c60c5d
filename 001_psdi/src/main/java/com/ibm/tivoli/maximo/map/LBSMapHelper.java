package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;
import java.util.Date;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.interfaces.LBS;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The reported positions of labor and crews (location based services) for the map.
 */
public class LBSMapHelper {

	/** Seconds after which a reported position is no longer shown, unless mxe.map.lbs.maxTimeSinceLastUpdate says otherwise: a day. */
	private static final long DEFAULT_MAX_TIME_SINCE_LAST_UPDATE = 86400;

	/**
	 * The record's last reported position, with its accuracy, altitude, heading, speed and
	 * time (milliseconds); null when it reported none.
	 */
	public JSONObject getLBSData(LBS lbs) throws MXException, RemoteException {
		// Latitude alone decides. A record with only a longitude reports no position.
		if (lbs.getLatitudeY() == null) {
			return null;
		}
		JSONObject data = new JSONObject();
		data.put("lat", lbs.getLatitudeY());
		data.put("lng", lbs.getLongitudeX());
		data.put("locationAccuracy", lbs.getLocationAccuracy());
		data.put("altitude", lbs.getAltitude());
		data.put("altitudeAccuracy", lbs.getAltitudeAccuracy());
		data.put("heading", lbs.getHeading());
		data.put("speed", lbs.getSpeed());
		Date lastUpdate = lbs.getLastUpdate();
		// Milliseconds since the epoch, or null when no time was reported.
		data.put("lastUpdate", lastUpdate == null ? null : Long.valueOf(lastUpdate.getTime()));
		return data;
	}

	/**
	 * The seconds after which a reported position is too old to be shown
	 * (mxe.map.lbs.maxTimeSinceLastUpdate).
	 */
	public long getMaxTimeSinceLastUpdate() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.map.lbs.maxTimeSinceLastUpdate");
		try {
			// The property is trimmed first. For example, " 3600 " gives 3600 seconds. An empty or
			// missing value gives the one-day default.
			return prop == null || prop.trim().length() == 0 ? DEFAULT_MAX_TIME_SINCE_LAST_UPDATE : Long.parseLong(prop.trim());
		} catch (NumberFormatException e) {
			// A value that is not a whole number also falls back to the default rather than
			// failing the map.
			return DEFAULT_MAX_TIME_SINCE_LAST_UPDATE;
		}
	}

	/**
	 * The positions the record reported between the dates, each as the record's data with that
	 * position's LBS data.
	 */
	public JSONArray getLBSAuditData(MboRemote currentMbo, JSONObject recordData, Date startDate, Date endDate)
			throws MXException, RemoteException {
		JSONArray positions = new JSONArray();
		MboSetRemote locations = currentMbo.getMboSet("LBSLOCATION");
		MboRemote location;
		// Every LBSLOCATION record of the record is read, and the date filter below keeps the
		// matches.
		for (int i = 0; (location = locations.getMbo(i)) != null; i++) {
			Date reported = location.getDate("LASTUPDATE");
			// Both ends are inclusive. A record with no LASTUPDATE is never included.
			if (reported != null && !reported.before(startDate) && !reported.after(endDate)) {
				JSONObject lbsData = new JSONObject();
				lbsData.put("lat", location.getDouble("LATITUDE"));
				lbsData.put("lng", location.getDouble("LONGITUDE"));
				lbsData.put("lastUpdate", Long.valueOf(reported.getTime()));
				JSONObject position = new JSONObject();
				// Each position gets its own copy of the record's data, plus its own "lbsdata"
				// entry.
				position.putAll(recordData);
				position.put("lbsdata", lbsData);
				positions.add(position);
			}
		}
		return positions;
	}
}
