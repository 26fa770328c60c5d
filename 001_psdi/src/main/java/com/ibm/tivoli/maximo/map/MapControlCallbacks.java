package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONObject;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * What the map control does for others on the map: actions and records queued for the map's
 * next update.
 */
public interface MapControlCallbacks {

	/**
	 * Queues the named action with its data for the map.
	 */
	public void createMapCallback(String actionName, JSONObject data) throws RemoteException, MXException;

	/**
	 * Queues the set's records for the named layer.
	 */
	public void addRecordsToLayer(String layerName, MboSetRemote mboSet, boolean cleanOld) throws RemoteException, MXException;

	/**
	 * Removes the set's records from the named layer.
	 */
	public void removeRecordsFromLayer(String layerName, MboSetRemote mboSet) throws RemoteException, MXException;

	/**
	 * Queues the named event with its data for the map.
	 */
	public void addEventToMap(String eventName, JSONObject action);
}
