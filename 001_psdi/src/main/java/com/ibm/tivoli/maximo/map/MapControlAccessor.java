package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONObject;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The map control as the helpers that fill it see it: the area the map last showed, and the
 * records and actions they hand to the map.
 */
public class MapControlAccessor {

	private final MapControlCallbacks control;

	/**
	 * Null until a helper stores the area it queried, as UnassignedWork does.
	 */
	private LatLngBounds mapBounds;

	public MapControlAccessor(MapControlCallbacks control) {
		this.control = control;
	}

	public LatLngBounds getMapBounds() {
		return mapBounds;
	}

	public void setMapBounds(LatLngBounds mapBounds) {
		this.mapBounds = mapBounds;
	}

	/**
	 * Passed straight to the map control.
	 */
	public void addRecordsToLayer(String layerName, MboSetRemote mboSet, boolean cleanOld) throws RemoteException, MXException {
		control.addRecordsToLayer(layerName, mboSet, cleanOld);
	}

	/**
	 * Passed straight to the map control.
	 */
	public void createMapCallback(String actionName, JSONObject data) throws RemoteException, MXException {
		control.createMapCallback(actionName, data);
	}
}
