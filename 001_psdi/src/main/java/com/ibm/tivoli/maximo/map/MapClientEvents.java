package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONArray;

import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * The map control as its client sees it: the events queued for the map, and the session they
 * are answered in.
 */
public interface MapClientEvents {

	/**
	 * The queued events, which MapControlClientEvent writes as the JSON answer.
	 */
	public JSONArray getCurrentState() throws RemoteException, MXException;

	/**
	 * The session whose HTTP response carries the answer.
	 */
	public WebClientSession getWebClientSession();
}
