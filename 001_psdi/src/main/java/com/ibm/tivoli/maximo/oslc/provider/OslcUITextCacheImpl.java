/*
 * Caches UI label text per application, read from the maxlabels table joined with its translation
 * table. The text is nested as app, then property, then id, then language code, and the null
 * language key holds the base text. The read methods load a whole app the first time it is asked
 * for. They then resolve each entry to one language: the caller's profile language, else a
 * requested supported code, else the BASELANGUAGE setting, falling back to the base text. reload()
 * refreshes every app already cached, and reload(key) refreshes a single app.property.id entry.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MaximoCache;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class OslcUITextCacheImpl implements MaximoCache
{
	
	/**
	 * Synchronized map; an app's entry is added only once that app is fully loaded.
	 */
	private Map<String, Map<String, Map<String, Map<String, String>>>> uitextMap = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, Map<String, String>>>>());
	
	public void init() throws MXException
	{
		// Emptying the map makes every app load again, lazily, on its next lookup.
		uitextMap.clear();
	}
	

	/**
	 * Loads every label of one app in one query. The method is synchronized on the instance, so
	 * two threads that miss the same app run one after the other, and the check below lets the
	 * second return at once once the first has stored the app.
	 */
	private synchronized void loadUITextML(String app) throws MXException {
		
		if(uitextMap.containsKey(app))
		{
			return;
		}
		PreparedStatement s = null;
		UserInfo systemUserInfo = null;
		try {
			SecurityService secServ = (SecurityService)
				MXServer.getMXServer().lookup("SECURITY");			
			systemUserInfo = secServ.getSystemUserInfo();
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
			// The left outer join keeps labels that have no translation, with null language
			// columns. A label with three translations comes back as three rows that repeat the
			// base text.
			s = connection.prepareStatement("select m.property, m.id, m.value, lm.value, lm.langcode from maxlabels m left outer join l_maxlabels lm on m.maxlabelsid = lm.ownerid where m.app=?");
			s.setString(1, app);
			ResultSet rs = s.executeQuery();
			// Filled privately and stored in the shared map only after the loop, so readers never
			// see a half-loaded app.
			Map<String, Map<String, Map<String, String>>> appuitextMap = null;
			while(rs.next()) {
				String property = rs.getString(1);
				String id = rs.getString(2);
				String uitext = rs.getString(3);
				String luitext = rs.getString(4);
				String langCode = rs.getString(5);
				
				// Created on the first row, so an app with no rows leaves this null.
				if( appuitextMap == null)
				{
					appuitextMap = new HashMap<String, Map<String, Map<String, String>>>();
				}
				Map<String, Map<String, String>> propertyuitextMap = appuitextMap.get(property);
				if(propertyuitextMap == null)
				{
					propertyuitextMap = new HashMap<String, Map<String, String>>();
					appuitextMap.put(property, propertyuitextMap);
				}
				
				Map<String, String> mlMap= propertyuitextMap.get(id);
				// The base text goes under the null key only when the id is first seen; later rows
				// for that id add translations only. Example: rows (label, L1, "Asset", "Activo",
				// ES) and (label, L1, "Asset", "Actif", FR) give {null: "Asset", ES: "Activo", FR:
				// "Actif"}.
				if(mlMap == null)
				{
					mlMap = new HashMap<String,String>();
					mlMap.put(null, uitext);
					propertyuitextMap.put(id, mlMap);
				}
				// A row with a null or empty language code adds nothing beyond the base text.
				if(langCode != null && !langCode.isEmpty())
				{
					mlMap.put(langCode, luitext);
				}
				

			}
			// An app with no rows is not cached, so every later lookup for it runs the query
			// again.
			if(appuitextMap != null)
			{
				uitextMap.put(app, appuitextMap);
			}
		} catch(Exception e) {
			// An MXException is rethrown unchanged; any other failure, such as an SQLException, is
			// wrapped in an iface/oslcloaderr application error.
			if ( e instanceof MXException )
				throw (MXException)e;
			throw new MXApplicationException("iface", "oslcloaderr", e);
		} finally {
			// The connection is freed only when the system user was obtained, because its
			// connection key names the connection. A failure here is logged rather than thrown, so
			// it cannot replace the exception from the try block.
			if (systemUserInfo!=null) {
				try {
					MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
				} catch (RemoteException re) {
					MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
				}
			}
			try { if(s!=null) s.close(); } catch(Exception e) { MicUtil.INTEGRATIONLOGGER.error(e); }
		}
	}
	
	/**
	 * Refreshes one label. If its app is not cached, the whole app is loaded instead, which
	 * already includes this label. Unlike the whole-app loader, this method is not synchronized.
	 */
	private void loadUITextML(String app, String property, String id)  throws MXException
	{
		if(!uitextMap.containsKey(app))//Not yet loaded
		{
			loadUITextML(app);
			return;
		}
		PreparedStatement s = null;
		UserInfo systemUserInfo = null;
		try {
			SecurityService secServ = (SecurityService)
				MXServer.getMXServer().lookup("SECURITY");			
			systemUserInfo = secServ.getSystemUserInfo();
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
			ResultSet rs = null;
			// Same join as the full load, narrowed to one app, property and id; it returns one row
			// per translation.
			s = connection.prepareStatement("select m.value, lm.value, lm.langcode from maxlabels m left outer join l_maxlabels lm on m.maxlabelsid=lm.ownerid where m.app =? and m.property=? and m.id=?");
			s.setString(1, app);
			s.setString(2, property);
			s.setString(3, id);
			rs = s.executeQuery();
			while(rs.next()) {
				String uitext = rs.getString(1);
				String luitext = rs.getString(2);
				String langCode= rs.getString(3);
				
				// The app and property maps are created if they are absent at this point, so the
				// row always has a place to go.
				Map<String, Map<String, Map<String, String>>> appuitextMap = uitextMap.get(app);
				if( appuitextMap == null)
				{
					appuitextMap = new HashMap<String, Map<String, Map<String, String>>>();
					uitextMap.put(app, appuitextMap);
				}
				Map<String, Map<String, String>> propertyuitextMap = appuitextMap.get(property);
				if(propertyuitextMap == null)
				{
					propertyuitextMap = new HashMap<String, Map<String, String>>();
					appuitextMap.put(property, propertyuitextMap);
				}
				
				Map<String, String> mlMap= propertyuitextMap.get(id);
				// reload(key) removes the id before calling this, so the first row stores the base
				// text and later rows add translations.
				if(mlMap == null)
				{
					mlMap = new HashMap<String,String>();
					mlMap.put(null, uitext);
					propertyuitextMap.put(id, mlMap);
				}
				if(langCode != null && !langCode.isEmpty())
				{
					mlMap.put(langCode, luitext);
				}
				
			}
		}  catch(Exception e) {
			if ( e instanceof MXException )
				throw (MXException)e;
			throw new MXApplicationException("iface", "oslcloaderr", e);
		} finally {
			if (systemUserInfo!=null) {
				try {
					MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
				} catch (RemoteException re) {
					MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
				}
			}
			try { if(s!=null) s.close(); } catch(Exception e) { MicUtil.INTEGRATIONLOGGER.error(e); }
		}

	}
	@Override
	public void reload() throws MXException {		
		// The names are copied into a list because the entry set is a live view that clear() would
		// empty.
		List<String> appList = new ArrayList<String>();
		
		Set<Map.Entry<String, Map<String, Map<String, Map<String, String>>>>> entries = uitextMap.entrySet();
	
		for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : entries) {
			appList.add(entry.getKey());
			
		}
		
		// After clearing, the listed apps are loaded at once. Only apps that were read before are
		// refreshed, and an app that now has no rows drops out of the cache.
		uitextMap.clear();
		
		for (String app : appList) {
			loadUITextML(app);
		}
		
	}
	
	/**
	 * The key must have at least three dot-separated parts. For example, "ASSET.label.L1" splits
	 * into app ASSET, property label and id L1. If the app is not cached, nothing is done, because
	 * its next read loads it in full.
	 */
	public void reload(String key) throws MXException {
		//no check here, if key does not exists in database, nothing to be done.
		//might be missing define label ID
		
		// key format: app.property.id
		String[] keySet = key.split("\\.");
		
		if(!uitextMap.containsKey(keySet[0]))//not loaded yet
		{
			return;
		}
		
		// The cached id is dropped first so the single-label load below rebuilds its language map
		// from scratch.
		removeFromCache(keySet[0], keySet[1], keySet[2]);
		
		// With four or more parts the id is only removed and not loaded again; later lookups for
		// it return null until the app itself is reloaded.
		if ( keySet.length < 4) {
			loadUITextML(keySet[0], keySet[1], keySet[2]);
		}
		

	}

	public String getName() {		
		return "UITEXTDATA";
	}

	/**
	 * Passes no requested language, so the text follows the user's profile language or the base
	 * language.
	 */
	public String getUITextForAppPropertyID(String app, String property, String id, UserInfo userInfo) throws MXException, RemoteException
	{
		return getUITextForAppPropertyID(app, property, id, userInfo,null);
	}
	
	
	/**
	 * Returns one label's text, or null when the app, property or id is unknown. A non-null
	 * userInfo always wins over langcode. The requested code is used only when userInfo is null
	 * and the code is in the server's language list.
	 */
	public String getUITextForAppPropertyID(String app, String property, String id, UserInfo userInfo, String langcode) throws MXException, RemoteException
	{
		if(!uitextMap.containsKey(app))//Not loaded
		{
			loadUITextML(app);
		}
		
		// After the load attempt, an app with no label rows is still absent, so the lookup ends
		// here.
		if(uitextMap.size() == 0 ||  !uitextMap.containsKey(app))
			return null;
		
		Map<String, Map<String, Map<String, String>>> appuitextMap  = uitextMap.get(app);
		if(appuitextMap != null)
		{
			Map<String, Map<String, String>> propertyuitextMap = appuitextMap.get(property);
			if( propertyuitextMap != null)
			{
				Map<String, String> mlMap = propertyuitextMap.get(id);
				if (mlMap != null)
				{
					String langCode;
					if(userInfo!=null) // user profile
					{
						langCode = userInfo.getLangCode();
					}
					else if (isSupportedLangCode(langcode))// requested language
					{
						langCode = langcode;
					}
					else // system base language
					{
						langCode = MicUtil.getMaxVar("BASELANGUAGE");
					}
					
					// Example: with {null: "Asset", FR: "Actif"}, code FR returns "Actif", and
					// code DE finds nothing and returns the base text "Asset".
					String uitext = mlMap.get(langCode);
					if(uitext == null)
					{
						return mlMap.get(null);
					}
					else
					{
						return uitext;
					}
					
				}
				else 
				{
					return null;
				}

			}
			else{
				return null;
			}
		}
		else
		{
			return null;
		}

	}

	/**
	 * The code is trimmed and matched, ignoring case, against the first column of each row of the
	 * server's language list, so " fr " matches "FR". A null code is never supported.
	 */
	public boolean isSupportedLangCode(String langCode) throws MXException, RemoteException {
		if (langCode == null)
			return false;
		String [][] supported =  MXServer.getMXServer().getLanguageList();
		
		for (int i = 0; i < supported.length; ++i)
			if (langCode.trim().equalsIgnoreCase(supported[i][0]) )
			{	
				return true;
			}
		return false;
	}
	
	public Map<String, String> getUITextForAppProperty(String app, String property, UserInfo userInfo) throws MXException, RemoteException
	{
		return getUITextForAppProperty(app,property, userInfo,null);
	}

	
	/**
	 * Resolves every id of one property to a single string in a new map keyed by id, so changes to
	 * the result do not reach the cache. Returns null when the app or property is unknown.
	 */
	public Map<String, String> getUITextForAppProperty(String app, String property, UserInfo userInfo, String langcode) throws MXException, RemoteException
	{
		if(!uitextMap.containsKey(app))//Not loaded
		{
			loadUITextML(app);
		}
		
		if(uitextMap.size() == 0 ||  !uitextMap.containsKey(app))
			return null;
		
		Map<String, Map<String, Map<String, String>>> appuitextMap  = uitextMap.get(app);
		if(appuitextMap != null)
		{
			Map<String, Map<String, String>> propertyuitextMap = appuitextMap.get(property);
			Map<String, String> propertyuitextMapLang = new HashMap<String, String>();
			if( propertyuitextMap != null)
			{
				Set<Map.Entry<String, Map<String, String>>> set = propertyuitextMap.entrySet();
				for (Map.Entry<String, Map<String, String>> entry : set) {
					Map<String, String> mlMap = entry.getValue();
					// The language is worked out again for each id and comes out the same each
					// time. When userInfo is null, this fetches the server language list once per
					// id.
					String langCode;
					if(userInfo!=null) //user profile
					{
						langCode = userInfo.getLangCode();
					}
					else if (isSupportedLangCode(langcode))//requested language
					{	
						langCode = langcode;
					}
					else //system base language
					{	
						langCode = MicUtil.getMaxVar("BASELANGUAGE");
					}
					
					String uitext = mlMap.get(langCode);
					if(uitext == null)
					{
						uitext = mlMap.get(null);//default text
					}
					
					propertyuitextMapLang.put(entry.getKey(), uitext);
							
				}
				
				if (propertyuitextMapLang != null)
				{
					return propertyuitextMapLang;
				}
				else 
				{
					return null;
				}


			}
			else{
				return null;
			}
		}
		else
		{
			return null;
		}

	}

	public Map< String,Map<String, String>> getUITextForApp(String app, UserInfo userInfo) throws MXException, RemoteException
	{
		return getUITextForApp(app,userInfo,null);
	}

	/**
	 * Builds a new map from property to id to text, resolving each id the same way as the
	 * single-label lookup. An app with no label rows gives null.
	 */
	public Map< String,Map<String, String>> getUITextForApp(String app, UserInfo userInfo, String langcode) throws MXException, RemoteException
	{
		if(!uitextMap.containsKey(app))//Not loaded
		{
			loadUITextML(app);
		}
		
		if(uitextMap.size() == 0 ||  !uitextMap.containsKey(app))
			return null;
		
		Map<String, Map<String, Map<String, String>>> appuitextMap  = uitextMap.get(app);
		Map< String,Map<String, String>> appuitextMapLang = new HashMap< String,Map<String, String>>();
		if(appuitextMap != null)
		{
			
			Set<Map.Entry<String, Map<String, Map<String, String>>>> set = appuitextMap.entrySet();
			for (Map.Entry<String, Map<String, Map<String, String>>> entry : set) {
				
				// Each property key appears once in the source map, so this starts null for every
				// property. The first id creates the map below and the remaining ids add to it.
				Map<String, String> propertyMap = appuitextMapLang.get(entry.getKey());
				
				Set<Map.Entry<String, Map<String, String>>> subSet = entry.getValue().entrySet();
				for (Map.Entry<String, Map<String, String>> subEntry : subSet) {
					Map<String, String> mlMap = subEntry.getValue();
					
					String langCode;
					if(userInfo!=null) //user profile
					{
						langCode = userInfo.getLangCode();
					}
					else if (isSupportedLangCode(langcode))//requested language
					{
						langCode = langcode;
					}
					else //system base language
					{
						langCode = MicUtil.getMaxVar("BASELANGUAGE");
					}
					
					String uitext = mlMap.get(langCode);
					if(uitext == null)
					{
						uitext = mlMap.get(null);//default text
					}
					
					if(propertyMap == null)
					{
						propertyMap = new HashMap<String, String>();
						propertyMap.put( subEntry.getKey(), uitext);			
						appuitextMapLang.put(entry.getKey(), propertyMap);
					}
					else
					{
						propertyMap.put( subEntry.getKey(), uitext);	
					}
				}			
			}
			
			if(appuitextMapLang != null)
			{
				return appuitextMapLang;
			}
			else 
			{
				return null;
			}
		}
		else
		{
			return null;
		}		
	}
	
	/**
	 * Removes only the id entry; a property map left empty stays in place. An unknown app or
	 * property leaves the cache unchanged.
	 */
	private void removeFromCache(String app, String property, String id) {
		
		Map<String, Map<String, Map<String, String>>> map = uitextMap.get(app);
		if(map==null)return;
		Map<String, Map<String, String>> subMap = map.get(property);
		if(subMap == null) return;
		subMap.remove(id);
	}

}
