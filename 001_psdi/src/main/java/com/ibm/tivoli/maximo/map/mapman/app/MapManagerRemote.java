/*
 * Declares what a map manager record offers its callers over RMI. It exposes the provider settings
 * for Google Maps and open maps, the map tips set, and symbology as string maps. It also returns
 * visibility, cluster and per-attribute settings as JSON, and a MapConfiguration that is either
 * built for a user or generated and stored. An implementation is needed for any caller to get
 * these values.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.MapConfiguration;
import com.ibm.tivoli.maximo.map.mapman.app.maptips.MapTipSetRemote;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Remote interface of a map manager record (object MAPMANAGER): a map, its provider and the
 * sites it serves.
 */
public interface MapManagerRemote extends MboRemote
{
	public String getGMapsLicense() throws RemoteException, MXException;

	public String getGMapsSignature() throws RemoteException, MXException;

	public String getGMapsAuthenticationMethod() throws RemoteException, MXException;

	public String getDistanceMatrixURL() throws RemoteException, MXException;

	public String getGMapsApiKey() throws RemoteException, MXException;

	public String getMapProvider() throws RemoteException, MXException;

	public String getOpenMapProvider() throws RemoteException, MXException;

	public String getOpenMapURL() throws RemoteException, MXException;

	public Boolean isCarbonMap() throws RemoteException, MXException;

	public MapTipSetRemote getMapTipMboSet() throws RemoteException, MXException;

	/**
	 * These retrievals declare IOException, not RemoteException; since RemoteException extends
	 * IOException, catching IOException covers a failed remote call too.
	 */
	public Map<String, String> retrieveCommonSymbologyConfig() throws MXException, IOException;

	public Map<String, String> retrieveParsedSymbologyConfig() throws MXException, IOException;

	/**
	 * Overloaded: this form takes the object's name, and the next takes the record itself.
	 */
	public Map<String, String> retrieveSymbologyForMaximoObject(String mboName) throws MXException, IOException;

	public Map<String, String> retrieveSymbologyForMaximoObject(MboRemote maximoObjectMbo) throws MXException, IOException;

	public JSONObject retrieveMboVisibilityConfiguration() throws MXException, IOException;

	public JSONObject retrieveMboClusterConfiguration() throws MXException, IOException;

	public JSONObject retrieveMboConfiguration(String attribute) throws MXException, IOException;

	/**
	 * Unlike the generate-and-update form below, this takes the user's UserInfo and declares only
	 * RemoteException.
	 */
	public MapConfiguration retrieveMapConfigurationObject(UserInfo userInfo) throws MXException, RemoteException;

	public MapConfiguration generateAndUpdateMapConfigurationObject() throws MXException, IOException;
}
