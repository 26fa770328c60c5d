package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONArray;

import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Answers the map client's request for what happened on the server: the events queued for the
 * map, as JSON, which empties the queue.
 */
public class MapControlClientEvent {

	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.map");

	private final MapClientEvents control;

	private final MapWebUtils webUtils = new MapWebUtils();

	public MapControlClientEvent(MapClientEvents control) {
		this.control = control;
	}

	public int pushMapControlClientEventHandler() {
		JSONArray events;
		// A failed read is logged and answered with an empty array, so the client still gets valid
		// JSON.
		try {
			events = control.getCurrentState();
		} catch (RemoteException | MXException e) {
			logger.error("Failed to read the map events", e);
			events = new JSONArray();
		}
		webUtils.writeResponse(control.getWebClientSession().getResponse(), events.toString(), "application/json", "UTF-8");
		// Always 1, including when the read failed.
		return 1;
	}
}
