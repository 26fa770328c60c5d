/*
 * Business object for one map configuration record. appValidate stops an active map from sharing a
 * site with another active map of the same mobile and carbon grouping. delete, undelete and
 * duplicate carry the change to the child sets, and new records get default service endpoints, a
 * symbology template, map tips with menu items and linear layers. Static finders return the active
 * or named map for a site. The symbology JSON is parsed once into a static cache that save()
 * clears. The map configuration is a serialized MapConfiguration object that is rebuilt when it is
 * empty or unreadable.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.helper.JSONStream;
import com.ibm.tivoli.maximo.map.helper.MapUtilCore;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.GPSDefined;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.InitialView;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.MapConfService;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.MapConfiguration;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.MapProperties;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.PointDefined;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.PreloadBbox;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.Proxy;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.SpatialReference;
import com.ibm.tivoli.maximo.map.mapman.app.maptips.MapTipSetRemote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import psdi.dm.util.DMUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MapManager extends Mbo implements MapManagerRemote 
{
		
	/**
	 * Relationship name written into the RELATIONSHIP attribute of menu items for work order and
	 * ticket map tips, so those items act on the related asset.
	 */
	private final String ASSET_RELATIONSHIP = "ASSET";
	/**
	 * Opened lazily by copyMapTips or setMLValuesForMapTipDefault and shared by both while map
	 * tips are copied. copyMapTips closes it and sets it back to null at the end, so the next copy
	 * opens a fresh set.
	 */
	private MboSetRemote mapTipMenuDomainSet = null;
	
	/**
	 * Static and shared across every instance and thread. Keys take three forms: "MapManager-<id>"
	 * for the whole parsed config, "<object name>-<id>" for one object's symbology, and unique-ID
	 * name plus record ID plus map ID for one record. Each form contains the map manager's unique
	 * ID as text, which is the match resetSymbologyInCache uses.
	 */
	static private Map<String, Map<String, String>> symbologyLayersCache = new ConcurrentHashMap<>();
	
	public MapManager(MboSet ms) throws RemoteException {
		super(ms);
	}
	
	/**
	 * Attribute names that copy() leaves out, read by skipCopyField. loadSkipFields fills it once,
	 * guarded by isHashSetLoaded.
	 */
	private static HashSet<String> skipFields = new HashSet<String>();
	private static boolean isHashSetLoaded = false;
	/**
	 * GPS zoom used when a map site has no ZOOMLEVEL of its own.
	 */
	private static final Double DEFAULT_GPS_ZOOM_LEVEL = 16.0;
	
	public void appValidate() throws MXException,RemoteException {
		super.appValidate();
		
		// Records arriving through an integration transaction skip the duplicate-site check.
		if (DMUtil.inMEATransaction()) {
			return;
		}
		
		if(getBoolean("ACTIVE")){
			//check if the sites have uniqueness within the same ismobile group and carbonmap group
			MboSetRemote mapSitesSet = getMboSet("MAPSITES");
		
			if(!mapSitesSet.isEmpty()){
			
				StringBuffer sites = new StringBuffer();
				MboRemote mapSite = null;
				boolean alreadyActive;
				// A new record is never treated as already active. An existing record counts as
				// already active when ACTIVE was not changed in this transaction, and then only
				// new sites, or a changed mobile or carbon flag, need checking again. Example: an
				// active map adds site S2 and changes nothing else, so only 'S2' is checked.
				if(toBeAdded()){
					alreadyActive = false;
				}else{
					alreadyActive = !getMboValue("ACTIVE").isModified();
				}
				
				boolean isMobleChanged = false;
				// ISMOBILE and CARBONMAP may be missing from this object's metadata, so each is
				// looked up before it is read.
				if(getThisMboSet().getMboSetInfo().getAttribute("ISMOBILE") != null){
					isMobleChanged = getMboValue("ISMOBILE").isModified();	
				}
				
				boolean isCarbonMapChanged = false;
				if (getThisMboSet().getMboSetInfo().getAttribute("CARBONMAP") != null) {
					isCarbonMapChanged = getMboValue("CARBONMAP").isModified();
				}
				
				// Builds a quoted list such as 'S1','S2', and leaves out sites marked for
				// deletion.
				for(int i=0;(mapSite = mapSitesSet.getMbo(i))!=null;i++){
					
					if(mapSite.toBeDeleted()){
						continue;
					}
					
					if(alreadyActive){
						//only needs to check if the mapsites is added or ISMOBILE/CARBONMAP changed 
						if(mapSite.isNew() || isMobleChanged||isCarbonMapChanged){
							sites.append("'").append(mapSite.getString("SITEID")).append("',");
						}
					}else{
						sites.append("'").append(mapSite.getString("SITEID")).append("',");
					}
				}
				
				// Removes the trailing comma, so 'S1','S2', becomes 'S1','S2'. An empty list means
				// no site needs checking.
				if(sites.length()>0){
					sites.deleteCharAt(sites.length()-1);
				
					boolean isMobile = false;
					boolean isCarbonMap = false;
					
					// Looks for sites in the list that belong to other active maps of the same
					// grouping. The subquery bracket stays open until the final clause, and :yes
					// is resolved by SqlFormat.
					String sqlFormatStr = "siteid in ("+sites.toString()+") and mapname in (select mapname from mapmanager where active=:yes ";
					
					if(getThisMboSet().getMboSetInfo().getAttribute("ISMOBILE") != null){
						isMobile = getBoolean("ISMOBILE");
						sqlFormatStr += " and ismobile=" + (isMobile ? 1 : 0);
					}
					
					//check carbon map type
					String mapProvider = getMapProvider();
					
					// A spatial map conflicts with maps of the same carbon value, maps with a null
					// carbon value, and any spatial-provider map. A non-spatial map drops the
					// spatial-provider condition, so a mixed setup is allowed only among the same
					// carbon type.
					if(mapProvider.equals("SPATIAL")){ //if we are a spatial map
					
						if (getThisMboSet().getMboSetInfo().getAttribute("CARBONMAP") != null) {
							isCarbonMap = getBoolean("CARBONMAP");
	
							sqlFormatStr += " and (carbonmap = '"+ ((isCarbonMap) ? 1 : 0) + "' or carbonmap is null or mapprovider='"+"SPATIAL"+"')";
						}else{
							sqlFormatStr += " and (carbonmap='0' or carbonmap is null  or mapprovider='SPATIAL')";
						}
					
					}else{
						//only allow a mixed environment of the same carbonmap types
						if (getThisMboSet().getMboSetInfo().getAttribute("CARBONMAP") != null) {
							isCarbonMap = getBoolean("CARBONMAP");
							sqlFormatStr += " and (carbonmap = '"+ ((isCarbonMap) ? 1 : 0) + "' or carbonmap is null)";
						}else{
							sqlFormatStr += " and (carbonmap='0' or carbonmap is null)";
						}
					}
					
					// :1 is bound to this map's own name so the record never conflicts with
					// itself. The closing bracket ends the subquery.
					sqlFormatStr += " and mapname not in (:1))";
					
					SqlFormat sqlf = new SqlFormat(getUserInfo(), sqlFormatStr);
					sqlf.setObject(1, "MAPMANAGER", "MAPNAME", this.getString("MAPNAME"));
					
					// Reads the conflicting sites through a temporary named relationship on
					// MAPSITES that uses the built where clause.
					MboSetRemote resultMboSet = getMboSet("$mapsites_tmp", "MAPSITES", sqlf.format());
					if(!resultMboSet.isEmpty()){
						// The conflicting site IDs are joined without quotes, as in S1,S2, for the
						// message. The set is released before throwing, and mobile maps get their
						// own message key.
						sites = new StringBuffer();
						for(int i=0;(mapSite=resultMboSet.getMbo(i))!=null;i++){
							
							sites.append(mapSite.getString("SITEID")).append(",");
						}
						sites.deleteCharAt(sites.length()-1);
						resultMboSet.close();
						resultMboSet.cleanup();
						if(isMobile){
							throw new MXApplicationException("mapman","duplicatemobileactivesite",new Object[]{sites.toString()});
						}else{
							throw new MXApplicationException("mapman","duplicateactivesite",new Object[]{sites.toString()});
						}
					}
				}
			}
		}
		
	}

	public void delete(long accessModifier) throws MXException,RemoteException {
		// The record itself is marked first and the children after it. Offline areas under each
		// site use the caller's access modifier. The other child sets are deleted with
		// NOACCESSCHECK, and the spatial service sets only when spatial is installed.
		super.delete(accessModifier);

		// Delete the dependant oslc offine area records here
		if (getMboSetInfo().getAttribute("ISMOBILE") != null) {
			MboSetRemote mapSitesSet = getMboSet("MAPSITES");
			if (!mapSitesSet.isEmpty()) {
				for (int i = 0; ((mapSitesSet.getMbo(i)) != null); i++) {
					MboRemote mapSite = mapSitesSet.getMbo(i);
					mapSite.getMboSet("OSLCOFFLINEAREA").deleteAll(accessModifier);
				}
			}
		}


		getMboSet("MAPSITES").deleteAll(NOACCESSCHECK);
		getMboSet("MAPTIP").deleteAll(NOACCESSCHECK);
		//Removal the app back link to the MapManager
		getMboSet("LINEARLAYER").deleteAll(NOACCESSCHECK);
		getMboSet("LINEARAPPLAYER").deleteAll(NOACCESSCHECK);
		
		if (isSpatialInstalled()) {
			getMboSet("PLUSSMAPSERVICE").deleteAll(NOACCESSCHECK);
			getMboSet("PLUSSGEOCODESERVICE").deleteAll(NOACCESSCHECK);
		}
	}

	public void undelete() throws MXException,RemoteException {
		// Restores the site, offline area, map tip and spatial service sets that delete marked,
		// under the same ISMOBILE and spatial conditions.
		super.undelete();

		// undelete the dependant oslc offine area records here
		if(getMboSetInfo().getAttribute("ISMOBILE") != null){
		    MboSetRemote mapSitesSet = getMboSet("MAPSITES");
		    if (!mapSitesSet.isEmpty()){
		        for (int i = 0; (mapSitesSet.getMbo(i))!=null; i++){
		            MboRemote mapSite = mapSitesSet.getMbo(i);
		            mapSite.getMboSet("OSLCOFFLINEAREA").undeleteAll();
		        }
		    }
		}
		
		getMboSet("MAPSITES").undeleteAll();
		getMboSet("MAPTIP").undeleteAll();
		
		if (isSpatialInstalled()) {
			getMboSet("PLUSSMAPSERVICE").undeleteAll();
			getMboSet("PLUSSGEOCODESERVICE").undeleteAll();
		}
	}

	public MboRemote duplicate() throws MXException, RemoteException
	{	
		// Fills skipFields before copy() runs, so skipCopyField leaves MAPNAME out of the copy.
		if(!isHashSetLoaded){
			loadSkipFields();
		}
		
		MboRemote newMboRemote=copy();
		
		//delete all mapTip records of the newly created mbo, just in case for safe
		if(!newMboRemote.getMboSet("MAPTIP").isEmpty()){
			newMboRemote.getMboSet("MAPTIP").deleteAndRemoveAll();
		}

		//copy map sits mbo records to the new copied mbo
		MboSetRemote mapSitesMboSet = getMboSet("MAPSITES");

		if(!mapSitesMboSet.isEmpty()){
		     mapSitesMboSet.copy(newMboRemote.getMboSet("MAPSITES"));
		}
		//copy mapTip mbo to the new copied mbo
		MboSetRemote mapTipMboSet = getMboSet("MAPTIP");
		if(!mapTipMboSet.isEmpty()){
		     mapTipMboSet.copy(newMboRemote.getMboSet("MAPTIP"));
		}

		// The copy starts inactive, so appValidate runs no duplicate-site check until it is
		// activated.
		newMboRemote.setValue("ACTIVE",0);
		return newMboRemote;
	}
	public boolean isAttributeModified(String attributeName) throws MXException{
		return getMboValue(attributeName).isModified();
	}
	public String getOrgSiteForMaxvar(String maxvarName) throws MXException,RemoteException{
		// Ignores maxvarName and always returns the insert organization.
		return getInsertOrganization();
	}

	//set default values for mapService attribute for GeoCode service and Route service
	public void add()throws RemoteException, MXException{
		// Fills default geocode, route and distance matrix endpoints for each supported provider,
		// then loads the symbology template.
		super.add();
		setValue("SPATIALGEOCODE","http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer");
		setValue("SPATIALROUTE","http://route.arcgis.com/arcgis/rest/services/World/Route/NAServer/Route_World");
		setValue("SPATIALDISTANCEMATRIX","http://route.arcgis.com/arcgis/rest/services/World/Route/NAServer/Route_World");
		setValue("GMAPSDISTANCEMATRIX","http://maps.googleapis.com/maps/api/distancematrix/json");
		setValue("BMAPSROUTE","http://dev.virtualearth.net/REST/v1/Routes");
		setValue("BMAPSDISTANCEMATRIX","http://dev.virtualearth.net/REST/v1/Routes");
		setValue("BMAPSGEOCODE","http://dev.virtualearth.net/REST/v1/Locations");
		createDefaultSymbology();
	}
	
	public void setAppDefaultValue() throws MXException, RemoteException {
		// Map tips and linear layers are created here, after the framework defaults are set.
		super.setAppDefaultValue();
		copyMapTips();
		createDefaultLinearGraphicLayers();
	}
	
	/**
	 * Adds one LINEARAPPLAYER row for each LINEARAPP domain value. Under each row it adds
	 * LINEARLAYER rows copied from the LINEARATTRIBUTEDEFAULT rows for that app. The source and
	 * target attribute names are the same list.
	 */
	private void createDefaultLinearGraphicLayers() throws RemoteException, MXException {
		// Get the default linear attributes
		MboSetRemote linearAttributeDefaultSet = 
			MXServer.getMXServer().getMboSet("LINEARATTRIBUTEDEFAULT", getUserInfo());
		String[] defaultAttr = {"LAYERNAME","OBJECTNAME","IDLABEL","INFOATTRIBUTESTEMPLATE","STARTMEASUREATTRIBUTE","ENDMEASUREATTRIBUTE","RELATIONSHIP","APP","ATTRIBUTEIDNAME"};
		String[] linearAttr = {"LAYERNAME","OBJECTNAME","IDLABEL","INFOATTRIBUTESTEMPLATE","STARTMEASUREATTRIBUTE","ENDMEASUREATTRIBUTE","RELATIONSHIP","APP","ATTRIBUTEIDNAME"};
		
		MboSetRemote linearAppsDomain = getMboSet("$LINEARAPP_DOMAIN", "ALNDOMAIN", "domainid='LINEARAPP'");
		MboSetRemote mapLinearAppLayerSet = getMboSet("LINEARAPPLAYER");
		MboRemote linearAppDomain = null;
		for (int i = 0; ((linearAppDomain = linearAppsDomain.getMbo(i)) != null); i++) {
			MboRemote linearAppLayer = mapLinearAppLayerSet.add();
			String appName = linearAppDomain.getString("VALUE");
			linearAppLayer.setValue("APP", appName);
			linearAppLayer.setValue("DESCRIPTION", linearAppDomain.getString("DESCRIPTION"));
			SqlFormat sqf = new SqlFormat(getUserInfo(), "app = :1");
			sqf.setObject(1, "LINEARATTRIBUTEDEFAULT", "APP", appName);
			String whereClause = sqf.format();
			// The defaults set is reused for each app. Without reset the new where clause would
			// not be queried, and each app would get the first app's rows.
			linearAttributeDefaultSet.setWhere(whereClause);
			linearAttributeDefaultSet.reset();
			MboSetRemote linearLayerSet = linearAppLayer.getMboSet("LINEARLAYER");
			MboRemote linearAttributeDefault = null;
			for (int j = 0; ((linearAttributeDefault = linearAttributeDefaultSet.getMbo(j)) != null); j++) {
				MboRemote template = linearLayerSet.add();
				template.copyValue(linearAttributeDefault,defaultAttr,linearAttr,3L);
			}
			linearLayerSet.close();
		}
		linearAttributeDefaultSet.close();
		linearAppsDomain.close();
		mapLinearAppLayerSet.close();
	}
	
	/**
	 * Only the first MAPSYMBOLOGYDEFAULT row is used. When there is none, both symbology fields
	 * keep their values.
	 */
	private void createDefaultSymbology() throws RemoteException, MXException {
		// Get the default symbology
		MboSetRemote mapSymbologyDefaultSet = MXServer.getMXServer().getMboSet("MAPSYMBOLOGYDEFAULT", getUserInfo());
		MboRemote mapSymbologyDefault = mapSymbologyDefaultSet.getMbo(0);
		if(mapSymbologyDefault != null) {
			String configTemplate = mapSymbologyDefault.getString("CONFIGTEMPLATE");
			setValue("MAPSYMBOLOGYCONFIG", configTemplate);
			String configTemplateInfo = mapSymbologyDefault.getString("CONFIGTEMPLATEINFO");
			setValue("MAPSYMBOLOGYCONFIGINFO", configTemplateInfo);
		}
	}
	
	/**
	 * Adds one MAP TIP row per MAPTIPDEFAULTS row, copying its templates, then adds that tip's
	 * default menu items. The domain set opened here is reused by setMLValuesForMapTipDefault for
	 * every menu name.
	 */
	private void copyMapTips() throws RemoteException, MXException {
		MboSetRemote mapTipDefaultSet = getMboSet("MAPTIPDEFAULTS");
		if(mapTipDefaultSet != null){
		
			if(mapTipMenuDomainSet == null){
				mapTipMenuDomainSet = getMboSet("$MAPTIPMENUS_DOMAIN", "SYNONYMDOMAIN", "domainid='MAPTIPMENUS'");
			}
			String[] defaultAttr = {"OBJECTNAME","MAPTIPTEMPLATE","MAPTIPSUMMARYTEMPLATE","MOUSEOVERTEMPLATE","SIGOPTION"};
			String[] mapTipAttr = {"OBJECTNAME","MAPTIPTEMPLATE","MAPTIPSUMMARYTEMPLATE","MOUSEOVERTEMPLATE","SIGOPTION"};
			MboSetRemote mapTipSet = getMboSet("MAPTIP");
			MboRemote mapTipDefault=null;
			for(int i=0;(mapTipDefault=mapTipDefaultSet.getMbo(i))!=null;i++){
				MboRemote template = mapTipSet.add();
				template.copyValue(mapTipDefault,defaultAttr,mapTipAttr,3L);
				createDefaultMaptipMenuItems(template);
			}

			mapTipDefaultSet.close();
			if(mapTipMenuDomainSet!=null){
				// Any error while releasing the domain set is swallowed, and the field is still
				// reset to null.
				try{
					mapTipMenuDomainSet.close();
					mapTipMenuDomainSet.cleanup();
				}catch(Exception e){
					//ignore any error while releasing the domain set
				}
				mapTipMenuDomainSet = null;
			}
		}
	}

	/**
	 * Builds a fixed set of MAPTIPMENU items chosen by the tip's object name. Each item gets a
	 * translated name, a DIALOGID and this map's MAPNAME. The federated details item is added only
	 * for ASSET and CI, and only when the server property enables it. An object name not listed
	 * here gets no items.
	 */
	private void createDefaultMaptipMenuItems(MboRemote template)throws RemoteException, MXException{
		//adds the default MAPTIPMENU items depending on the map tip object
		String objectName = template.getString("OBJECTNAME");
		if("ASSET".equals(objectName)){
			MboRemote drilldown = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Drill Down", drilldown);
			drilldown.setValue("DIALOGID", "drilldown");
			drilldown.setValue("MAPNAME", getString("MAPNAME"));
			
			MboRemote wopms_byasset = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","View Work Details", wopms_byasset);
			wopms_byasset.setValue("DIALOGID", "wopms_byasset");
			wopms_byasset.setValue("MAPNAME", getString("MAPNAME"));
			
			MboRemote astdetails = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Asset Details", astdetails);
			astdetails.setValue("DIALOGID", "astdetails");
			astdetails.setValue("MAPNAME", getString("MAPNAME"));
			
			if (isFederatedDetailsDialogEnabled()) {
				MboRemote federatedDetails = template.getMboSet("MAPTIPMENU").add();
				setMLValuesForMapTipDefault("MENUITEMNAME","Federated Details", federatedDetails);
				federatedDetails.setValue("DIALOGID", "federatedDetails");
				federatedDetails.setValue("MAPNAME", getString("MAPNAME"));
			}
		}else if ("CI".equals(objectName)) {
			MboRemote wopms_byci = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","View Work Details", wopms_byci);
			wopms_byci.setValue("DIALOGID", "wopms_byci");
			wopms_byci.setValue("MAPNAME", getString("MAPNAME"));

			MboRemote pmchgcitopoprops = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","CI Properties", pmchgcitopoprops);
			pmchgcitopoprops.setValue("DIALOGID", "pmchgcitopoprops");
			pmchgcitopoprops.setValue("MAPNAME", getString("MAPNAME"));

			if (isFederatedDetailsDialogEnabled()) {
				MboRemote federatedDetails = template.getMboSet("MAPTIPMENU").add();
				setMLValuesForMapTipDefault("MENUITEMNAME","Federated Details", federatedDetails);
				federatedDetails.setValue("DIALOGID", "federatedDetails");
				federatedDetails.setValue("MAPNAME", getString("MAPNAME"));
			}
		}else if ("LOCATIONS".equals(objectName)) {
			
			MboRemote drilldown = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Drill Down", drilldown);
			drilldown.setValue("DIALOGID", "drilldown");
			drilldown.setValue("MAPNAME", getString("MAPNAME"));
			
			MboRemote wopms_byloc = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","View Work Details", wopms_byloc);
			wopms_byloc.setValue("DIALOGID", "wopms_byloc");
			wopms_byloc.setValue("MAPNAME", getString("MAPNAME"));
			
		}else if("SERVICEADDRESS".equals(objectName)){			
			MboRemote menu = template.getMboSet("MAPTIPMENU").add();
            setMLValuesForMapTipDefault("MENUITEMNAME","Address Related Records", menu);
			menu.setValue("DIALOGID", "maptips_sa_dialog");
			menu.setValue("MAPNAME", getString("MAPNAME"));
		}else if("WORKORDER".equals(objectName)||"WOCHANGE".equals(objectName)||"WOACTIVITY".equals(objectName) || "WORELEASE".equals(objectName)){
			MboRemote menu = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Assign Work Order", menu);
			menu.setValue("DIALOGID", "wo_assign_resource");
			menu.setValue("MAPNAME", getString("MAPNAME"));
			
			MboRemote drilldown = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Drill Down", drilldown);
			drilldown.setValue("DIALOGID", "drilldown");
			drilldown.setValue("MAPNAME", getString("MAPNAME"));
			drilldown.setValue("RELATIONSHIP", ASSET_RELATIONSHIP);
			
			MboRemote wopms_byasset = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","View Work Details", wopms_byasset);
			wopms_byasset.setValue("DIALOGID", "wopms_byasset");
			wopms_byasset.setValue("MAPNAME", getString("MAPNAME"));
			wopms_byasset.setValue("RELATIONSHIP", ASSET_RELATIONSHIP);
			
			MboRemote astdetails = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Asset Details", astdetails);
			astdetails.setValue("DIALOGID", "astdetails");
			astdetails.setValue("MAPNAME", getString("MAPNAME"));
			astdetails.setValue("RELATIONSHIP", ASSET_RELATIONSHIP);
		}else if("SR".equals(objectName)||"INCIDENT".equals(objectName)||"PROBLEM".equals(objectName)){
			
			MboRemote drilldown = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Drill Down", drilldown);
			drilldown.setValue("DIALOGID", "drilldown");
			drilldown.setValue("MAPNAME", getString("MAPNAME"));
			drilldown.setValue("RELATIONSHIP", ASSET_RELATIONSHIP);
			
			MboRemote wopms_byasset = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","View Work Details", wopms_byasset);
			wopms_byasset.setValue("DIALOGID", "wopms_byasset");
			wopms_byasset.setValue("MAPNAME", getString("MAPNAME"));
			wopms_byasset.setValue("RELATIONSHIP", ASSET_RELATIONSHIP);
			
			MboRemote astdetails = template.getMboSet("MAPTIPMENU").add();
			setMLValuesForMapTipDefault("MENUITEMNAME","Asset Details", astdetails);
			astdetails.setValue("DIALOGID", "astdetails");
			astdetails.setValue("MAPNAME", getString("MAPNAME"));
			astdetails.setValue("RELATIONSHIP", ASSET_RELATIONSHIP);
		}
	}
	
	/**
	 * Finds the first synonym domain row whose MAXVALUE equals maxValue and whose DEFAULTS flag is
	 * set. It writes that row's description in each server language into the given attribute.
	 * Example: "Drill Down" with languages EN and FR writes each description that is not empty,
	 * and an empty one leaves that language unset.
	 */
	private void setMLValuesForMapTipDefault(String attribute, String maxValue, MboRemote mapTipMenu) throws MXException, RemoteException {
		if (mapTipMenuDomainSet == null) {
			mapTipMenuDomainSet = getMboSet("$MAPTIPMENUS_DOMAIN", "SYNONYMDOMAIN", "domainid='MAPTIPMENUS'");
		}
		
		MboRemote domainMbo = null;
		for (int i=0; 
				((domainMbo = mapTipMenuDomainSet.getMbo(i)) != null); i++ ) {
				
			if (domainMbo.getString("MAXVALUE").equals(maxValue)
					&& domainMbo.getBoolean("DEFAULTS")) {
				// On a match, break keeps domainMbo on the matching row. When the loop runs out,
				// domainMbo is null and the method returns without writing.
				break;
			}
		}
		
		if(domainMbo==null)return;
		
		String[][] langList = MXServer.getMXServer().getLanguageList();
		for (int i=0; i<langList.length; i++) {
			String langCode = langList[i][0];
			String value = domainMbo.getString("DESCRIPTION", langCode); // get translated domain from langCode
			if (value != null && value.length() > 0) {
				mapTipMenu.setMLValue(attribute, langCode, value, 11L);
			}
		}
	}
	// fields that are not copied when the map manager is duplicated
	private static void loadSkipFields() throws MXException,RemoteException{
		// The flag is set before the name is added, and the set only ever holds MAPNAME.
		isHashSetLoaded = true;
		
		skipFields.add("MAPNAME");
	}
	
	/**
	 * Returning true makes copy() skip the attribute, so names listed in skipFields are not
	 * carried into a duplicate.
	 */
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException 
    {
		if(skipFields.contains(mvi.getName())){
			return true;
		}
		return false;
	}

	private boolean isFederatedDetailsDialogEnabled() throws RemoteException {
		// Enabled only when the property parses as the integer 1. A missing property, "0" or a
		// non-numeric value such as "true" all give false.
		String prop = MXServer.getMXServer().getProperty("sccd.oslc.federateddata.maps.enabled");
		if (prop != null) {
			try {
				return Integer.parseInt(prop) == 1;
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Appends each selected layer to this map's PLUSSMAPSERVICE set as a web-map-defined service,
	 * copying its name, URL, order, transparency and visibility. Interactive mode is off while
	 * copying and on again afterwards. When the relationship gives no set, a standalone
	 * PLUSSMAPSERVICE set is used instead.
	 */
	public void copyOpLayers(MboSetRemote opLayers) throws RemoteException, MXException {
		UserInfo userInfo = getUserInfo();
		userInfo.setInteractive(false);
		Vector<?> selection = opLayers.getSelection();
		MboSetRemote mboSet = getMboSet("PLUSSMAPSERVICE");
		
		if (mboSet == null) {
			mboSet = MXServer.getMXServer().getMboSet("PLUSSMAPSERVICE", userInfo);
		}

		for (int i = 0; i < selection.size(); i++) {

			MboRemote mbo = (MboRemote) selection.get(i);
			String opLayerName = mbo.getString("SERVICENAME");
			String opUrl = mbo.getString("URL");
			int serviceOrder = mbo.getInt("SERVICEORDER");
			int transparency = mbo.getInt("TRANSPARENCY");
			boolean visible = Boolean.valueOf(mbo.getBoolean("VISIBLE"));
			int count = mboSet.count();
			
			// A SERVICENAME already in the set stops the whole copy with a yes/no/cancel prompt.
			// Rows added before the duplicate remain, and interactive mode is restored before the
			// prompt.
			for (int j = 0; j < count; j++) {
				if (mboSet.getMbo(j).getString("SERVICENAME").equals(opLayerName)) {
					String[] params = {opLayerName, "PLUSSMAPSERVICE"};
					// With bidirectional text enabled, both message parameters are wrapped for the
					// user's language before the prompt is raised.
					if (BidiUtils.isBidiEnabled()) {
						params[0] = BidiUtils.buildAndPush("PLUSSMAPSERVICE", "SERVICENAME", params[0], userInfo.getLangCode());
						params[1] = BidiUtils.buildAndPush("", "", params[1], userInfo.getLangCode());
					}
					userInfo.setInteractive(true);
					throw new MXApplicationYesNoCancelException("addlayersid", "system", "duplicatekeyInBaseTable",params);
				}
			}
			
			MboRemote pmsMbo = mboSet.addAtEnd();
			pmsMbo.setValue("SERVICENAME", opLayerName);
			pmsMbo.setValue("SERVICEORDER", serviceOrder);
			pmsMbo.setValue("WEBMAPDEFINED", true);
			pmsMbo.setValue("URL", opUrl);
			pmsMbo.setValue("TRANSPARENCY", transparency);
			pmsMbo.setValue("VISIBLE", visible);
		}
		userInfo.setInteractive(true);
	}
	
	/**
	 * True only when a DBSPATIAL row exists in MAXVARS, read as the system user, and the license
	 * keys include SPATIAL. delete and undelete use it to decide whether to cascade to the spatial
	 * service sets.
	 */
	public static Boolean isSpatialInstalled()throws RemoteException, MXException {
		SqlFormat sf = new SqlFormat("varname = 'DBSPATIAL'");
		MboSetRemote maxVarMboSet =
		MXServer.getMXServer().getMboSet("MAXVARS",MXServer.getMXServer().getSystemUserInfo());
		maxVarMboSet.setWhere(sf.format());
		maxVarMboSet.reset();
		Set<String> licenses = MXServer.getMXServer().getLicenseKeys();
		if (maxVarMboSet != null && maxVarMboSet.getMbo(0) != null
				&& licenses.contains("SPATIAL")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same test as isSpatialInstalled, using the ANYWHEREADMIN_PMP variable and the MAXANYWH
	 * license key.
	 */
	public static Boolean isAnywhereInstalled()throws RemoteException, MXException {
		SqlFormat sf = new SqlFormat("varname = 'ANYWHEREADMIN_PMP'");
		MboSetRemote maxVarMboSet =
		MXServer.getMXServer().getMboSet("MAXVARS",MXServer.getMXServer().getSystemUserInfo());
		maxVarMboSet.setWhere(sf.format());
		maxVarMboSet.reset();
		Set<String> licenses = MXServer.getMXServer().getLicenseKeys();
		if (maxVarMboSet != null && maxVarMboSet.getMbo(0) != null
				&& licenses.contains("MAXANYWH")) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getGMapsLicense() throws RemoteException, MXException {
		return getString("GMAPSLICENSE");
	}
	@Override
	public String getGMapsSignature() throws RemoteException, MXException {
		return getString("GMAPSCLIENTSECRET");
	}
	@Override
	public String getGMapsAuthenticationMethod() throws RemoteException, MXException {
		Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
		// Converts the stored display value to its internal value through the GMAPAUTHMETHOD
		// domain.
		return translator.toInternalString("GMAPAUTHMETHOD", getString("GMAPAUTHMETHOD").toString());
	}
	@Override
	public String getDistanceMatrixURL() throws RemoteException, MXException {
		return getString("GMAPSDISTANCEMATRIX");
	}
	@Override
	public String getGMapsApiKey() throws RemoteException, MXException {
		return getString("GMAPSAPIKEY");
	}
	@Override
	public String getMapProvider() throws RemoteException,MXException {
		Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
		// Internal value from the MAPENGINE domain. appValidate and retrieveMapConfigurationObject
		// compare it with "SPATIAL" and "OPENMAPS".
		return translator.toInternalString("MAPENGINE", getString("mapprovider").toString());
	}
	@Override
	public Boolean isCarbonMap() throws RemoteException, MXException {
		// A null carbon flag counts as false rather than reaching getBoolean.
		if(isNull("carbonmap")) {
			return false;
		}
		return getBoolean("carbonmap");
	}

	@Override
	public MapTipSetRemote getMapTipMboSet() throws RemoteException, MXException {
		return (MapTipSetRemote) getMboSet("MAPTIP");
	}
	
	public static MapManagerRemote getMapManager(UserInfo user) throws MXException, RemoteException {
		// Defaults to the non-mobile map.
		return getMapManager(user, false);
	}
	
	/**
	 * Returns the first map with this name that is linked to the site and is either non-carbon or
	 * spatial-provider, or null if there is none. ACTIVE is not checked.
	 */
	public static MapManagerRemote getMapManagerByNameAndSite(UserInfo userInfo, String mapName, String siteId) throws MXException, RemoteException {
		
		MboSetRemote mapManagerSet = MXServer.getMXServer().getMboSet("MAPMANAGER", userInfo);
		
		String whereClause = "mapname=:1 and mapname in (select mapname from mapsites where siteid=:2) and (carbonmap=0 or mapprovider=:3)";

		SqlFormat sqlf = new SqlFormat(userInfo, whereClause);
		
		sqlf.setObject(1, "MAPMANAGER", "MAPNAME", mapName);
		sqlf.setObject(2, "MAPSITES", "SITEID", siteId);
		sqlf.setObject(3, "MAPMANAGER", "MAPPROVIDER", "SPATIAL");
		
		mapManagerSet.setWhere(sqlf.format());
		mapManagerSet.reset();
		// DISCARDABLE is set on the set before the first record is read. The set is closed after that
		// record is taken.
		mapManagerSet.setFlag(DISCARDABLE, true);
		
		MapManagerRemote mapManager = (MapManagerRemote) mapManagerSet.getMbo(0);
		
		mapManagerSet.close();
		
		return mapManager;
	}
	
	/**
	 * Looks up by name alone, regardless of site, activity or carbon flag. Returns null when no
	 * row matches.
	 */
	public static MapManagerRemote getMapManagerByName(String mapName, UserInfo userInfo) throws MXException, RemoteException {
		
		MboSetRemote mapManagerSet = MXServer.getMXServer().getMboSet("MAPMANAGER", userInfo);
		
		String whereClause = "mapname=:1";

		SqlFormat sqlf = new SqlFormat(userInfo, whereClause);
		
		sqlf.setObject(1, "MAPMANAGER", "MAPNAME", mapName);
		
		mapManagerSet.setWhere(sqlf.format());
		mapManagerSet.reset();
		mapManagerSet.setFlag(DISCARDABLE, true);
		
		MapManagerRemote mapManager = (MapManagerRemote) mapManagerSet.getMbo(0);
		
		mapManagerSet.close();
		
		return mapManager;
	}
	
	/**
	 * Returns null when the user has no insert site. Otherwise it returns the first active map
	 * linked to that site that is non-carbon or spatial-provider, filtered on the mobile flag when
	 * the attribute exists. appValidate rejects activating a second map that shares a site in the
	 * same grouping, which lets the first row stand for the site.
	 */
	public static MapManagerRemote getMapManager(UserInfo user, boolean isMobileMapManager) throws MXException, RemoteException {
		if (user.getInsertSite()!=null && !user.getInsertSite().equals("")) {
			MboSetRemote mapManagerSet = MXServer.getMXServer().getMboSet("MAPMANAGER", user);
			
			String whereClause = "active=:yes and mapname in (select mapname from mapsites where siteid=:1) and (carbonmap=0 or mapprovider=:2)";
			
			if(mapManagerSet.getMboSetInfo().getAttribute("ISMOBILE") != null){
				//we need to make sure to get the correct map for mobile or non-mobile
				whereClause += " and ismobile="+ (isMobileMapManager == true ? 1 : 0);
			}
	
			SqlFormat sqlf = new SqlFormat(user, whereClause);
			
			sqlf.setObject(1, "MAPSITES", "SITEID", user.getInsertSite());
			sqlf.setObject(2, "MAPMANAGER", "MAPPROVIDER", "SPATIAL");
			
			mapManagerSet.setWhere(sqlf.format());
			mapManagerSet.reset();
			mapManagerSet.setFlag(DISCARDABLE, true);
			
			MapManagerRemote mapManager = (MapManagerRemote) mapManagerSet.getMbo(0);
			
			mapManagerSet.close();
			
			return mapManager;
		}
		return null;
	}
	
	public static MapManagerRemote getCarbonMapManager(UserInfo user) throws MXException, RemoteException {
		return getCarbonMapManager(user, false);
	}
	
	/**
	 * Carbon counterpart of getMapManager: only maps with carbonmap=1 qualify, whatever their
	 * provider.
	 */
	public static MapManagerRemote getCarbonMapManager(UserInfo user, boolean isMobileMapManager) throws MXException, RemoteException {
		if (user.getInsertSite()!=null && !user.getInsertSite().equals("")) {
			//looks up the active carbon map of the user's insert site
			
			MboSetRemote mapManagerSet = MXServer.getMXServer().getMboSet("MAPMANAGER", user);
			
			String whereClause = "active=:yes and mapname in (select mapname from mapsites where siteid=:1) and carbonmap=1";
			
			if(mapManagerSet.getMboSetInfo().getAttribute("ISMOBILE") != null){
				//we need to make sure to get the correct map for mobile or non-mobile
				whereClause += " and ismobile="+ (isMobileMapManager == true ? 1 : 0);
			}
	
			SqlFormat sqlf = new SqlFormat(user, whereClause);
			
			sqlf.setObject(1, "MAPSITES", "SITEID", user.getInsertSite());
			
			mapManagerSet.setWhere(sqlf.format());
			mapManagerSet.reset();
			mapManagerSet.setFlag(DISCARDABLE, true);
			
			MapManagerRemote mapManager = (MapManagerRemote) mapManagerSet.getMbo(0);
			
			mapManagerSet.close();
			
			return mapManager;
		}
		return null;
	}
	
	/**
	 * Like getMapManagerByNameAndSite but limited to carbon maps, and ACTIVE is again not checked.
	 */
	public static MapManagerRemote getCarbonMapManagerByNameAndSite(UserInfo userInfo, String mapName, String siteId) throws MXException, RemoteException {
		
		MboSetRemote mapManagerSet = MXServer.getMXServer().getMboSet("MAPMANAGER", userInfo);
		
		String whereClause = "mapname=:1 and mapname in (select mapname from mapsites where siteid=:2) and carbonmap=1";

		SqlFormat sqlf = new SqlFormat(userInfo, whereClause);
		
		sqlf.setObject(1, "MAPMANAGER", "MAPNAME", mapName);
		sqlf.setObject(2, "MAPSITES", "SITEID", siteId);
		
		mapManagerSet.setWhere(sqlf.format());
		mapManagerSet.reset();
		mapManagerSet.setFlag(DISCARDABLE, true);
		
		MapManagerRemote mapManager = (MapManagerRemote) mapManagerSet.getMbo(0);
		
		mapManagerSet.close();
		
		return mapManager;
	}

	/**
	 * Keys are collected first and removed afterwards, so the cache is not changed while its key
	 * set is being walked. Every key containing this map's ID is evicted, which covers all three
	 * key forms.
	 */
	private static void resetSymbologyInCache(MapManagerRemote mapManagerMbo) throws RemoteException, MXException {
		List<String> cacheKeysToBeRemoved = new ArrayList<String>();
		for(String cacheKey : symbologyLayersCache.keySet())  {
			if (cacheKey.contains(Long.toString( mapManagerMbo.getUniqueIDValue())) ){
				//The symbology is stored / retrieved based on the mapManager MBO itself.
				cacheKeysToBeRemoved.add(cacheKey);
			}
		}
		
		for (String cacheKey : cacheKeysToBeRemoved){
			symbologyLayersCache.remove(cacheKey);
		}
		
	}
	
	/**
	 * On a cache miss it reads MAPSYMBOLOGYCONFIG, strips the comments, parses the JSON and caches
	 * the result under "MapManager-<id>". Later calls return the cached object until save() evicts
	 * it.
	 */
	private static Map<String, String> getParsedSymbologyConfig(MapManagerRemote mapManagerMbo) throws MXException, IOException {
		String cacheId = "MapManager-" + Long.toString(mapManagerMbo.getUniqueIDValue());
		
		Map<String, String> symbologyConfiguration = symbologyLayersCache.get(cacheId);
		
		if (symbologyConfiguration == null){
		    String symbologyData =  mapManagerMbo.getString("MAPSYMBOLOGYCONFIG");
            // Matches a line comment, a double-quoted string (group 1) or a block comment, with
            // (?s) letting the dot cross newlines. Replacing each match with $1 keeps strings and
            // drops comments. Example: {"u":"a//b"} // note becomes {"u":"a//b"} followed by a
            // space.
            symbologyData = symbologyData.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "$1"); // remove comments
			symbologyConfiguration = (Map<String, String>) JSONObject.parse(symbologyData);
			symbologyLayersCache.put(cacheId, symbologyConfiguration);
		}
		
		return symbologyConfiguration;
	}
	
	@Override
	public Map<String, String> retrieveCommonSymbologyConfig() throws MXException, IOException {
		return getCommonSymbologyConfig(this);
	}
	
	/**
	 * Returns the layer whose id is "common" in any letter case, or an empty map when there is
	 * none. It reads through the cached parsed config.
	 */
	private static Map<String, String> getCommonSymbologyConfig(MapManagerRemote mapManagerMbo) throws MXException, IOException {
		Map<String, String> config = new HashMap<>();
		JSONObject symbologyConfiguration = (JSONObject) mapManagerMbo.retrieveParsedSymbologyConfig();
		JSONArray layers = (JSONArray) symbologyConfiguration.get("layers");
	
		for (int i = 0; i < layers.size(); i++) {
			JSONObject layer = (JSONObject) layers.get(i);
			String objectName = (String) layer.get("id");
			if (objectName.equalsIgnoreCase("common")) {
				config = layer;
				break;
			}
		}
		return config;
	}
	
	@Override
	public Map<String, String> retrieveParsedSymbologyConfig() throws MXException, IOException {
		return getParsedSymbologyConfig(this);
	}

	/**
	 * With a record, the key is built from its unique-ID name, its ID and the map ID, and the
	 * record's object name replaces mboName. Without one, mboName is used directly. The first
	 * symbology of the first layer whose id matches the name in any case and has "symbologies" is
	 * cached. When nothing matches, an empty map is returned and not cached, so the search runs
	 * again on every call.
	 */
	private static Map<String, String> getSymbologyFromCache(MboRemote maximoObjectMbo, String mboName, MapManagerRemote mapManagerMbo) throws MXException, IOException {
		
		String cacheId = null;
		
		if (maximoObjectMbo != null){
			cacheId =  maximoObjectMbo.getUniqueIDName() + Long.toString(maximoObjectMbo.getUniqueIDValue()) + Long.toString(mapManagerMbo.getUniqueIDValue());
			mboName = maximoObjectMbo.getName();
		}
		else{ //mboName is the primary MaximoObjectName
			cacheId = mboName + "-" + Long.toString(mapManagerMbo.getUniqueIDValue());
		}
		Map<String, String> symbology = symbologyLayersCache.get(cacheId);
		
		if (symbology == null){
			JSONObject symbologyConfiguration = (JSONObject) mapManagerMbo.retrieveParsedSymbologyConfig();
			JSONArray layers = (JSONArray) symbologyConfiguration.get("layers");
			symbology = new HashMap<String, String>();
			
			for (int i = 0; i < layers.size(); i++){
				JSONObject layer = (JSONObject) layers.get(i);
				String objectName = (String) layer.get("id"); 	

				if (objectName.equalsIgnoreCase(mboName) && layer.containsKey("symbologies")){
					JSONArray symbologies = (JSONArray) layer.get("symbologies");
					symbology = (Map<String, String>) symbologies.get(0);
					symbologyLayersCache.put(cacheId,symbology);
					break;
				}
			}
		}
		
		return symbology;
	}
	
	@Override
	public Map<String, String> retrieveSymbologyForMaximoObject(String mboName) throws MXException, IOException {
		return getSymbologyFromCache(null, mboName, this);
	}
	
	@Override
	protected void save() throws MXException, RemoteException
	{
		// The cache is cleared after the save, so the next read parses the configuration as it was
		// saved.
		super.save();
		resetSymbologyInCache (this);
	}
	
	@Override
	public Map<String, String> retrieveSymbologyForMaximoObject(MboRemote maximoObjectMbo) throws MXException, IOException {
		return getSymbologyFromCache(maximoObjectMbo, null, this);
	}

	@Override
	public JSONObject retrieveMboVisibilityConfiguration() throws MXException, IOException {
		return retrieveMboConfiguration("scaleVisibilityRange");
	}
	
	@Override
	public JSONObject retrieveMboClusterConfiguration() throws MXException, IOException {
		return retrieveMboConfiguration("clusterConfiguration");
	}
	
	
	/**
	 * Maps each layer's upper-cased id to that layer's value for the attribute. Example: a layer
	 * with id "asset" and a scaleVisibilityRange object gives the key "ASSET" with that object. A
	 * layer without the attribute gets a null value, and ids that match once upper-cased keep the
	 * last layer's value.
	 */
	@Override
	public JSONObject retrieveMboConfiguration(String attribute) throws MXException, IOException {
		
		JSONObject symbologyConfiguration = (JSONObject) retrieveParsedSymbologyConfig();
		JSONArray layers = (JSONArray) symbologyConfiguration.get("layers");
		
		JSONObject scaleRanges = new JSONObject();
		
		for (int i = 0; i < layers.size(); i++) {
			JSONObject layer = (JSONObject) layers.get(i);
			JSONObject visibilityConfiguration = (JSONObject) layer.get(attribute);
			
			String layerId = (String) layer.get("id"); 
			
			scaleRanges.put(layerId.toUpperCase(), visibilityConfiguration);
		}
		return scaleRanges;
	}

	/**
	 * Reads the serialized configuration, generating it first when the field is empty. If reading
	 * fails it logs the error and regenerates, overwriting the field. It then sets the initial
	 * view from the map site of the user's insert site, and adds preload areas for the providers
	 * that use them. Null-pointer and I/O failures are rethrown as an MXSystemException.
	 */
	@Override
	public MapConfiguration retrieveMapConfigurationObject(UserInfo userInfo) throws MXException {

		MapConfiguration mapConfiguration = null;
		try {
			byte[] mapConfigurationBinary = getBytes("MAPCONFIGURATION");
			if (mapConfigurationBinary == null || mapConfigurationBinary.length == 0) {
				generateAndUpdateMapConfigurationObject();
				mapConfigurationBinary = getBytes("MAPCONFIGURATION");
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(getBytes("MAPCONFIGURATION"));
			ObjectInput in = null;
			try {
				in = new ObjectInputStream(bis);
				mapConfiguration = (MapConfiguration) in.readObject(); 
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				getMboLogger().error(e.getLocalizedMessage(), e);
				mapConfiguration = generateAndUpdateMapConfigurationObject();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					getMboLogger().error(e.getLocalizedMessage(), e);
					throw new MXApplicationException("system", "major");
				}
			}

			InitialView initialView = mapConfiguration.getInitialView();
			// The MAPSITES set is narrowed to the insert site here and widened again by the empty
			// where clause and reset below, so later users of the relationship see every site.
			MboSetRemote mapSitesMboSet = getMboSet("MAPSITES");
			SqlFormat siteFormat = new SqlFormat(userInfo, "siteid = :1");
			siteFormat.setObject(1, "MAPSITES", "SITEID", userInfo.getInsertSite());
			mapSitesMboSet.setWhere(siteFormat.format());
			mapSitesMboSet.reset();
			MboRemote mapSitesMbo = mapSitesMboSet.getMbo(0);
			if (mapSitesMbo != null) {
				Double siteZoomLevel = mapSitesMbo.getDouble("ZOOMLEVEL");
				// A null ZOOMLEVEL gives the GPS view 16.0, while the point view uses the zoom
				// level as read.
				Double gpsZoomLevel = mapSitesMbo.isNull("ZOOMLEVEL") ? DEFAULT_GPS_ZOOM_LEVEL : siteZoomLevel;
				GPSDefined gpsDefined = new GPSDefined(gpsZoomLevel);
				
				Double initialX = mapSitesMbo.getDouble("INITIALX");
				Double initialY = mapSitesMbo.getDouble("INITIALY");
				PointDefined pointDefined = new PointDefined(siteZoomLevel,
						initialX, initialY);

				initialView.setGpsDefined(gpsDefined);
				initialView.setPointDefined(pointDefined);

			}

			// Preload areas are added only for OPENMAPS with the ARCGISOMAPS open provider, or for
			// SPATIAL. They come from the site row's MAFMAPPRELOADCFG rows.
			if (("OPENMAPS".equals(getMapProvider())
					&& "ARCGISOMAPS".equals(getOpenMapProvider()))
					|| "SPATIAL".equals(getMapProvider())) {
				MboSetRemote preloadMboSet = mapSitesMbo.getMboSet("MAFMAPPRELOADCFG");
				List<PreloadBbox> preloadBboxList = getPreloadBboxList(preloadMboSet); 
				mapConfiguration.setPreloadBboxList(preloadBboxList);
			}
			mapSitesMboSet.setWhere("");
			mapSitesMboSet.reset();
		}  catch (NullPointerException | IOException e) {
			getMboLogger().error(e.getMessage(), e);
			throw new MXSystemException("system", "unknownerror", e);
		}
		return mapConfiguration;
	}
	
	/**
	 * Builds a default configuration with one visible base map at the open map URL with
	 * transparency 0, empty service and spatial reference lists, and a default view, proxy and
	 * properties. It serializes the result into MAPCONFIGURATION through setValue, so the record
	 * still has to be saved to keep it.
	 */
	@Override
	public MapConfiguration generateAndUpdateMapConfigurationObject() throws MXException, IOException{
		String serviceName = "BaseMap";
		Float serviceTransparency = Float.parseFloat("0");
		
		MapConfiguration mapConfiguration = new MapConfiguration();
		
		List<MapConfService> baseMapsList = new ArrayList<>();
		List<MapConfService> esriServicesList = new ArrayList<>();
		
		String openServiceUrl = getString("openmapurl");
		MapConfService baseMapService = new MapConfService();
		baseMapService.setName(serviceName);
		
		baseMapService.setUrl(openServiceUrl);
		baseMapService.setTransparency(serviceTransparency);
		baseMapService.setVisible(true);
		baseMapService.setTokenEnabled(false);
		baseMapsList.add(baseMapService);

		// For ARCGISOMAPS it fetches the service description with a GET. A "type" of
		// "indexedVector" makes it esriVectorTile, and anything else esriTile. Other providers
		// than the two handled here leave the type unset.
		if ("ARCGISOMAPS".equals(getOpenMapProvider())) {
			JSONObject jsonResponse = JSONObject.parse(
					JSONStream.clean4Json4J(MapUtilCore.getContentFromURLbyGET(openServiceUrl, null)));
			String baseMapType = null;
			if (jsonResponse.get("type") != null && jsonResponse.get("type").equals("indexedVector")) {
				baseMapType = "esriVectorTile";
			} else {
				baseMapType = "esriTile";
			}
			baseMapService.setType(baseMapType);
		} else if("OPENSTREETOMAPS".equals(getOpenMapProvider())) {
			baseMapService.setType("openStreetMap");
		}

		InitialView initialView = new InitialView();
		mapConfiguration.setInitialView(initialView);
		
		mapConfiguration.setBaseMaps(baseMapsList);
		mapConfiguration.setEsriServices(esriServicesList);
		List<SpatialReference> spatialReferenceList = new ArrayList<SpatialReference>();
		mapConfiguration.setSpatialReferences(spatialReferenceList);
		Proxy proxy = new Proxy();
		mapConfiguration.setProxy(proxy);
		MapProperties mapPropertiesObj = new MapProperties();
		mapConfiguration.setMapProperties(mapPropertiesObj);
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutput objectOutput = null;
		try {
			objectOutput = new ObjectOutputStream(byteArrayOutputStream);
			objectOutput.writeObject(mapConfiguration);
			// Flushing pushes the buffered object data into the byte array before it is read.
			objectOutput.flush();
			byte[] bytes = byteArrayOutputStream.toByteArray();
			setValue("MAPCONFIGURATION", bytes);
		} catch (IOException e) {
			getMboLogger().error(e.getLocalizedMessage(), e);
			throw new MXApplicationException("system", "major");
		} finally {
			try {
				byteArrayOutputStream.close();
			} catch (IOException e) {
				getMboLogger().error(e.getLocalizedMessage(), e);
				throw new MXApplicationException("system", "major");
			}
		}
		return mapConfiguration;
		
	}
	
	@Override
	public String getOpenMapProvider() throws RemoteException, MXException {
		Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
		return translator.toInternalString("OMAPENGINE", getString("openmapprovider").toString());
	}
	
	@Override
	public String getOpenMapURL() throws RemoteException, MXException {
		return getString("openmapurl");
	}
	
	/**
	 * Turns each preload row into a PreloadBbox with its area ID, name, zoom range and spatial
	 * reference. The box values are ordered xmin, ymin, xmax, ymax. A null or empty set gives an
	 * empty list.
	 */
	public List<PreloadBbox> getPreloadBboxList(MboSetRemote preloadMboSet)
			throws RemoteException, MXException {

		List<PreloadBbox> preloadBboxList = new ArrayList<PreloadBbox>();

		if (preloadMboSet != null && !preloadMboSet.isEmpty()) {

			MboRemote mapPreloadMbo = null;
			for (int i = 0; ((mapPreloadMbo = preloadMboSet.getMbo(i)) != null); i++) {

				List<Float> bbox = new ArrayList<>(); // should be 4 real numbers
				Long areaId = mapPreloadMbo.getLong("MAFMAPPRELOADCFGID");
				String areaName = mapPreloadMbo.getString("AREANAME");
				Float xmin = mapPreloadMbo.getFloat("XMIN");
				Float ymin = mapPreloadMbo.getFloat("YMIN");
				Float xmax = mapPreloadMbo.getFloat("XMAX");
				Float ymax = mapPreloadMbo.getFloat("YMAX");
				Integer initialZoom = mapPreloadMbo.getInt("INITIALZOOM");
				Integer finalZoom = mapPreloadMbo.getInt("FINALZOOM");
				String spatialReference = mapPreloadMbo.getString("SPATIALREFERENCE");

				bbox.add(xmin);
				bbox.add(ymin);
				bbox.add(xmax);
				bbox.add(ymax);

				PreloadBbox preloadBbox = new PreloadBbox(areaName, initialZoom, finalZoom,
						bbox, spatialReference);

				preloadBbox.setAreaId(areaId);
				preloadBboxList.add(preloadBbox);
			}
		}
		return preloadBboxList;
	}
	
}
