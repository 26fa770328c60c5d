package com.ibm.tivoli.maximo.map.mapman.app;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Set;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.mbo.MboRemote;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The spatial map configuration service (PLUSSGIS) of the separately licensed spatial add-on:
 * map services, layers and their tokens for SPATIAL maps. Without the add-on no service answers
 * to the name, and the callers report that no spatial configuration exists.
 */
public interface SpatialMapConfServiceRemote
{
	/**
	 * The spatial map configuration for a map, user, application and profile.
	 */
	public JSONObject getSpatialMapConf(MboRemote mapManager, UserInfo userInfo, String appName, ProfileRemote profile)
			throws MXException, RemoteException;

	/**
	 * Layer definitions of the given map services.
	 */
	public JSONObject assembleLayerDefinitions(UserInfo userInfo, MboRemote mapManager, JSONArray mapServices)
			throws MXException, IOException;

	/**
	 * Sets on the map service what token authentication at the URL needs.
	 */
	public void setTokenAuthenInfo(String url, MboRemote mapService, MboRemote mapManager) throws MXException, RemoteException;

	/**
	 * Adds the spatial token details to an existing map configuration.
	 */
	public void addSpatialTokenInfo(JSONObject mapConf) throws MXException, RemoteException;

	public Set<String> getMboLinkableAttributes(String mboName, UserInfo userInfo) throws MXException, RemoteException;

	public Collection<String> getNotSerializeAttributes() throws MXException, RemoteException;

	/**
	 * Builds the offline package of an offline area like the one
	 * MAFMapPreloadCFG.updateOfflineArea fills.
	 */
	public void createOfflinePackage(MboRemote offlineArea) throws MXException, RemoteException;
}
