/*
 * Builds the web map's configuration, writes it into the page with the client map script, and
 * answers the events that script posts back. getMapConfiguration is the main entry point. On its
 * first call it reads the user's map manager and map site, the control properties and system
 * properties, and sets currentProvider. The SPATIAL-only loaders (tools, linear layers, service
 * layers) check currentProvider, so they only act after that first call. Actions for the client
 * are queued in nextEventData by render, by the dialog methods and by the layer callbacks, and
 * getCurrentState drains them in insertion order. Most event handlers parse the current event's
 * value string as JSON, write a JSON or text response and return 1.
 */
package com.ibm.tivoli.maximo.map;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.interfaces.GISable;
import com.ibm.tivoli.maximo.map.mapman.app.MapManager;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;
import com.ibm.tivoli.maximo.map.mapman.app.MapSitesSetRemote;
import com.ibm.tivoli.maximo.map.mapman.app.SpatialMapConfServiceRemote;
import com.ibm.tivoli.maximo.map.mapman.app.maptips.MapTipMenuSetRemote;
import com.ibm.tivoli.maximo.skd.SchedulerLicenses;
import com.ibm.tivoli.maximo.skd.app.SKDProject;
import com.ibm.tivoli.maximo.slroute.SLRouteServiceRemote;
import com.ibm.tivoli.maximo.srvad.app.ServiceAddress;
import com.ibm.tivoli.maximo.srvad.app.ServiceAddressRemote;
import com.ibm.tivoli.maximo.srvad.app.ServiceAddressSetRemote;
import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;
import com.ibm.tivoli.maximo.util.mbo.MboSetIterator;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import psdi.app.asset.AssetRemote;
import psdi.app.designer.virtual.MapControlToolItemMboSet;
import psdi.app.ticket.SR;
import psdi.app.workorder.WO;
import psdi.mbo.MaxMessage;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.HTML;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXUnknownObjectException;
import psdi.util.Message;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.LabelCacheMgr;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.dojo.Dojo;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Datasource-backed control. Its configuration JSON is cached in mapConf for the life of the
 * instance, while the per-request parts (locale, records, session data) are written back into that
 * same object on every getMapConfiguration call.
 */
public class MapControl extends DatasrcInstance implements MapControlCallbacks,
		MapClientEvents {

	/**
	 * Every failure in this class is logged through this one logger.
	 */
	private static MXLogger logger = MXLoggerFactory
			.getLogger("maximo.map");

	/**
	 * Null until getMapConfiguration builds it. It is set back to null after a SPATIAL
	 * configuration failure, so the next call rebuilds it from the database. The early error
	 * returns (no insert site, no map manager) leave it null as well.
	 */
	private JSONObject mapConf = null;
	/**
	 * Set by flagToNotClearEventQueue. The next resetDialogOpenState then keeps the single layer
	 * action queued while a dialog was open, instead of clearing the queue before adding
	 * onDialogClosed.
	 */
	private boolean skipClearEventQueue = false;
	/**
	 * Ordered by insertion, so getCurrentState returns actions in the order they were queued.
	 * Keyed by a name, so queuing a second action under the same key replaces the first one but
	 * keeps its original position.
	 */
	private Map<String, JSONObject> nextEventData = new LinkedHashMap<String, JSONObject>();
	/**
	 * Helper for coordinate parsing, event parameter parsing and writing raw responses.
	 */
	private MapWebUtils mapWebUtil;
	/**
	 * Helper that turns records into map JSON and does the linear-measure work.
	 */
	private MapDataUtils mapDataUtil;
	/**
	 * Cache for isNestedInListTab. It is null until first asked and then kept for the life of the
	 * instance.
	 */
	private Boolean onListTab;
	/**
	 * Becomes true after the first over-limit query. The first time the user gets
	 * jspmessages/tomanyresults; every later time gets mapcontrol/toomanyresults.
	 */
	private boolean queryLimitErrorHappened = false;
	/**
	 * Last route configuration read from the mapcontrol_router component.
	 */
	private JSONObject routeConf = null;

	/**
	 * True between a successful showDialog or showSelectDialog and the next render, which resets
	 * it and queues onDialogClosed.
	 */
	private boolean dialogOpened = false;

	/**
	 * Last main record seen by isMainRecordChanged. It is compared by unique id only, and set to
	 * null to force the next render to report a change.
	 */
	private MboRemote currentMainRecord;

	/**
	 * Handed to UnassignedWork calls. It carries the map bounds set by
	 * updateMapControlAccessorBounds.
	 */
	private MapControlAccessor accessor;

	/**
	 * Delegate for pushMapControlClientEventHandler.
	 */
	private MapControlClientEvent clientEventCtrl;

	/**
	 * Set only in the GMAPS, BINGMAPS and SPATIAL branches of getMapConfiguration. It stays null
	 * for any other provider, so the SPATIAL-only loaders then do nothing.
	 */
	private MapDataUtils.PROVIDER currentProvider;

	/**
	 * Symbology JSON keyed by language code and shared by all instances. Each MapControl
	 * constructor assigns a new empty map here, so entries last only until the next control is
	 * created.
	 */
	private static Map<String, JSONObject> symbConfCache;

	public MapControlClientEvent getClientEventCtrl() {
		return clientEventCtrl;
	}

	public MapDataUtils.PROVIDER getCurrentProvider() {
		return currentProvider;
	}

	/**
	 * Runs the unassigned-work queries for the two unassigned-work handlers.
	 */
	UnassignedWork unassignedWork = null;

	/**
	 * Only creates helpers. Nothing here reads the session, so session-dependent values are
	 * resolved lazily by the getters.
	 */
	public MapControl() {
		accessor = new MapControlAccessor(this);
		clientEventCtrl = new MapControlClientEvent(this);
		mapWebUtil = new MapWebUtils();
		mapDataUtil = new MapDataUtils();
		symbConfCache = new HashMap<String, JSONObject>();

		unassignedWork = new UnassignedWork();
	}

	/**
	 * Returns the width property trimmed, or "100%" when it is missing or blank.
	 */
	public String getWidth() {
		return formatDimensions(getProperty("width"));
	}

	/**
	 * Only "true" or "Y" (any case) and "1" turn persistence on. Null or any other text gives
	 * false.
	 */
	public Boolean isContextPersistent() {
		String contextpersistent = getProperty("contextpersistent");
		return "true".equalsIgnoreCase(contextpersistent)
                || "1".equals(contextpersistent)
                || "Y".equalsIgnoreCase(contextpersistent);
	}

	/**
	 * Same accepted spellings as isContextPersistent. The property is read up to three times, once
	 * per comparison.
	 */
	public Boolean isZoomToDataInput() {
        return "1".equals(getProperty("zoomtodatainput"))
                || "true".equalsIgnoreCase(getProperty("zoomtodatainput"))
                || "Y".equalsIgnoreCase(getProperty("zoomtodatainput"));
	}

	/**
	 * Only the exact lowercase text "true" counts. "TRUE" or "1" leave the datasource static, and
	 * static datasource sets are reset before reading.
	 */
	public Boolean isDataSourceDynamic() {
		return "true".equals(getProperty("datasrcdynamic"));
	}

	/**
	 * Returns null for a missing or blank zoomlevel, which lets getInitialExtent keep the map
	 * site's zoom.
	 */
	public String getZoomLevel() {
		return getPropertyOrNull("zoomlevel");
	}

	/**
	 * Full-extent zoom level from the PLUSSFULLEXTZOOMLVL property, with blank treated as missing.
	 */
	public String getFullExtZoomLevel() {
		return getPropertyOrNull("PLUSSFULLEXTZOOMLVL");	}

	/**
	 * Normalises blank to null. For example "  " gives null, " 5" stays " 5" (no trim on the
	 * returned value), and null stays null.
	 */
	private String getPropertyOrNull(String propertyName) {
		String value = getProperty(propertyName);
		return value != null && value.trim().length() == 0 ? null : value;
	}

	/**
	 * The map is view-only when the mapviewonly property is set, when the control sits on the list
	 * tab, or whenever the session holds a pluss_open_map bean.
	 */
	public Boolean isMapViewOnly() {
		if (getBoolean("mapviewonly") || isNestedInListTab()||getWebClientSession().getDataBean("pluss_open_map")!=null)
			return true;
		else
			return false;
	}

	/**
	 * Property text is passed to handlerStringCoords, after being normalised to null when blank.
	 */
	public Double getInitialX() {
		return mapWebUtil.handlerStringCoords(getPropertyOrNull("initialx"));
	}

	public Double getInitialY() {
		return mapWebUtil.handlerStringCoords(getPropertyOrNull("initialy"));
	}

	public Double getFullX() {
		return mapWebUtil.handlerStringCoords(getPropertyOrNull("PLUSSFULLEXTX"));
	}

	public Double getFullY() {
		return mapWebUtil.handlerStringCoords(getPropertyOrNull("PLUSSFULLEXTY"));
	}

	/**
	 * Blank or missing becomes "100%". Otherwise the value is trimmed, so " 400px " becomes
	 * "400px".
	 */
	private String formatDimensions(String property) {
		if (property == null || property.trim().length() == 0)
			property = "100%";
		property = property.trim();
		return property;
	}

	 /**
	  * Reports the current application's own mobile flag.
	  */
	 public boolean isMobile()
	  {
	    return getWebClientSession().getCurrentApp().isMobile();
	  }

	public String getHeight() {
		return formatDimensions(getProperty("height"));
	}

	/**
	 * Refresh interval property as text, or null when blank.
	 */
	public String getRefreshMapInterval() {
		return getPropertyOrNull("refreshmapinterval");
	}

	/**
	 * Assumes a component with descriptor id mapcontrol_router exists on the page, since the
	 * result is used without a null check. The returned object is also kept in routeConf.
	 */
	public JSONObject getRouteConfiguration() throws MXException,
			RemoteException {

		RouteComponent router = (RouteComponent) findComponentByDescriptorId("mapcontrol_router");
		routeConf = router.getRouteConfiguration();

		return routeConf;
	}

	/**
	 * Error cases come back as a JSON object with error=true plus group and key, instead of being
	 * thrown, so the page can render a message in place of the map. The first block runs only
	 * while mapConf is null; the part after it runs on every call and mutates the cached object.
	 */
	public JSONObject getMapConfiguration() throws MXException, RemoteException {
		if (mapConf == null) {
			UserInfo user = getWebClientSession().getUserInfo();

			// A user without an insert site cannot be matched to a map site, so the map is refused
			// before any lookup.
			if (user.getInsertSite() == null || user.getInsertSite().length() == 0) {
				JSONObject error = new JSONObject();
				error.put("error", true);
				error.put("group", "mapcontrol");
				error.put("key", "nullusersite");
				return error;
			}

			// Inside the map manager application the record being edited is used; elsewhere the
			// manager is resolved from the user.
			MapManagerRemote mapManager = getMapManager(user);
			if (mapManager == null) {
				JSONObject error = new JSONObject();
				error.put("error", true);
				error.put("group", "mapcontrol");
				error.put("key", "nomapmanagerforsite");
				return error;
			}

			// getMapSite and the extent helpers below call mapSite.isNull without a null check, so
			// a map manager without a site for the user's insert site fails here.
			MboRemote mapSite = getMapSite(user, mapManager);
			Translate tr = MXServer.getMXServer().getMaximoDD().getTranslator();
			// Provider text from the map manager drives both the lowercase "provider" value and,
			// unchanged, the key of the provider-specific block.
			String provider = mapManager.getMapProvider();

			mapConf = new JSONObject();
			mapConf.put("provider", provider.toLowerCase());
			mapConf.put("schedulerPlusLicenseEnabled", SchedulerLicenses.get().isSchedulerPlusEnabled());

			JSONObject initialExtent;

			// The page's render id picks the extent. selectmapfullextent shows the stored full
			// extent. The two mobile location pages prefer the offline area's extent and fall back
			// to the normal initial extent when no area or extent text exists. Every other page
			// uses the initial extent.
			if (getPage().getRenderId().equalsIgnoreCase("selectmapfullextent")) {
				initialExtent = getFullExtent(mapSite);
			} else if (getPage().getRenderId().equalsIgnoreCase("previewmobilemaplocation")
					|| getPage().getRenderId().equalsIgnoreCase("selectmobilemaplocation")) {
				initialExtent = getOfflineMapExtent(mapSite);
				if (initialExtent == null)
					initialExtent = getInitialExtent(mapSite);
			} else {
				initialExtent = getInitialExtent(mapSite);
			}

			mapConf.put("initialLocation", initialExtent);

			// A set LENGTHUNIT is mapped through the MAPLENGTHUNIT value list to its internal
			// value; an empty one defaults to KILOMETERS.
			if (!mapManager.isNull("LENGTHUNIT"))
				mapConf.put("lengthunit", tr.toInternalString("MAPLENGTHUNIT", mapManager.getString("LENGTHUNIT")));
			else
				mapConf.put("lengthunit", "KILOMETERS");

			// retrieve all properties for map control
			JSONObject mapInputs = new JSONObject();
			// Group names are fetched once here because configureVisibleTools checks every tool's
			// group list against them.
			List<String> userGroups = getUserGroups(user);
			// Every descriptor property is copied under its lowercase name, with blank values as
			// null. toolitems is the exception: it is replaced by the list of tools this user may
			// see, for example "['ZoomToFullExtentTool','LegendTool']".
			for (String propName : getDescriptor().getProperties().keySet()) {
				String propertyValue;
				if ("toolitems".equalsIgnoreCase(propName)) {
					propertyValue= configureVisibleTools(propName, userGroups, mapSite);
				} else {
					propertyValue= getPropertyOrNull(propName);
				}
				
				mapInputs.put(propName.toLowerCase(), propertyValue);
			}
			mapConf.put("inputConfs", mapInputs);

			mapConf.put("autoZoomToFeature", getAutoZoomToFeatureProperty());

			// valueOf is case-sensitive and throws IllegalArgumentException when the provider text
			// is not exactly an enum constant name. The default branch covers enum constants other
			// than the three handled here, and it leaves currentProvider unchanged.
			switch (MapDataUtils.PROVIDER.valueOf(provider)) {
			case GMAPS:
				String authMethod = mapManager
						.getStringInBaseLanguage("GMAPAUTHMETHOD");
				mapConf.put("gmapAuthMethod", authMethod);
				
				// The auth method decides which credential columns are copied. CLIENTID copies the
				// license and client secret columns; any other value copies the API key column.
				if (authMethod.equalsIgnoreCase("CLIENTID")) {
					mapConf.put("key", mapManager.getString("GMAPSLICENSE"));
					mapConf.put("clientSecret",
							mapManager.getString("GMAPSCLIENTSECRET"));
				} else {
					mapConf.put("apiKey", mapManager.getString("GMAPSAPIKEY"));
				}
				mapConf.put("https", mapManager.getBoolean("GMAPSHTTPS"));
				mapConf.put(provider, getGoogleMapConfiguration(mapManager));
				currentProvider = MapDataUtils.PROVIDER.GMAPS;
				break;
			case BINGMAPS:
				mapConf.put("key", mapManager.getString("BMAPSLICENSE"));
				mapConf.put("route", mapManager.getString("BMAPSROUTE"));
				mapConf.put("geocode", mapManager.getString("BMAPSGEOCODE"));
				mapConf.put("https", mapManager.getBoolean("BMAPSHTTPS"));
				mapConf.put(provider, getBingMapConfiguration(mapManager));
				currentProvider = MapDataUtils.PROVIDER.BINGMAPS;
				break;
			// The SPATIAL branch copies the service endpoints and account fields from the map
			// manager and adds the many tuning values read from system properties by the small
			// getters further down.
			case SPATIAL:
				mapConf.put("geocode", mapManager.getString("SPATIALGEOCODE"));
				mapConf.put("geocodeServices", getGeocodeServiceInfo(mapManager));
				mapConf.put("route", mapManager.getString("SPATIALROUTE"));
				mapConf.put("username", mapManager.getString("SPATIALUSERNAME"));
				mapConf.put("password", mapManager.getString("SPATIALPASSWORD"));
				mapConf.put("geometryServiceUrl", mapManager.getString("PLUSSGEOMSERVURL"));
				mapConf.put("printExportServiceUrl", mapManager.getString("PLUSSPRINTSERVICE"));
				// Only the part of SPATIALROUTE up to and including rest/services/ is sent; see
				// getSpatialRouteServiceURL.
				mapConf.put("routeServiceUrl", getSpatialRouteServiceURL(mapManager));
				mapConf.put("revgeocodeaddressformat", getSpatialRevGeocodeAddressFormat() );
				mapConf.put("saveMapExtent", getSpatialToolsPersistenceSaveMapExtent());
				mapConf.put("tooltipDelayTime", getSpatialTooltipTimeDelay());
				mapConf.put("toolsPersistenceEnable", getSpatialToolsPersistenceEnable());
				mapConf.put("minWidthIdentifyDialog", getSpatialMinWidthIdentifyDialog());
				mapConf.put("queryByAttributesTimeout", getQueryTimeoutValueQueryByAttributesTool());
				mapConf.put("resultsClusterTolerance", getResultsClusterToleranceValue());
				// Values about how the map was opened (list view, return attribute, calling app),
				// used by the client when it returns a selection.
				mapConf.put("calledByListView",getCalledByListViewAttribute());
				mapConf.put("returnAttribute",getOpenMapReturnAttribute());
				mapConf.put("parentApplication",getParentApplication());

				mapConf.put("alwaysUseProxy", mapManager.getBoolean("USEPROXY"));
				mapConf.put("printTimeout", getPrintTimeout());
				mapConf.put("mapFullExtent", getFullExtent(mapSite));
				// Copied as raw text, so a missing property sends null.
				mapConf.put( "esriDefaultTimeout", MXServer.getMXServer().getProperty("mxe.pluss.spatialConf.timeout") );
				
				mapConf.put("travelMode", getSpatialTravelModeValue());
				
				mapConf.put( "printTaskNameUrl", mapManager.getString("PLUSSPRINTSERVICETASKNAME"));

				// currentProvider is set before the call below because that call can fail and
				// return. A later retry rebuilds everything anyway, since mapConf is then null.
				currentProvider = MapDataUtils.PROVIDER.SPATIAL;
				try {
					// The configuration service is the step most likely to fail, so it is wrapped.
					// Both catches clear mapConf so the next request tries again, and both answer
					// with an error object instead of a half-built configuration.
					mapConf.put(provider, getSpatialMapConfiguration(mapManager));
				} catch (MXUnknownObjectException e) {
					logger.error("Failed to get maximo spatial configuration",
							e);
					JSONObject error = new JSONObject();
					error.put("error", true);
					error.put("group", "mapcontrol");
					error.put("key", "nospatialmapconf");
					mapConf = null;

					return error;
				} catch (MXException e) {
					logger.error("Failed to get maximo spatial configuration",
							e);
					JSONObject error = new JSONObject();
					List<String> paramList = null;
					JSONArray parametersArray = null;
					if (e.getParameters() != null) {
						paramList = new ArrayList<String>(
								Arrays.asList(e.getParameters()));
						parametersArray = new JSONArray();
						parametersArray.addAll(paramList);
					}
					error.put("error", true);
					error.put("group", e.getErrorGroup());
					error.put("key", e.getErrorKey());
					error.put("showErrorObject", true);
					error.put("params", parametersArray);
					mapConf = null;

					return error;
				}
				break;
			// Providers without their own branch get whatever the overridable
			// getCustomMapConfiguration hook returns; the base hook returns null.
			default:
				mapConf.put(provider, getCustomMapConfiguration(mapManager));
			}
		}

		// Recomputed on each call because the cached configuration can be reused across pages with
		// different render ids.
		if (getPage().getRenderId().equalsIgnoreCase("previewmobilemaplocation")) {
			mapConf.put("isPreviewMobile", true);
		} else {
			mapConf.put("isPreviewMobile", false);
		}

		// The SPATIAL token information is added on every call, not only when the configuration is
		// first built.
		if (mapConf != null
				&& mapConf.get("provider").toString()
						.equalsIgnoreCase("spatial")) {
			addSpatialSecureTokenInfo(mapConf);
		}

		// Must run after mapConf exists because it writes currentMbo, records and action into it.
		loadGISMapConfiguration();

		// With persistence on, the values saved by storeUserLocation (for example
		// lastUserLocation) are handed back to the client from the HTTP session.
		if (isContextPersistent()) {
			mapConf.put(
					"sessionData",
					getUserSessionData(getWebClientSession().getRequest()
							.getSession()));
			mapConf.put("contextPersistence", true);
		} else {
			mapConf.put("contextPersistence", false);
		}

		mapConf.put("zoomToDataInput", isZoomToDataInput());

		JSONObject locale = new JSONObject();
		locale.put("langCode", getWebClientSession().getUserInfo()
				.getLangCode());
		locale.put("defaultLang", getWebClientSession().getUserInfo()
				.getDefaultLang());

		// The default locale text is converted to a dash-separated tag, for example "pt_BR"
		// becomes "pt-BR". Null or empty falls back to "en-US".
		String locStr = getWebClientSession().getUserInfo()
				.getDefaultLocaleStr();
		if (locStr == null || locStr.length() == 0) {
			locStr = "en-US";
		} else {
			locStr = locStr.replace('_', '-');
		}

		locale.put("locStr", locStr);

		locale.put("lang", getWebClientSession().getUserInfo().getLocale()
				.getLanguage());
		locale.put("country", getWebClientSession().getUserInfo().getLocale()
				.getCountry());

		mapConf.put("locale", locale);
		mapConf.put("mapViewOnly", isMapViewOnly());
		// Served from the per-language cache; see getSymbologyConfig.
		mapConf.put("symbologyConfig", getSymbologyConfig());
		mapConf.put("isInMapManager", isInMapManager());
		mapConf.put("myLocationToolSetCenterInterval", getMyLocationToolSetCenterInterval());
		mapConf.put("showMarkersOnRouteError", getShowMarkersOnRouteError());

		// Everything in this block feeds the SPATIAL map's extra layers. Any MXException here
		// returns errorCreatingLinearLayer carrying the exception message, while mapConf keeps
		// whatever was already put into it.
		try {
			loadMapServiceLayersConfiguration();
			
			// Needs the SPATIAL block put under the "SPATIAL" key above, because
			// loadSpatialMapDefinitions reads its mapservices array.
			if (MapDataUtils.PROVIDER.SPATIAL.equals(currentProvider)) {
				mapConf.put("mapServiceDefinitions",loadSpatialMapDefinitions());
			}
			mapConf.put("maplinearConf",loadLinearLayers(null));
			
			DataBean plusSOpenMapDataBean = getWebClientSession().getDataBean(
					"pluss_open_map");
			// Cleared on every call so a target from a previous open-map request does not leak
			// into this one.
			mapConf.put("linearObjTarget", null);
			if (plusSOpenMapDataBean != null
					&& MapDataUtils.PROVIDER.SPATIAL.equals(currentProvider)
					) {
				// The target arrives in the original event's map when the map was opened through
				// the open-map bean. It is kept whole in mapConf so refreshLinearLayers can
				// recompute the segment later with a different unit. The value computed here is
				// not stored.
				JSONObject eventInfo = (JSONObject) getWebClientSession()
						.getOriginalEvent().getEventMap();
				if (eventInfo != null && eventInfo.get("linearObjTarget") != null) {
					mapConf.put("linearObjTarget", eventInfo);
					WebClientSession wcs = getWebClientSession();
					AppInstance mxapp = wcs.getCurrentApp();
					MboRemote appMbo = (MboRemote) mxapp.getDataBean().getMbo();
					mapDataUtil.calculateLinearTargetSegment(appMbo, null, eventInfo);
				}
			}


		} catch (MXException e) {
			JSONObject error = new JSONObject();
			JSONArray errorParam = new JSONArray();
			error.put("error", true);
			error.put("showErrorObject", true);
			error.put("group", "mapcontrol");
			error.put("key", "errorCreatingLinearLayer");
			errorParam.add(e.getMessage());
			error.put("params", errorParam);
			logger.error(e);
			return error;
		}
		
		// Saved tool state is optional. Any failure is printed and the map loads without it.
		try {
			JSONObject loadToolsConfig = loadToolsConfiguration();
			if (loadToolsConfig != null) {
				mapConf.put("loadedToolsConfiguration", loadToolsConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return mapConf;
	}

	/**
	 * This method gets the print timeout value (in seconds) stored in the system property 'mxe.pluss.print.timeout'.
	 * Returns an integer that will be send for the GIS Plus print timeout property in order to abort the operation if it's taking more seconds than specified above.
	 * Since the GIS Plus print timeout must be defined in milliseconds we have to do a multiplication by 1000. That's the value that we got below and return in this method.
	 * 		If the property 'mxe.pluss.print.timeout' is not set, or has a zero or negative value, or is a String, it returns the default value of 60 (seconds) -> multiplied by 1000 in milliseconds (we're returning 60000)
	 *
	 * @return The print timeout defined in the system property 'mxe.pluss.print.timeout',
	 * or a default value of 60 seconds (-> multiplied by 1000 -> 60000 milliseconds) if there's no property set or the one that exists has a zero, negative or non an integer value.
	 * @throws RemoteException
	 */
	public int getPrintTimeout() throws RemoteException {

		String printTimeoutSystemProperty = MXServer.getMXServer().getProperty("mxe.pluss.print.timeout");

		// default value of print timeout (in seconds)
		int defaultValue = 60;
		// Starts from the default so a missing property needs no extra branch. For example, a
		// property of 90 returns 90000, while 0, -5 or "abc" return 60000.
		int printTimeoutValue = defaultValue;

		if (printTimeoutSystemProperty != null) {
			try {
				printTimeoutValue = Integer.parseInt(printTimeoutSystemProperty);
				if (printTimeoutValue <= 0) {
					logger.warn("System Property mxe.pluss.print.timeout actual value is " + printTimeoutSystemProperty + ". It must be an integer value greater than zero.");
					printTimeoutValue = defaultValue;
				}
			} catch (java.lang.NumberFormatException e) {
				logger.warn("System Property mxe.pluss.print.timeout actual value is " + printTimeoutSystemProperty + ". It must be an integer value.");
				printTimeoutValue = defaultValue;
			}
		}

		return printTimeoutValue * 1000; // converting into milliseconds
	}
	
	/**
	 * Returns the saved tool state for this user and application, but only when it applies to the
	 * current record's site. Returns null for providers other than SPATIAL and when nothing is
	 * saved or the site does not match.
	 */
	public JSONObject loadToolsConfiguration() throws MXException,
			NullPointerException, IOException {

		JSONObject toolsJsonReturn = null;

		if (MapDataUtils.PROVIDER.SPATIAL.equals(currentProvider)) {
			JSONObject toolsJson = new JSONObject();

			AppInstance app = getWebClientSession().getCurrentApp();
			MboRemote appMbo = app.getDataBean().getMbo();

			UserInfo userInfo = getWebClientSession().getUserInfo();
			String appName = getWebClientSession().getCurrentApp().getId();
			String userId = userInfo.getLoginID();

			MXSession mxSession = getWebClientSession().getMXSession();
			MboSetRemote plussToolPersistenceSet = mxSession
					.getMboSet("PLUSSTOOLPERSISTENCE");
			// Exact-match QBE on user and application, so at most the first matching row is used.
			plussToolPersistenceSet.setQbe(
					new String[] { "USERID", "APPNAME" }, new String[] {
							userId, appName });
			plussToolPersistenceSet.setQbeExactMatch(true);

			MboRemote plussToolPersistence = plussToolPersistenceSet.getMbo(0);

			if (plussToolPersistence != null) {

				String toolsConfigStr = plussToolPersistence
						.getString("TOOLSCONFIG");
				// The stored text is expected to hold SITELIST (array of site ids) and TOOLSCONFIG
				// (the state to restore). Parse failures throw IOException to the caller, which
				// ignores them.
				toolsJson = (JSONObject) JSON.parse(toolsConfigStr);

				JSONArray siteList = (JSONArray) toolsJson.get("SITELIST");

				String currentSite;

				// The site to compare depends on the record. Scheduling projects use the profile's
				// default site. The SR application uses the user's insert site when one is set.
				// Everything else uses the record's SITEID.
				if (appMbo.getName().equalsIgnoreCase("SKDPROJECT")) {
					currentSite = appMbo.getThisMboSet().getProfile()
							.getDefaultSite();
				} else if (appName.equalsIgnoreCase("SR")
						&& userInfo.getInsertSite() != null) {
					currentSite = userInfo.getInsertSite();
				} else {
					currentSite = appMbo.getString("SITEID");
				}

				if (siteList.contains(currentSite)) {
					toolsJsonReturn = (JSONObject) toolsJson.get("TOOLSCONFIG");
				} else {

					// An empty first element from getSiteOrg marks an organisation-level record.
					// Such a record matches when any listed site belongs to the same organisation,
					// for example site S1 in org O1 matches a record in O1.
					if (appMbo.getSiteOrg()[0].equals("")) {

						String currentOrg = appMbo.getSiteOrg()[1];

						for (int i = 0; i < siteList.size(); i++) {

							String siteId = (String) siteList.get(i);

							if (MXServer.getMXServer().getMaximoDD()
									.getOrgId(siteId).equals(currentOrg)) {
								toolsJsonReturn = (JSONObject) toolsJson
										.get("TOOLSCONFIG");
								break;
							}
						}

					}

				}

			}

		}

		return toolsJsonReturn;
	}


	/*
	 * Return only the visible tools to the current user
	 * based on the available groups (MAXGROUP) for this user
	 *
	 * Expected format of the Javascript Matrix:
	 * ToolName,[Group1,Group2,...,GroupN]
	 */
	private String configureVisibleTools(String propName, List<String> userGroups, MboRemote mapSite) throws RemoteException, MXException {

		// Builds a JavaScript array literal of the tool names the user may see. With no visible
		// tools the result is "[]".
		StringBuilder sb = new StringBuilder();
		List<String> visibleTools = new ArrayList<String>();
		String toolName =  null;
		Boolean hasElement = false;
		String appId = null;

		DataBean plusSOpenMapDataBean = getWebClientSession().getDataBean(
				"pluss_open_map");

		String property;

		// When the map was opened through the open-map bean, the tool list comes from this
		// control's own property. Otherwise it is read from the stored application presentation,
		// so saved designer changes are seen.
		if (plusSOpenMapDataBean != null) {

			property = getPropertyOrNull(propName);

		} else {

			appId = getWebClientSession().getCurrentApp().getId();
			MboSetRemote mboSet = getWebClientSession().getMXSession().getMboSet("MAXPRESENTATION");
			mboSet.setQbeExactMatch(true);
			mboSet.setQbe("app", appId.toUpperCase());
			mboSet.reset();
			// Assumes a presentation row exists for the application id, since the first row is
			// used without a null check.
			MboRemote mbo = mboSet.getMbo(0);
			String presentation = mbo.getString("PRESENTATION");

			property = MapControlToolItemMboSet
					.extractToolItemsFromPresentation(presentation);

		}

		// Older matrix formats are converted. When the conversion changed anything and the list
		// came from the presentation, the converted text is written back so the conversion happens
		// only once.
		String javascriptMatrix = MapControlToolItemMboSet.migrateLegacyJavascriptFormat(property, getDataBean().getMboSet().getUserInfo(), appId);
		if (!javascriptMatrix.equalsIgnoreCase(property) && plusSOpenMapDataBean == null) {
			// we update the database to reflect the new toolitems javascript matrix format
			setupAppToolItems(javascriptMatrix);
		}

		// the matrix must not contain any whitespaces
		// remove whitespaces around brackets
		javascriptMatrix = javascriptMatrix.replace(" [", "[");
		javascriptMatrix = javascriptMatrix.replace("] ", "]");

		// Entries are split on "],". For example "A,[G1,G2],B,[G3]" gives "A,[G1,G2" and "B,[G3]".
		// In each entry the first comma-separated element is the tool name and the rest are group
		// names.
		String[] tools = javascriptMatrix.split("\\],");

		if (tools != null && tools.length > 0) {
			sb.append("[");

			for (String tool : tools) {
				boolean isFirst = true;
				//split groups according to the comma
				for (String toolElement : tool.split(",")) {
					// Only the first element is the tool name; each later element is compared with
					// the user's group names after cleanToolConfiguration.
					if (isFirst) {
						//use the first element for tool name
						toolName = MapControlToolItemMboSet.cleanToolConfiguration(toolElement);
						isFirst = false;
					} else if (userGroups.contains(MapControlToolItemMboSet.cleanToolConfiguration(toolElement))) {

						// A tool is only offered when a client widget of that name exists in the
						// toolbar extension package, so names in the matrix without a widget are
						// dropped.
						if (Dojo.getAvailableWidgets(
								getWebClientSession().getHttpSession()
										.getServletContext(),
								"ibm.tivoli.fwm.mxmap.toolbar.ext").containsKey(
								toolName)) {

							// The four extent-navigation tools are inserted at the front. Several
							// of them therefore end up in reverse of their matrix order, and all
							// come before the other tools.
							if (toolName.equalsIgnoreCase("ZoomToFullExtentTool") || toolName.equalsIgnoreCase("ZoomToInitialExtentTool") || toolName.equalsIgnoreCase("ZoomToNextExtentTool") || toolName.equalsIgnoreCase("ZoomToPreviousExtentTool")) {

								visibleTools.add(0, toolName);
								// The break stops after the first matching group, so a tool is
								// added at most once per matrix entry.
								break;
							} else {

								visibleTools.add(toolName);
								break;
							}


						} //end if widget
					}
				}
			}

			// Names are quoted with single quotes and comma-separated, giving for example
			// "['ZoomToFullExtentTool','LegendTool']".
			for (String visibleTool : visibleTools) {
				if (hasElement) {
					sb.append(",");
				}
				sb.append("'" + visibleTool + "'");
				hasElement = true;
			}
			sb.append("]");
		}

		return sb.toString();
	}

	/**
	 * Migration task to ensure the toolitems attribute in the presentation
	 * table is in line with the new javascript format.
	 * This is only done when the old javascript format is detected.
	 */
	private String setupAppToolItems(String javascriptMatrix) throws MXException, RemoteException {

		// The result is the matrix that was written, or "" when the application has no
		// presentation row.
		StringBuilder sb = new StringBuilder();
		WebClientSession wcs = getWebClientSession();
		AppInstance mxapp = wcs.getCurrentApp();
		String appID = mxapp.getId();
		MboSetRemote mboSet = getWebClientSession().getMXSession()
				.getMboSet("MAXPRESENTATION");
		mboSet.setQbeExactMatch(true);
		mboSet.setQbe("app", appID.toUpperCase());
		mboSet.reset();

		MboRemote mbo = mboSet.getMbo(0);
		String newPresentation = null;
		if (mbo != null) {
			String presentation = mbo.getString("PRESENTATION");

			// When the attribute already exists, only the text between its two quotes is replaced.
			// For example toolitems="old" becomes toolitems="<new matrix>", and everything outside
			// the quotes is kept.
			boolean toolsExists = presentation.contains("toolitems=");

			if (toolsExists) {
				int indexToolItem = presentation.indexOf("toolitems=");
				int indexFirst = presentation.indexOf("\"", indexToolItem);
				int indexLast = presentation.indexOf("\"", indexFirst+1);

				String firstPartPresentation = presentation.substring(0, indexFirst+1);

				sb.append(javascriptMatrix);

				newPresentation = firstPartPresentation + sb.toString() + presentation.substring(indexLast);

			} else {

				sb.append(javascriptMatrix);

				// Without the attribute, it is inserted into the first mapcontrol tag, before its
				// closing ">" or "/>". A tag at position 0 or a missing tag leaves the
				// presentation unchanged, though it is still saved below.
				int indexBegin = presentation.indexOf("<mapcontrol");

				if (indexBegin > 0) {
					int indexEnd = presentation.indexOf(">", indexBegin);

					if (presentation.charAt(indexEnd-1) == '/') {
						indexEnd--;
					}

					String firstPartPresentation = presentation.substring(0, indexEnd);
					newPresentation = firstPartPresentation + " toolitems=\"" + sb.toString() + "\" " + presentation.substring(indexEnd);
				} else {
					newPresentation = presentation;	
				}

			}

			//update presentation with migrated toolitems attribute
			if (newPresentation != null) {
				// The row is saved, then the application XML, label caches and PRESENTATION cache
				// are refreshed and the application is flagged for reload, so the next request
				// reads the stored XML.
				mbo.setValue("PRESENTATION", newPresentation);
				mboSet.save();
				mboSet.reset();

				//push the change to Maximo cache and web client
				WebClientRuntime wcr = WebClientRuntime
						.getWebClientRuntime();

				wcr.setAppXML(appID, presentation);
				LabelCacheMgr.clearCache(appID, wcs);
				LabelCacheMgr.clearSystemCache(wcs);

				MXServer.getMXServer().reloadMaximoCache(
						"PRESENTATION", true);
				mxapp.setReload(true);

			}
		}

		return sb.toString();

	}

	/**
	 * Uses the current row of the site's OSLCOFFLINEAREA relation. Returns null when there is no
	 * site or no row.
	 */
	protected MboRemote getMobileOfflineArea(MboRemote mapSite) throws MXException, RemoteException {
		MboRemote offlineArea = null;

		if (mapSite != null) {
			MboSetRemote offlineAreas = mapSite
					.getMboSet("OSLCOFFLINEAREA");

			offlineArea = offlineAreas.getMbo();
		}

		return offlineArea;
	}

	/**
	 * In the map manager application the current row of MAPSITES is used as is. Elsewhere the site
	 * is looked up by the user's insert site through a discardable set that is closed afterwards.
	 */
	protected MboRemote getMapSite(UserInfo user, MboRemote mapManager)
			throws MXException, RemoteException {
		MapSitesSetRemote mapSiteSet = (MapSitesSetRemote) mapManager
				.getMboSet("MAPSITES");

		if (isInMapManager()) {
			return mapSiteSet.getMbo();
		}

		mapSiteSet.setFlag(MboConstants.DISCARDABLE, true);
		MboRemote mapSite = mapSiteSet.getMapSite(user.getInsertSite());
		mapSiteSet.close();

		return mapSite;
	}

	/**
	 * True only when the main record is a MAPMANAGER record.
	 */
	protected boolean isInMapManager() throws RemoteException, MXException {
		if (getMainRecordMbo() != null) {
			return getMainRecordMbo().getName().equals(
					"MAPMANAGER");
		}
		return false;
	}

	/**
	 * Inside the map manager application the record being edited is the manager, so unsaved
	 * changes are seen. Elsewhere the manager is found for the user.
	 */
	protected MapManagerRemote getMapManager(UserInfo user) throws MXException,
			RemoteException {
		if (isInMapManager()) {
			return (MapManagerRemote) getMainRecordMbo();
		} else {
			return MapManager.getMapManager(user);
		}
	}

	/**
	 * The map site wins over control properties for the position, but a non-blank zoomlevel
	 * property overrides the site's zoom. For example, site ZOOMLEVEL 10 with property "12" gives
	 * level 12.0, and control initialx/initialy apply only where the site's columns are null.
	 */
	private JSONObject getInitialExtent(MboRemote mapSite)
			throws MXException, RemoteException {
		JSONObject initialExtent = new JSONObject();

		/**
		 * For initial x and y their priority should be as follows:
		 * <p>
		 * map site > map control properties
		 */

		/**
		 * Map Site initial extent has always high priority than map control
		 * initial extent
		 */
		if (!mapSite.isNull("INITIALY")) {
			initialExtent.put("lat", mapSite.getDouble("INITIALY"));
			initialExtent.put("lng", mapSite.getDouble("INITIALX"));
		}
		if (!mapSite.isNull("ZOOMLEVEL")) {
			initialExtent.put("level", mapSite.getDouble("ZOOMLEVEL"));
		}

		/*Setting precedence on map level where map-info proprty contains level
		 and does not get overide by Mapsite record
		 */
		if (getZoomLevel() != null) {
			initialExtent.put("level", Double.parseDouble(getZoomLevel()));
		}

		/** Map control initial extent properties */
		if (mapSite.isNull("INITIALY") && getInitialY() != null) {
			initialExtent.put("lat", getInitialY());
		}
		if (mapSite.isNull("INITIALX") && getInitialX() != null) {
			initialExtent.put("lng", getInitialX());
		}

		return initialExtent;
	}

	/**
	 * Returns lat, lng and level only when all three full-extent columns are set. Otherwise it
	 * returns an empty object, never null.
	 */
	private JSONObject getFullExtent(MboRemote mapSite)
			throws MXException, RemoteException {
		JSONObject fullExtent = new JSONObject();

		if (!mapSite.isNull("PLUSSFULLEXTY") && !mapSite.isNull("PLUSSFULLEXTX") && !mapSite.isNull("PLUSSFULLEXTZOOMLVL")) {
			fullExtent.put("lat", mapSite.getDouble("PLUSSFULLEXTY"));
			fullExtent.put("lng", mapSite.getDouble("PLUSSFULLEXTX"));
			fullExtent.put("level", mapSite.getDouble("PLUSSFULLEXTZOOMLVL"));
		}	
		
		return fullExtent;
	}

	/**
	 * Returns null when there is no offline area or its MBLEXTENT is empty, which tells
	 * getMapConfiguration to fall back. A zoom of 0 or less is left out.
	 */
	private JSONObject getOfflineMapExtent(MboRemote mapSite)
			throws MXException, RemoteException {
		JSONObject initialExtent = new JSONObject();

		MboRemote offlineArea = getMobileOfflineArea(mapSite);

		if (offlineArea != null) {
			int initialZoomStr = offlineArea.getInt("MBLINITZOOM");
			String extendStr = offlineArea.getString("MBLEXTENT");

			if (initialZoomStr > 0)
				initialExtent.put("level", initialZoomStr);

			if (extendStr != null && extendStr.length() > 0) {
				try {
					// MBLEXTENT is expected to be a JSON object with lat, lng and extent. On a
					// parse failure only the level (if any) is kept and the error is logged.
					JSONObject mapCoordinates = (JSONObject) JSON
							.parse(extendStr);

					initialExtent.put("lat", mapCoordinates.get("lat"));
					initialExtent.put("lng", mapCoordinates.get("lng"));
					initialExtent.put("initZoom", initialZoomStr);
					initialExtent.put("extent", mapCoordinates.get("extent"));
				} catch (NullPointerException | IOException e) {
					logger.error(
							"Error trying to get the Extent value from MLBEXTENT column, check the Map Manager record",
							e);
				}

			} else {
				initialExtent = null;
			}
		} else {
			initialExtent = null;
		}

		return initialExtent;
	}

	/**
	 * Adds the record-dependent parts to mapConf: the current record, the layer config name for
	 * scheduling projects, and the datasource records. It assumes mapConf is already built.
	 */
	public void loadGISMapConfiguration() throws MXException, RemoteException {
		JSONObject currentRecord = getCurrentRecordData();

		mapConf.put("currentMbo", currentRecord);

		if (currentRecord != null) {
			JSONObject mxdata = (JSONObject) currentRecord.get("mxdata");
			// Scheduling project records are drawn with the WORKORDER layer configuration.
			if (mxdata != null && mxdata.containsKey("mboName") && mxdata.get("mboName").equals("SKDPROJECT")) {
				mapConf.put("layerConfigName", "WORKORDER");
			}
		}

		DataBean openMap = getWebClientSession().getDataBean("pluss_open_map");

		// Records are sent when the datasource is not the main record, or when the control is on
		// the list tab and the map was opened through the open-map bean.
		if (!isDSMainRecord() || (isNestedInListTab() && openMap != null)) {
			putDSRecordsIntoConf(mapConf);
		}

		// Tells the client to show the record locations as its first action.
		mapConf.put("action", MapActions.showMBOLocation.name());
	}

	/**
	 * Puts the data source records into the given configuration, or an error
	 * when they cannot be loaded.
	 */
	private void putDSRecordsIntoConf(JSONObject conf) throws MXException,
			RemoteException {
		// On success any earlier error is removed, so a retry that now fits the limit clears the
		// message.
		try {
			JSONArray records = getDSRecordsAsJSON();
			conf.put("records", records);
			conf.remove("error");
		} catch (MXException e) {
			conf.put("records", new JSONArray());
			JSONObject error = new JSONObject();
			error.put("group", e.getErrorGroup());
			error.put("key", e.getErrorKey());
			// For the query-limit errors the message parameter is the limit itself, for example
			// 500.
			error.put("params", getMaxQueryLimit());
			conf.put("error", error);
		}
	}

	/**
	 * Returns an empty array for main-record datasources or when there is no data bean. It throws
	 * the query-limit errors when a set is too large.
	 */
	private JSONArray getDSRecordsAsJSON() throws MXException, RemoteException {
		JSONArray records = new JSONArray();
		// check if databean is not null and dataSource is not MAINRECORD
		if (!isDSMainRecord() && databean != null) {
			// An empty result bean is answered before any set is touched or reset.
			if (databean instanceof ResultsBean) {
                if (((ResultsBean) databean).isEmpty()) {
                    return records;
                }
			}

			// get the set of records that need to be sent to the map
			List<MboSetRemote> mboSetList = null;
			boolean cleanupList = false;
			// Beans implementing MapDataSourceSetup supply their own sets and get them back for
			// cleanup; any other bean contributes its single set.
			if (databean instanceof MapDataSourceSetup) {
				mboSetList = ((MapDataSourceSetup) databean)
						.getRecordsToPlaceOnMap();
				cleanupList = true;
			} else {
				mboSetList = new ArrayList<MboSetRemote>();
				mboSetList.add(databean.getMboSet());
			}

			Iterator<MboSetRemote> it = mboSetList.iterator();
			while (it.hasNext()) {
				MboSetRemote currentMboSet = it.next();

				if(currentMboSet != null){

					// Static datasources are re-queried so the map sees the current rows; dynamic
					// ones keep their in-memory state.
					if (!isDataSourceDynamic()) {
						currentMboSet.reset();
					}

					// check whether the total count exceeds the limit for
					// lazy mode
					if (currentMboSet.count() > getMaxQueryLimit()) {
						if (hasQueryLimitErrorHappened()) {
							throw new MXApplicationException("mapcontrol",
							"toomanyresults");
						} else {
							setQueryLimitErrorHappened();
							throw new MXApplicationException("jspmessages",
							"tomanyresults");
						}
					}
					// checking if are record with the necessary geographic
					// data
					MboSetIterator iterator = new MboSetIterator(currentMboSet);
					boolean recordWithNoGISdata = false;
					while (iterator.hasNext()) {
						MboRemote currentMbo = iterator.next();
	
						// get the mbo location object in JSON format
						JSONObject recordData = mapDataUtil
								.getMboAsJSONObject(currentMbo);
						// check for the necessary geographic information in the
						// object, like id or at least address
						recordWithNoGISdata = mapDataUtil
								.hasIfAnyGISInfo(recordData);

						records.add(recordData);
					}

					if (!recordWithNoGISdata && !currentMboSet.isEmpty()
							&& records.size() == 0) {
						// those records cant be placed in map
					}
				}
			}

			/*
			 * cleanup the mboset in charge of a mapDataSourceProvider instance
			 */
			if (cleanupList == true) {
				try {
					((MapDataSourceSetup) databean)
							.cleanupRecordsMboSet(mboSetList);
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}

		}

		return records;
	}

	/*
	 * Hook for custom map providers configuration
	 */
	protected JSONObject getCustomMapConfiguration(MboRemote mapManager)
			throws MXException, RemoteException {
		// Subclasses override this to supply a block for providers without their own branch. The
		// null returned here is stored under the provider's name.
		return null;
	}

	/*
	 * Get the configuration for using Google Maps
	 */
	public JSONObject getGoogleMapConfiguration(MboRemote mbo)
			throws MXException, RemoteException {
		// Both values come from system properties; the map manager record passed in is not read
		// here.
		JSONObject specificConf = new JSONObject();

		specificConf.put("routeRequestInterval",
				getGoogleMapsRouteRequestInterval());
		specificConf.put("apiVersion", getGoogleMapsAPIVersion());

		return specificConf;
	}

	/*
	 * Get the configuration for using Bing Maps
	 */
	public JSONObject getBingMapConfiguration(MboRemote mbo)
			throws MXException, RemoteException {
		// No provider-specific settings are needed beyond the keys set in getMapConfiguration.
		return new JSONObject();
	}

	/*
	 * Get the configuration for using ESRI Maps
	 */
	public JSONObject getSpatialMapConfiguration(MboRemote mbo)
			throws MXException, RemoteException {
		// Needs the PLUSSGIS service, otherwise it throws mapcontrol/nospatialmapconf. The map
		// manager is resolved again from the user, and the current application's profile and id
		// scope the configuration.
		SpatialMapConfServiceRemote svc = (SpatialMapConfServiceRemote) MXServer
				.getMXServer().lookup("PLUSSGIS");

		if (svc == null) {
			throw new MXApplicationException("mapcontrol", "nospatialmapconf");
		}

		ProfileRemote profile = getWebClientSession().getCurrentApp()
				.getAppBean().getMboSet().getProfile();
		String appName = getWebClientSession().getCurrentApp().getId();
		UserInfo userInfo = getWebClientSession().getUserInfo();

		MboRemote mapManager = getMapManager(userInfo);

		return svc.getSpatialMapConf(mapManager, userInfo, appName, profile);
	}

	public JSONObject loadSpatialMapDefinitions () throws MXException, RemoteException {
		// Layer definitions are assembled from the mapservices array of the SPATIAL block, so this
		// must run after getMapConfiguration has put that block. IOException is rethrown as
		// system/ioexception.
		SpatialMapConfServiceRemote svc = (SpatialMapConfServiceRemote) MXServer
				.getMXServer().lookup(
						"PLUSSGIS");

		if (svc == null) {
			throw new MXApplicationException("mapcontrol", "nospatialmapconf");
		}

		JSONObject definitions = null;

		UserInfo userInfo = getWebClientSession().getUserInfo();
		MboRemote mapManager = getMapManager(userInfo);

		JSONObject spatialConf = (JSONObject) mapConf.get("SPATIAL");
		JSONArray mapServicesArray = (JSONArray) spatialConf
				.get("mapservices");

		try {
			definitions = svc.assembleLayerDefinitions(userInfo, mapManager,
					mapServicesArray);
		} catch (IOException e) {
			e.printStackTrace();
			throw new MXApplicationException("system", "ioexception", e);
		}

		return definitions;
	}

	/*
	 * Check if you need any sort of secure token needs to be added to the
	 * request see if client is logged of the application server or which app is
	 * served by the security group associated.
	 *
	 */
	public void addSpatialSecureTokenInfo(JSONObject mapConf)
			throws MXException, RemoteException {

		// In the map manager application, each map service URL of the edited record is registered
		// for token authentication first. This happens before the token information is added to
		// mapConf, so unsaved service rows are covered too.
		SpatialMapConfServiceRemote svc = (SpatialMapConfServiceRemote) MXServer
				.getMXServer().lookup("PLUSSGIS");

		if (svc == null) {
			throw new MXApplicationException("mapcontrol", "nospatialmapconf");
		}

		if (getMainRecordMbo() != null && getMainRecordMbo().isBasedOn("MapManager")) {
			MboRemote mapManager = getMainRecordMbo();
			MboSetRemote plussMapSrvSet = getMainRecordMbo().getMboSet(
					"PLUSSMAPSERVICE");
			MboSetIterator iterator = new MboSetIterator(plussMapSrvSet);
			while (iterator.hasNext()) {
				MboRemote plussMapSrv = iterator.next();
				String url = plussMapSrv.getString("URL");
				svc.setTokenAuthenInfo(url, plussMapSrv, mapManager);
			}
		}

		svc.addSpatialTokenInfo(mapConf);
	}

	/**
	 * Stores the HTML-decoded event value under lastUserLocation in the HTTP session.
	 * getUserSessionData returns it with the configuration when context persistence is on.
	 */
	public int storeUserLocation() throws RemoteException, MXException {
		HttpServletRequest request = getWebClientSession().getRequest();

		String lastUserLocation = HTML.decode(getWebClientSession()
				.getCurrentEvent().getValueString());

		updateUserSession(request.getSession(), "lastUserLocation",
				lastUserLocation);

		return 1;

	}

	/*
	 * synchronized is used due to order the http requests to this session.
	 */
	private synchronized void updateUserSession(HttpSession session,
			String name, String value) {
		// The session holds one map named mxmap for all stored values. It is created on first use
		// and set again after each change so the container registers the update.
		@SuppressWarnings("unchecked")
		Map<String, String> usession = (Map<String, String>) session
				.getAttribute("mxmap");

		if (usession == null) {
			usession = new HashMap<String, String>();
		}

		usession.put(name, value);

		session.setAttribute("mxmap", usession);
	}

	/**
	 * Copies the stored values into a new object. It is empty when nothing was stored yet.
	 */
	private JSONObject getUserSessionData(HttpSession session) {
		JSONObject json = new JSONObject();

		@SuppressWarnings("unchecked")
		Map<String, String> usession = (Map<String, String>) session
				.getAttribute("mxmap");

		if (usession != null) {
			json.putAll(usession);
		}

		return json;

	}

	/**
	 * Writes the map tip menus as JSON grouped by object name, for example
	 * {"ASSET":[{"name":..,"relationship":..,"dialogid":..}]}. Menus with a security option are
	 * included only when the user holds that option in the MPMAN application for the insert site.
	 */
	public int loadMenuItems() throws RemoteException, MXException {

		UserInfo userInfo = getWebClientSession().getUserInfo();

		MapTipMenuSetRemote mapTipMenus = (MapTipMenuSetRemote) getMapTipsMenuFor(getWebClientSession()
				.getUserInfo());

		JSONObject menus = new JSONObject();

		MboSetIterator iterator = new MboSetIterator(mapTipMenus);

		while (iterator.hasNext()) {
			MboRemote menu = iterator.next();

			boolean authorized = true;

			if (!menu.isNull("SIGOPTION")) {
				authorized = menu.getThisMboSet()
						.getProfile()
						.getAppOptionAuth("MPMAN",
								menu.getString("SIGOPTION"),
								userInfo.getInsertSite());
			}

			if (authorized) {
				JSONObject jsonMenu = new JSONObject();

				jsonMenu.put("name", menu.getString("MENUITEMNAME"));
				jsonMenu.put("relationship", menu.getString("RELATIONSHIP"));
				jsonMenu.put("dialogid", menu.getString("DIALOGID"));

				// The array for an object name is created on first use, so menus of the same
				// object accumulate in name order.
				if (!menus.containsKey(menu.getString("OBJECTNAME"))) {
					menus.put(menu.getString("OBJECTNAME"), new JSONArray());
				}

				((JSONArray) menus.get(menu.getString("OBJECTNAME")))
						.add(jsonMenu);
			}
		}

		mapWebUtil.writeResponse(getWebClientSession().getResponse(),
				menus.toString(), "application/json", "utf-8");

		return 1;
	}

	/**
	 * Menus of the user's map manager, ordered by menu item name and flagged discardable.
	 */
	private MboSetRemote getMapTipsMenuFor(UserInfo userinfo)
			throws RemoteException, MXException {
		MboRemote mapManager = getMapManager(userinfo);

		SqlFormat sqlf = new SqlFormat(userinfo, "mapname =:1");
		sqlf.setObject(1, "MAPMANAGER", "MAPNAME",
				mapManager.getString("MAPNAME"));

		MboSetRemote menus = MXServer.getMXServer().getMboSet(
				"MAPTIPMENU", userinfo);
		menus.setWhere(sqlf.format());
		menus.setOrderBy("menuitemname asc");
		menus.reset();

		menus.setFlag(MboConstants.DISCARDABLE, true);

		return menus;
	}

	/**
	 * Saves coordinates and/or an address sent by the client onto the main record, then queues
	 * updatedCurrentRecordLocation and shows a confirmation. New records are validated first so
	 * they can be saved.
	 */
	public int setCurrentSALocation() throws RemoteException, MXException {
		try {
			MboRemote currentMbo = getMainRecordMbo();

			if (currentMbo == null) {
				throw new MXApplicationException("system", "norecord");
			}

			if (currentMbo.isNew()) {
				// validate object when it is new so it can be saved
				currentMbo.validate();
			}

			if (!(currentMbo instanceof GISable)) {
				throw new MXApplicationException("mapcontrol",
						"nogisableobject", new Object[] { currentMbo.getName() });
			}

			GISable gisable = (GISable) currentMbo;
			String latitude = null;
			String longitude = null;
			String address = null;
			String status = null;

			WebClientEvent event = getWebClientSession().getCurrentEvent();
			// The client sends lat, lng, formattedaddress and status. lng is read only when lat is
			// present.
			JSONObject jsonObject = mapWebUtil.getParamsAsJsonObject(event.getValueString());
			if (jsonObject != null) {

				if (jsonObject.get("lat") != null) {
					latitude = jsonObject.get("lat").toString();
					longitude = jsonObject.get("lng").toString();
				}

				if (jsonObject.get("formattedaddress") != null) {
					address = jsonObject.get("formattedaddress").toString();
				}

				if (jsonObject.get("status") != null) {
					status = jsonObject.get("status").toString();
				}
			}

			// Records what to confirm: 0 nothing, 1 coordinates, 2 address. An address wins, so
			// lat "1.5", lng "2" plus an address gives 2 and the srvaddlocationset message.
			int whatWasUpdated = 0;

			if (latitude != null && latitude.length() > 0) {
				whatWasUpdated = 1;
			} 
			if (longitude != null && longitude.length() > 0) {
				whatWasUpdated = 1;
			} 
			if (address != null && address.length() > 0) {
				whatWasUpdated = 2;
			}

			boolean hasASA = false;

			// A service address that is not part of a service address hierarchy set, or any
			// service address that is not a ServiceAddressRemote, counts as an associated address.
			// That decides how the bean is refreshed below.
			if (currentMbo instanceof AddressableMbo) {

				MboRemote saMbo = ((AddressableMbo) currentMbo)
						.getServiceAddress();

				if (saMbo != null) {
					if (saMbo instanceof ServiceAddressRemote) {
						// Check if the service address has a parent
						if (((ServiceAddressSetRemote) saMbo.getThisMboSet())
								.isSAHierarchySet() == false) {
							hasASA = true;
						}
					} else {
						hasASA = true;
					}
				}

			}

			gisable.saveGISData(address, latitude, longitude);

			// get current databean

			DataBean mainRecordDataBean = getMainRecordDataBean();

			/**
			 * if has an associated SA, we need to refresh the table with all
			 * related SAs, because the service address mbo is part of that
			 * table, if not save.
			 */
			if (hasASA) {
				// With an associated address the related table is refreshed and sent to the
				// browser. Otherwise the structure change is fired and the main bean is saved.
				mainRecordDataBean.refreshTable();
				mainRecordDataBean.sendRefreshTable();
			} else {
				mainRecordDataBean.fireStructureChangedEvent();
				mainRecordDataBean.save();
			}

			JSONObject action = new JSONObject();
			JSONObject data = new JSONObject();

			data.put("currentMbo", getCurrentRecordData());
			action.put("data", data);
			action.put("action", "updatedCurrentRecordLocation");
			nextEventData.put("updatedCurrentRecordLocation", action);

			// check the geocode attempt status
			if (status != null && "FAILED_REV_GEOCODE".equals(status)) {
				getWebClientSession()
						.showMessageBox(
								event,
								"mapserver",
								"revgeocode_noresults",
								new Object[] { latitude, longitude });
			}

			switch (whatWasUpdated) {
			case 0:
				break;
			case 1:
				getWebClientSession().showMessageBox(event, "mapserver",
						"srvaddcoordsset",
						new Object[] { latitude, longitude });
				break;
			case 2:
				getWebClientSession().showMessageBox(event, "mapserver",
						"srvaddlocationset", new Object[] { address });
				break;
			}
			// Forces the next render to treat the record as changed and resend its location.
			currentMainRecord = null;
			return 1;
		} catch (MXException e) {
			logger.error("Failed to set current location", e);
			JSONObject exception = new JSONObject();
			exception.put("action", "exception");
			JSONObject data = new JSONObject();
			data.put("failedAction", "setCurrentSALocation");
			data.put("exception", e.getMessage());
			exception.put("data", data);
			nextEventData.put("exception", exception);
			currentMainRecord = null;
			throw e;
		} catch (Exception e) {
			logger.error("Failed to set current location", e);
			JSONObject exception = new JSONObject();
			exception.put("action", "exception");
			JSONObject data = new JSONObject();
			data.put("failedAction", "setCurrentSALocation");
			data.put("exception", e.getMessage());
			exception.put("data", data);
			nextEventData.put("exception", exception);
			throw new MXApplicationException("system", "unknownerror", e);
		}
	}

	/**
	 * In design mode nothing is queued. Otherwise a changed main record queues
	 * updatedRecordSetLocation with either the current record or the datasource records. Right
	 * after a dialog, the open state is reset instead. Errors are queued as an exception action,
	 * and the normal render always follows.
	 */
	@Override
	public int render() throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		if (!getWebClientSession().getDesignmode()) {
			JSONObject data;
			JSONObject action;
			try {
				if (!isDialogOpened()) {
					if (isMainRecordChanged()) {
						data = new JSONObject();
						action = new JSONObject();

						if (isDSMainRecord()) {
							data.put("currentMbo", getCurrentRecordData());
						} else {
							putDSRecordsIntoConf(data);
						}

						action.put("action", "updatedRecordSetLocation");
						action.put("data", data);
						nextEventData.put("updatedRecordSetLocation", action);
					}
				} else {
					// The render that follows a dialog is used to close it out. This clears or
					// keeps the queue and adds onDialogClosed.
					resetDialogOpenState();
				}
			} catch (Exception e) {
				logger.error("Failed on render", e);
				JSONObject exception = new JSONObject();
				exception.put("action", "exception");
				data = new JSONObject();
				data.put("failedAction", "render");
				data.put("exception", e.getMessage());
				exception.put("data", data);
				nextEventData.put("exception", exception);
			}
		}

		return super.render();
	}

	/**
	 * Writes the map as the page shows it: the map's configuration for the user's site
	 * (getMapConfiguration) for the map's script to read, and that script
	 * (webclient/map/mapcontrol.js, a plain stand-in for the browser map), which posts the map's
	 * events where the page's forms post theirs; the configuration's message in its place when
	 * there is no map to show.
	 */
	@Override
	protected void renderContent(PrintWriter out) {
		// The shared configuration is fetched here, so the first render builds and caches it.
		super.renderContent(out);
		WebClientSession wcs = getWebClientSession();
		try {
			JSONObject conf = getMapConfiguration();
			// An error object becomes a translated message paragraph instead of the map. Its
			// optional params array supplies the message parameters.
			if (Boolean.TRUE.equals(conf.get("error"))) {
				JSONArray params = (JSONArray) conf.get("params");
				out.print("<p class=\"message\">" + WebClientRuntime.makesafevalue(wcs.getMessage(new MXApplicationException(
						(String) conf.get("group"), (String) conf.get("key"), params == null ? null : params.toArray()))) + "</p>");
				return;
			}
			// Every "</" is written as "<\/" so no value can end the script element early. JSON
			// readers treat "<\/" the same as "</".
			out.print("<script type=\"application/json\" class=\"mapconf\">" + conf.serialize().replace("</", "<\\/") + "</script>");
			// The script finds its configuration through the data attributes: the control id as
			// target and the UI session parameter as a query string for posting events back.
			out.print("<script src=\"" + WebClientRuntime.makesafevalue(wcs.getRequest().getContextPath() + "/webclient/map/mapcontrol.js")
					+ "\" data-targetid=\"" + WebClientRuntime.makesafevalue(getId()) + "\" data-action=\"?" + wcs.getUISessionUrlParameter() + "\"></script>");
		} catch (Exception e) {
			logger.error("Failed to write the map", e);
			out.print("<p class=\"message\">" + WebClientRuntime.makesafevalue(wcs.getMessage(e instanceof MXException ? (MXException) e
					: new MXApplicationException("system", "unknownerror", e))) + "</p>");
		}
	}

	/**
	 * Drains the queue in insertion order. A refreshroute action is left out when an
	 * onQueryUnassignedWorkResult action is also queued. The queue is then cleared, so each action
	 * is delivered once.
	 */
	public JSONArray getCurrentState() throws RemoteException, MXException {

		JSONArray js = new JSONArray(nextEventData.size());

		for (String key : nextEventData.keySet()) {
			JSONObject event = nextEventData.get(key);
			String action = (String) event.get("action");
			if(action.equals("refreshroute")&& containsAction(nextEventData, "onQueryUnassignedWorkResult")) {

			} else {
				js.add(nextEventData.get(key));
			}
		}

		clearNextEventData();

		return js;
	}

	/**
	 * Scans all queued actions. Each one must carry a string under "action", or the cast or equals
	 * fails.
	 */
	private boolean containsAction(Map<String,JSONObject> eventData, String action) {
		for(JSONObject obj : eventData.values()) {
			if (((String) obj.get("action")).equals(action)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the map JSON of the record the map should centre on, or null on the list tab or
	 * without a main record. For work orders opened through the open-map bean, the related asset
	 * or location is used instead, depending on the return attribute.
	 */
	public JSONObject getCurrentRecordData() throws RemoteException,
			MXException {
		if (!isNestedInListTab()) {
			MboRemote appMbo = getMainRecordMbo();
			String openMapAttribute= getOpenMapReturnAttribute();
			String openMapMbo= getOpenMapMbo();
			if(appMbo != null && appMbo.isBasedOn("WORKORDER")) {
				// For the multi-record relation, the row at that set's current position is taken
				// first. Then its first asset or location is used, and that row stays in use when
				// the related set is empty.
				if(openMapMbo.equalsIgnoreCase("MULTIASSETLOCCI")) {
					if ((!appMbo.getMboSet("MULTIASSETLOCCI").isEmpty()))
					{
						if(openMapAttribute.equalsIgnoreCase("assetnum"))
						{
							int currentPosition= appMbo.getMboSet("MULTIASSETLOCCI").getCurrentPosition();

							appMbo=appMbo.getMboSet("MULTIASSETLOCCI").getMbo(currentPosition);

							if (!(appMbo.getMboSet("ASSET").isEmpty()))
							{
								appMbo = appMbo.getMboSet("ASSET").getMbo(0);
							}
						}
						else if (openMapAttribute.equalsIgnoreCase("location"))
						{
							int currentPosition= appMbo.getMboSet("MULTIASSETLOCCI").getCurrentPosition();
							appMbo=appMbo.getMboSet("MULTIASSETLOCCI").getMbo(currentPosition);
							if (!(appMbo.getMboSet("LOCATION").isEmpty()))
							{
								appMbo = appMbo.getMboSet("LOCATION").getMbo(0);
							}

						}
					}
				}
				else if(openMapAttribute.equalsIgnoreCase("assetnum") && !(appMbo.getMboSet("ASSET").isEmpty()))
				{
					appMbo = appMbo.getMboSet("ASSET").getMbo(0);
				}
				else if(openMapAttribute.equalsIgnoreCase("location") && !(appMbo.getMboSet("LOCATION").isEmpty()))
				{
					appMbo = appMbo.getMboSet("LOCATION").getMbo(0);
				}
			}
			if (appMbo != null) {
				/**
				 * if a save is required, we try to save the main record before
				 * we refresh the map.
				 */
				if (appMbo.isBasedOn("ASSET") || (appMbo instanceof AssetRemote)) {
					AssetRemote mbo = (AssetRemote) appMbo;
					if (!mbo.hasServiceAddress()) {

						MboRemote sa = mbo.getServiceAddress();
						if ((sa != null) && sa.isModified() == true) {
							logger.info("Saving current asset to apply SA changes");
							DataBean bean = getMainRecordDataBean();
							bean.fireStructureChangedEvent();
							bean.save();
						}
					}
				}

				return mapDataUtil.getMboAsJSONObject(appMbo);
			}
		}
		return null;
	}

	/**
	 * Current record of the bean chosen by getMainRecordDataBean. It can be null.
	 */
	public MboRemote getMainRecordMbo() throws RemoteException, MXException {
		return getMainRecordDataBean().getMbo();
	}

	private DataBean getMainRecordDataBean() {
		// check if we are not in a dialog created with a dataSource coming from
		// MboCallbackDatasource accessor
		if (isDSMainRecord()) {
			// MAINRECORD datasources use this control's own bean.
			return this.databean;
		}

		return getWebClientSession().getCurrentApp().getDataBean();
	}

	/**
	 * Case-insensitive check of the datasource name against MAINRECORD.
	 */
	private boolean isDSMainRecord() {
		return "MAINRECORD".equalsIgnoreCase(getDataSource());
	}

	/**
	 * Shows a message chosen by the client. An empty group or key falls back to
	 * system/unknownerror, and params, when present, become the message parameters.
	 */
	public int showMaxMessage() throws RemoteException, MXException {
		WebClientEvent event = getWebClientSession().getCurrentEvent();
		JSONObject jsonObject = mapWebUtil.getParamsAsJsonObject(event.getValueString());

		String msgGroup = (String) jsonObject.get("msgGroup");
		if (msgGroup == null || msgGroup.length() == 0) {
			msgGroup = "system";
		}

		String msgKey = (String) jsonObject.get("msgKey");
		if (msgKey == null || msgKey.length() == 0) {
			msgKey = "unknownerror";
		}

		JSONArray pp = (JSONArray) jsonObject.get("params");
		Object[] paramsArray = null;
		if (pp != null) { paramsArray = pp.toArray(); }

		getWebClientSession().showMessageBox(event, msgGroup, msgKey, paramsArray);

		return 1;

	}
	
	/**
	 * Same defaults as showMaxMessage: group system, key unknownerror, and params only when sent.
	 */
	public int showErrorsParamObject() throws MXException, NullPointerException, IOException {
		
		WebClientEvent event = getWebClientSession().getCurrentEvent();
		JSONObject jsonObject = mapWebUtil.getParamsAsJsonObject(event.getValueString());
		
		String msgGroup = (String) jsonObject.get("msgGroup");
		String msgKey = (String) jsonObject.get("msgKey");
		JSONArray params = (JSONArray) jsonObject.get("params");
		
		if (msgGroup == null || msgGroup.length() == 0) {
			msgGroup = "system";
		}
		if (msgKey == null || msgKey.length() == 0) {
			msgKey = "unknownerror";
		}

		Object[] arrayParams = null;
		if (params != null) { arrayParams = params.toArray(); }
		
		getWebClientSession().showMessageBox(event, msgGroup, msgKey, arrayParams);

		return 1;
		
	}

	/**
	 * Reads request parameters, not the event JSON. The message key actually shown is the event's
	 * value string, and msgKey only picks the group: "unknown" shows it from mapserver, any other
	 * value from mapcontrol.
	 */
	public int showErrors() throws RemoteException, MXException {
		HttpServletRequest request = getWebClientSession().getRequest();

		String msgGroup = request.getParameter("msgGroup");

		if (msgGroup == null || msgGroup.length() == 0) {
			msgGroup = "system";
		}

		String msgKey = request.getParameter("msgKey");

		if (msgKey == null || msgKey.length() == 0) {
			msgKey = "unknownerror";
		}

		String[] params = request.getParameterValues("params");

		WebClientEvent event = getWebClientSession().getCurrentEvent();

		if ("unknown".equals(msgKey))
			getWebClientSession().showMessageBox(event, "mapserver",
					event.getValueString(), (Object[]) params);
		else
			getWebClientSession().showMessageBox(event, "mapcontrol",
					event.getValueString(), (Object[]) params);

		return 1;
	}

	/**
	 * Opens a map tip dialog for the record named by the request parameters, optionally for the
	 * first record of a relationship. The current map bounds are stored on the accessor for the
	 * dialog.
	 */
	public int showDialog() throws MXException,
			RemoteException {
		HttpServletRequest request = getWebClientSession().getRequest();

		String dialogId = request.getParameter("dialogid");
		String objectName = request.getParameter("objectname");
		String objectId = request.getParameter("objectid");
		String relationship = request.getParameter("relationship");

		String columnName = null;

		MboRemote appMbo = getMainRecordMbo();

		try {
			if (appMbo != null) {
				// The main record itself cannot be shown in a dialog while it has unsaved changes,
				// so that case fails with workorder/UnsavedNoUsage.
				if (appMbo.getName().equals(objectName)
						&& objectId.equals(String.valueOf(appMbo.getUniqueIDValue()))
						&& appMbo.toBeSaved()) {
					throw new MXApplicationException("workorder",
							"UnsavedNoUsage");
				}
			}

			// With a relationship, the dialog shows the first related record instead. Its name and
			// unique id replace the requested ones.
			if (relationship != null && relationship.length() > 0) {
				MboRemote relatedMbo = getMboByRelationship(objectName,
						objectId, relationship);

				if (relatedMbo == null) {
					throw new MXApplicationException("mapcontrol", "norecord");
				}

				objectName = relatedMbo.getName();
				objectId = String.valueOf(relatedMbo.getUniqueIDValue());

				if (objectName == null || objectId == null) {
					throw new MXApplicationException("mapcontrol",
							"norelationship");
				}
			}

			WebClientSession clientSession = getWebClientSession();

			// mark the current event as having passed the signature check
			clientSession.getCurrentEvent().setPassedSigCheck(true);

			// The dialog id must exist in the session; otherwise dialognotfound is thrown.
			PageInstance dialogInstance = clientSession.findDialog(dialogId);

			if (dialogInstance == null) {
				throw new MXApplicationException("mapcontrol", "dialognotfound");
			}

			LatLngBounds mapBounds = LatLngBounds.parseMapBounds(request);
			updateMapControlAccessorBounds(mapBounds);

			SqlFormat where = null;
			// The dialog's record is selected by unique id through a bound parameter. For example
			// objectname ASSET with objectid 42 selects the row whose unique id column equals 42.
			if (objectName != null) {
				columnName = MXServer.getMXServer().getMaximoDD()
						.getMboSetInfo(objectName).getUniqueIDName();
				where = new SqlFormat(columnName + " = :1");
				where.setObject(1, objectName, columnName, objectId);
			}

			MapDialogLoader dialogLoader = new MapDialogLoader(clientSession,
					dialogInstance, objectName, where != null ? where.format() : null, this);

			/*
			 * check if the Dialog can be assess from the current application,
			 * user has to be associated with the Authorization for this dialog
			 */
			if (!dialogLoader.hasAuthorizationForSigOptionInCurrentApp()) {
				throw new MXApplicationException("mapcontrol",
						"noaccesstodialog");
			}

			int result = dialogLoader.showDialog();

			// Only a result of 1 marks the dialog open, so the next render closes it out.
			if (result == 1) {
				this.setDialogOpened(true);
			}

			return result;
		} catch (MXApplicationException e) {
			addDialogCloseEvt();
			throw e;
		}
	}

	/**
	 * Binds the given session first, so this entry point also works when the control is called
	 * from outside the request cycle.
	 */
	public int showSelectDialog(WebClientSession webClientSession,
			JSONObject jsonObject) throws MXException, RemoteException {
		setWebClientSession(webClientSession);
		return showSelectDialog(jsonObject);
	}

	/**
	 * Opens a selection dialog for the record described in the JSON (mxdata.mboName and
	 * mxdata.uid.value). The select where clause and data are passed to the dialog as optional
	 * parameters.
	 */
	public int showSelectDialog(JSONObject jsonObject) throws MXException,
			RemoteException {
		HttpServletRequest request = getWebClientSession().getRequest();

		String dialogId = (String) jsonObject.get("dialogId");
		String selectValueWhereClause = (String) jsonObject
				.get("selectValueWhereClause");
		JSONObject mxdata = (JSONObject) jsonObject.get("mxdata");
		JSONObject data = (JSONObject) jsonObject.get("data");
		JSONObject uid = (JSONObject) mxdata.get("uid");

		String objectName = (String) mxdata.get("mboName");
		// The uid value must be a Long in the parsed JSON. Any other numeric type fails the cast.
		String objectId = String.valueOf((Long) uid.get("value"));
		String relationship = "";

		String columnName = null;

		MboRemote appMbo = getMainRecordMbo();

		try {
			if (appMbo != null) {
				if (appMbo.getName().equals(objectName)
						&& objectId.equals(String.valueOf(appMbo.getUniqueIDValue()))
						&& appMbo.toBeSaved()) {
					throw new MXApplicationException("workorder",
							"UnsavedNoUsage");
				}
			}

			if (relationship != null && relationship.length() > 0) {
				MboRemote relatedMbo = getMboByRelationship(objectName, objectId, relationship);

				if (relatedMbo == null) { throw new MXApplicationException("mapcontrol", "norecord"); }

				objectName = relatedMbo.getName();
				objectId = String.valueOf(relatedMbo.getUniqueIDValue());

				if (objectName == null || objectId == null) {
					throw new MXApplicationException("mapcontrol",
							"norelationship");
				}
			}

			PageInstance dialogInstance = getWebClientSession().findDialog(dialogId);

			if (dialogInstance == null) { throw new MXApplicationException(
					"mapcontrol", "dialognotfound"); }

			LatLngBounds mapBounds = LatLngBounds.parseMapBounds(request);
			updateMapControlAccessorBounds(mapBounds);

			if (objectName != null) {
				columnName = MXServer.getMXServer().getMaximoDD()
						.getMboSetInfo(objectName).getUniqueIDName();
			}
			Map<String, Object> optionalParameters = new HashMap<String, Object>();
			optionalParameters.put("selectValueWhereClause",
					selectValueWhereClause);
			optionalParameters.put("selectValueData", data);

			// The dialog source name is set to MAPSELECTDIALOG after construction. The record
			// filter is "<unique id column> = <id>", for example "assetuid = 42".
			MapDialogLoader dialogLoader = new MapDialogLoader(
					getWebClientSession(), dialogInstance, objectName,
					objectName != null ? columnName + " = " + objectId : null,
					optionalParameters, this);

			dialogLoader.setDialogSrcName("MAPSELECTDIALOG");

			/*
			 * check if the Dialog can be assess from the current application,
			 * user has to be associated with the Authorization for this dialog
			 */
			if (!dialogLoader.hasAuthorizationForSigOptionInCurrentApp()) { throw new MXApplicationException(
					"mapcontrol", "noaccesstodialog"); }

			int result = dialogLoader.showDialog();

			// As in showDialog, only result 1 marks the dialog open, and application errors queue
			// onDialogClosed before rethrowing.
			if (result == 1) {
				this.setDialogOpened(true);
			}

			return result;
		} catch (MXApplicationException e) {
			addDialogCloseEvt();
			throw e;
		}
	}

	/**
	 * Get mbos involved in a relationship.
	 */
	private MboRemote getMboByRelationship(String objectName, String objectId,
			String relationship) throws RemoteException, MXException {

		// Finds the record by name and unique id in a discardable set and returns the first record
		// of the relationship. Returns null when the record or any related record is missing, or
		// when name or relationship is null.
		WebClientSession session = getWebClientSession();

		if (objectName != null && relationship != null) {

			String columnName = MXServer.getMXServer().getMaximoDD()
					.getMboSetInfo(objectName).getUniqueIDName();

			MboSetRemote objectSet = MXServer.getMXServer().getMboSet(
					objectName.toUpperCase(), session.getUserInfo());

			SqlFormat formatter = new SqlFormat(columnName + " =:1");
			formatter.setObject(1, objectName, columnName, objectId);

			objectSet.setWhere(formatter.format());
			objectSet.setFlag(MboConstants.DISCARDABLE, true);
			MboRemote mbo = objectSet.getMbo(0);

			if (mbo != null) {
				MboSetRemote relatedObjectSet = mbo.getMboSet(relationship);
				return relatedObjectSet.getMbo(0);
			} else {
				// The set is released only when the record was not found; when found, the related
				// record still hangs off it.
				objectSet.cleanup();
				objectSet.close();
			}
		}

		return null;
	}

	/**
	 * Runs the unassigned-work query for the bounds and query data sent by the client and writes
	 * the result as the raw response.
	 */
	public int refreshQueryUnassignedWork() throws RemoteException, MXException {
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
                .getCurrentEvent().getValueString());

		LatLngBounds bounds = LatLngBounds.parseMapBounds((JSONObject) params
                .get("bounds"));

		JSONObject data = unassignedWork.refreshQueryUnassignedWork(
                getWebClientSession(), getMapControlAccessor(), bounds,
				(JSONObject) params.get("queryData"));

        mapWebUtil.writeResponse(getWebClientSession().getResponse(),
                data.toString(), "text/html", "UTF-8");

		return 1;
	}

	/**
	 * Only a scheduling project main record is handled. For any other record the error is logged,
	 * nothing is written, and 1 is still returned.
	 */
	public int queryUnassignedWorkDispatcher() throws RemoteException,
			MXException {

        JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
                .getCurrentEvent().getValueString());

        MboRemote appMbo = getMainRecordMbo();

        if (appMbo instanceof SKDProject) {
            JSONObject data = unassignedWork.queryUnassignedWorkDispatcher(
                    getWebClientSession(), getMapControlAccessor(), appMbo,
                    (JSONObject) params.get("queryData"));

            mapWebUtil.writeResponse(getWebClientSession()
                    .getResponse(), data.toString(), "text/html",
                    "UTF-8");
        } else {
            if (logger.isErrorEnabled()) {
                logger.error("The QueryUnassignedWorkDispatcherTool tool should only be used in the Graphical Assignment application.");
            }
        }

		return 1;
	}

	/**
	 * Bounds object sent by the nearby-resources tools.
	 */
	private LatLngBounds getMapBoundsFromNearbyResourcesTool(JSONObject params) {
		JSONObject value = (JSONObject) params.get("bounds");
		return LatLngBounds.parseMapBounds(value);
	}

	/**
	 * Filter option text, or null when not sent.
	 */
	private String getFilterOptionFromNearbyResourcesTool(JSONObject params) {
		return getJSONString(params, "filterOption");
	}

	/**
	 * Finds the record a map tip is for and renders the requested template field for it.
	 */
	private String getMapTipDataFromObjectNameAndObjectId(String objectName, Long objectId, JSONArray mapTipOverrides, String templateField) throws RemoteException, MXException {
		String columnName = MXServer.getMXServer().getMaximoDD()
				.getMboSetInfo(objectName).getUniqueIDName();

		MboRemote refMbo = null;
		UserInfo userInfo = getWebClientSession().getUserInfo();

		// On the list tab there is no main record to relate to, so a discardable set is queried by
		// unique id.
		if (isNestedInListTab()) {
			SqlFormat sqlf = new SqlFormat(columnName + "=:1");
			sqlf.setObject(1, objectName, columnName, objectId.toString());

			MboSetRemote sas = MXServer.getMXServer().getMboSet(objectName,
					userInfo);

			sas.setWhere(sqlf.format());
			sas.setFlag(MboConstants.DISCARDABLE, true);
			sas.reset();

			refMbo = sas.getMbo(0);
		} else {
			MboRemote mainRecordMbo = getMainRecordMbo();

			// The main record itself is used as is, so unsaved edits show in its tip.
			if (objectName.equals(mainRecordMbo.getName())
					&& mainRecordMbo.getUniqueIDValue() == objectId.longValue()) {
				refMbo = mainRecordMbo;
			} else {
				SqlFormat sqlf = new SqlFormat(columnName + "=:1");
				sqlf.setObject(1, objectName, columnName, objectId.toString());

				// Other records are read through a named relation on the main record, for example
				// "$ASSET_mte_42", so repeated tips for the same record reuse the same set. A new
				// main record skips the reset, because a reset would re-query and discard the
				// set's in-memory rows.
				MboSetRemote sas = mainRecordMbo.getMboSet("$" + objectName
						+ "_mte_" + objectId, objectName, sqlf.format());

				if (!mainRecordMbo.isNew()) {
					sas.reset();
				}
				refMbo = sas.getMbo(0);
			}
		}

		String data = mapDataUtil.getMapTipData(refMbo, objectName,
				templateField, userInfo, mapTipOverrides);

		return data;
	}

	/**
	 * Writes the full map tip for objectName and objectId as text.
	 */
	public int loadMapTipTemplate() throws RemoteException, MXException {
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());

		String objectName = (String) params.get("objectName");
		Long objectId = (Long) params.get("objectId");
		JSONArray mapTipOverrides = (JSONArray) params.get("mapTipOverrides");
		String maptipData = getMapTipDataFromObjectNameAndObjectId(objectName, objectId, mapTipOverrides, "MAPTIPTEMPLATE");

		mapWebUtil.writeResponse(getWebClientSession().getResponse(), maptipData,
                "text/html", "UTF-8");

		return 1;
	}
	
	/**
	 * Writes the attribute names and types of a linear template as
	 * {"result":"success","attributes":[{"attributeName":..,"attributeType":..}]}. On failure
	 * result is "fail" with the error details.
	 */
	public int loadAttributesFromLinearAttributeTemplate() {
		JSONObject response = new JSONObject();
		JSONArray jsonAttributes = new JSONArray();
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());
		String template = (String) params.get("template");
		String objectName = (String) params.get("objectName");


		try {
			AppInstance mxapp = getWebClientSession().getCurrentApp();
			MboRemote appMbo = mxapp.getDataBean().getMbo();

			UserInfo userInfo = getWebClientSession().getUserInfo();

			Map<String, Integer> attributes = mapDataUtil.loadAttributesFromTemplate(template,objectName, appMbo, userInfo);
			
			for (String attribute: attributes.keySet()) {
				JSONObject jsonAttribute = new JSONObject();
				jsonAttribute.put("attributeName", attribute);
				jsonAttribute.put("attributeType", attributes.get(attribute));
				jsonAttributes.add(jsonAttribute);
			}

			response.put("result", "success");
			response.put("attributes", jsonAttributes);
		} catch (RemoteException e) {
			logger.error(e.getMessage(), e);
			response.put("result", "fail");
			response.put("errorMessage", e.getMessage());
		} catch (MXException e) {
			response.put("result", "fail");
			response.put("errorGroup", e.getErrorGroup());
			response.put("errorKey", e.getErrorKey());
			response.put("errorMessage", e.getMessage());
			logger.error(e.getMessage(), e);
		}

		mapWebUtil.writeResponse(getWebClientSession().getResponse(), response.toString(),
                "text/html", "UTF-8");

		return 1;
	}

	/**
	 * Writes the linear graphic ids matching the client's where clause. RemoteException and
	 * ScriptException are only logged, so the response then has no result key.
	 */
	public int getLinearGraphicsbyWhereClause() {

		JSONObject response = new JSONObject();
		UserInfo userInfo = getWebClientSession().getUserInfo();
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());
		String whereClause = (String) params.get("whereClause");
		String objectName = (String) params.get("objectName");

		WebClientSession wcs = getWebClientSession();
		AppInstance mxapp = wcs.getCurrentApp();

		try {
			MboRemote appMbo = mxapp.getDataBean().getMbo();
			List<Long> graphics = mapDataUtil.getLinearGraphicsbyWhereClause(whereClause, objectName, appMbo, userInfo);

			JSONArray jsonGraphics = new JSONArray();
			jsonGraphics.addAll(graphics);

			response.put("result", "success");
			response.put("graphics", jsonGraphics);
		} catch (RemoteException | ScriptException e) {
			logger.error(e.getMessage(), e);
		} catch (MXException e) {
			response.put("result", "fail");
			response.put("errorGroup", e.getErrorGroup());
			response.put("errorKey", e.getErrorKey());
			response.put("errorMessage", e.getMessage());
			logger.error(e.getMessage(), e);
		}

		mapWebUtil.writeResponse(getWebClientSession().getResponse(), response.toString(),
                "text/html", "UTF-8");

		return 1;

	}
	
	/**
	 * The attributes JSON is turned into an uppercase-key map and used twice: once for the info
	 * window template and once for the id label. Both use the map manager's map name.
	 */
	public int loadLinearLayerObjectAttributes() {
		JSONObject response = new JSONObject();
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());
		String objectName = (String) params.get("objectName");
		String relationship = (String) params.get("relationship");
		Map<String, String> attributes = new HashMap<String, String>();
		String attributesStr = params.get("attributes").toString();
		
		attributes = tokenizerAttributes(attributesStr);
	
		UserInfo userInfo = getWebClientSession().getUserInfo();
		
		try {
			MboRemote mapManager = getMapManager(userInfo);
			MboRemote thisMbo = getWebClientSession().getCurrentApp().getDataBean().getMbo();
			
			String mapName = mapManager.getString("MAPNAME");
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Calling mapDataUtil.getLinearLayerGraphicInfo using the following parameters: objectName %s relationship %s mapName %s attributes %s", 
						objectName, relationship, mapName, attributes.toString()));
			}
			
			String infoWindowAttributes = mapDataUtil.getLinearLayerGraphicInfo(thisMbo, objectName, relationship, "INFOATTRIBUTESTEMPLATE", mapName, userInfo, attributes);
			String linearLayerIDLabel = mapDataUtil.getLinearLayerGraphicInfo(thisMbo, objectName, relationship, "IDLABEL", mapName, userInfo, attributes);
			response.put("result", "success");
			response.put("infoWindowAttributes", infoWindowAttributes);
			response.put("linearLayerIDLabel", linearLayerIDLabel);

		} catch (RemoteException | MXException e) {
			response.put("result", "fail");
			response.put("errorGroup", "maplinearlayer");
			response.put("errorKey", "errorLinearAttributes");
			response.put("errorMessage", e.getMessage());
			logger.error(e.getMessage(), e);
		} 
		
		mapWebUtil.writeResponse(getWebClientSession().getResponse(), response.toString(),
                "text/html", "UTF-8");

		return 1;

	}
	
	/**
	 * Deletes the linear segment described by the client and writes the result text. The list view
	 * is refreshed whether or not the delete succeeded.
	 */
	public int deleteLinearLayerSegmentObjects() {
		
		JSONObject response = new JSONObject();
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());

			try {
				AppInstance mxapp = getWebClientSession().getCurrentApp();
				UserInfo userInfo = getWebClientSession().getUserInfo();
				
				String attributesStr = params.get("attributes").toString();
				Map<String, String> attributes = new HashMap<String, String>();
				attributes = tokenizerAttributes(attributesStr);
				
				String objectName = (String) params.get("objectName");
				String relationshipName = (String)params.get("relationship");
				
				MboRemote appMbo = mxapp.getDataBean().getMbo();
				
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Calling mapDataUtil.deleteLinearLayerSegmentObjects using the following parameters: objectName %s attributes %s", 
							objectName, attributes.toString()));
				}
				
				String result = mapDataUtil.deleteLinearSegment(appMbo, objectName, relationshipName, attributes, userInfo);
				
				response.put("result", result);
				
			} catch (RemoteException | MXException e) {
				response.put("result", "fail");
				response.put("errorGroup", "maplinearlayer");
				response.put("errorKey", "errorLinearAttributes");
				response.put("errorMessage", e.getMessage());
				logger.error(e.getMessage(), e);
			}
			
			refreshListView();
			
			mapWebUtil.writeResponse(getWebClientSession().getResponse(), response.toString(),
	                "text/html", "UTF-8");

			return 1;
	}
	
	/**
	 * Method to refresh the list view on a multiple objects application after 
	 * delete or create a multiple object on map.  
	 * 
	 */
	
	private void refreshListView() {
		
		// Requires the list tab table results_showlist. Its first column's attribute is the filter
		// key.
		Table listTabTableInstance = (Table) getWebClientSession().getControlInstance("results_showlist");
		String listTabColumnId = listTabTableInstance.getColumnId(0);
		String listTabAttributeName = getWebClientSession().getControlInstance(listTabColumnId).getProperty("dataattribute");
		
		try {
			MboSetRemote applicationMboSet = listTabTableInstance.getDataBean().getMboSet();
			AppInstance mxapp = getWebClientSession().getCurrentApp();
			MboRemote currentAppMbo = mxapp.getDataBean().getMbo();
			
			MboRemote applicationMbo = null;
			String listTabAttributeValue = "";
			
			// Builds an exact-match list of the rows currently shown. For example values A1 and B2
			// give " =A1,  =B2" once the trailing ", " is cut, which keeps the same rows after the
			// re-query.
			for (int i = 0; (applicationMbo = applicationMboSet.getMbo(i)) != null; i++) {
				listTabAttributeValue += " =" + applicationMbo.getString(listTabAttributeName) + ", " ;
			}
			
			if (listTabAttributeValue.length() > 0) {
				listTabAttributeValue = listTabAttributeValue.substring(0,listTabAttributeValue.length() - 2);
				
				listTabTableInstance.getDataBean().resetQbe();
				listTabTableInstance.getDataBean().reset();
				listTabTableInstance.getDataBean().setQbe(listTabAttributeName, listTabAttributeValue);
				listTabTableInstance.getDataBean().setQbeExactMatch(true);
				listTabTableInstance.getDataBean().reset();
				
				MboSetRemote appMboSet = listTabTableInstance.getDataBean().getMboSet();
				
				// The row of the current application record is made current again by unique id.
				// Exact match is then switched off so later user queries behave normally.
				for (int i = 0; (applicationMbo = appMboSet.getMbo(i)) != null; i++) {
					if (applicationMbo.getUniqueIDValue() == currentAppMbo.getUniqueIDValue()) {
						listTabTableInstance.getDataBean().setCurrentRow(i);
						break;
					}
				}
				
				listTabTableInstance.getDataBean().setQbeExactMatch(false);
				
			}
		} catch (RemoteException | MXException e) {
			logger.error(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to get the parent json object - attributes, and 
	 * transform in java class Map<String,String> to get value 
	 * of each attribute separately. 
	 * 
	 */
	
	public static Map<String, String> tokenizerAttributes(String attributes) {
		// Parses a flat JSON object text into uppercase keys and string values. For example
		// {"a":"1","b":"x"} gives A=1 and B=x, and "{}" gives an empty map.
		Map<String, String> mapAttributes = new HashMap<String, String>();
		// The first and last characters (the braces) are dropped. Commas inside values also split
		// tokens.
		StringTokenizer st = new StringTokenizer(attributes.substring(1, attributes.length()-1), ",");
		
		while (st.hasMoreElements()) {
			String token = st.nextToken();
			token = token.replace("\"", "");
			
			// Only the text up to the second colon is kept as the value. For example "t":"10:30"
			// gives T=10, and a token without a colon gets "".
			String[] tokenSplit = token.split(":");
			
			String attributeName = tokenSplit[0].toUpperCase();
			String attributeValue = (tokenSplit.length > 1) ? tokenSplit[1] : "";
			
			mapAttributes.put(attributeName, attributeValue);
		}
		
		return mapAttributes;
	}
	
	

	/**
	 * Writes the summary map tip for objectName and objectId as text.
	 */
	public int loadMapTipSummaryTemplate() throws RemoteException, MXException {
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());

		String objectName = (String) params.get("objectName");
		Long objectId = (Long) params.get("objectId");
		JSONArray mapTipOverrides = (JSONArray) params.get("mapTipOverrides");
		String maptipData = getMapTipDataFromObjectNameAndObjectId(objectName, objectId, mapTipOverrides, "MAPTIPSUMMARYTEMPLATE");

		mapWebUtil.writeResponse(getWebClientSession().getResponse(), maptipData,
                "text/html", "UTF-8");

		return 1;
	}

	/**
	 * Sends the current location data of the main record, or of the data
	 * source records, back to the client.
	 */
	public int refreshMarkersPositions() throws RemoteException, MXException {
		// The response wraps the action in a holder, as
		// {"action":{"action":"updatedRecordSetLocation","data":{...}}}.
		JSONObject data = new JSONObject();
		/**
		 * only read a fresh copy of the main record when it has no pending
		 * changes
		 */

		if (isDSMainRecord()) {
			// On the list tab no current record is sent. With pending changes the in-memory record
			// is sent; otherwise it is read again from the database.
			if (!isNestedInListTab()) {
				if (getMainRecordMbo().toBeSaved()) {
					data.put("currentMbo", getCurrentRecordData());
				} else {
					data.put("currentMbo", getFreshCurrentRecordData());
				}
			}
		} else {
			putDSRecordsIntoConf(data);
		}

		JSONObject action = new JSONObject();
		action.put("action", "updatedRecordSetLocation");
		action.put("data", data);

		JSONObject holder=new JSONObject();
		holder.put("action", action);
		
		mapWebUtil.writeResponse(getWebClientSession().getResponse(),
                holder.toString(), "application/json", "utf-8");

		return 1;
	}

	/**
	 * Map JSON of a freshly queried copy of the main record.
	 */
	protected JSONObject getFreshCurrentRecordData() throws RemoteException,
			MXException {
		JSONObject updateCurrent = new JSONObject();
		MboRemote freshMbo = getFreshMbo(getMainRecordMbo());
		updateCurrent = mapDataUtil.getMboAsJSONObject(freshMbo);

		return updateCurrent;
	}

	/**
	 * Executes a new query to get the most updated version of a Mbo.
	 */
	protected MboRemote getFreshMbo(MboRemote mbo) throws RemoteException,
			MXException {
		// Queries a new discardable set by unique id, so cached values in the current set are
		// bypassed. Returns null when the row no longer exists.
		String objectName = mbo.getName();

		String fieldName = mbo.getUniqueIDName();
		SqlFormat formatter = new SqlFormat(fieldName + " = :1");

		MboSetRemote set = MXServer.getMXServer().getMboSet(objectName,
				getWebClientSession().getUserInfo());

		formatter.setLong(1, mbo.getUniqueIDValue());
		set.setWhere(formatter.format());
		set.setFlag(MboConstants.DISCARDABLE, true);

		return set.getMbo(0);
	}

	/**
	 * Asked once per instance; later calls return the cached answer even if the page changes tab.
	 */
	protected boolean isNestedInListTab() {
		if (onListTab != null) {
			return onListTab;
		}
		onListTab = getWebClientSession().getCurrentApp().onListTab();
		return onListTab;
	}

	protected boolean isDialogOpened() {
		return this.dialogOpened;
	}

	protected void setDialogOpened(boolean openedDialog) {
		this.dialogOpened = openedDialog;
	}

	/**
	 * Does nothing unless a dialog was marked open. It normally clears queued actions, but keeps
	 * them when a layer callback flagged the queue while the dialog was open, and then always
	 * queues onDialogClosed.
	 */
	protected void resetDialogOpenState() {
		if (dialogOpened) {
			setDialogOpened(false);
			if (skipClearEventQueue == false) {
				clearNextEventData();
			}
			skipClearEventQueue = false;
			addDialogCloseEvt();
		}
	}

	private boolean hasQueryLimitErrorHappened() {
		return queryLimitErrorHappened;
	}

	private void setQueryLimitErrorHappened() {
		this.queryLimitErrorHappened = true;
	}

	/**
	 * Queued under the key onDialogClosed, so only one close action is pending at a time.
	 */
	private void addDialogCloseEvt() {
		JSONObject action = new JSONObject();
		action.put("action", "onDialogClosed");
		action.put("data", new JSONObject());
		addEventToMap("onDialogClosed", action);
	}

	/**
	 * On the list tab it never reports a change and forgets the last record. The first call
	 * reports a change. A null record always reports one, and after that only a different unique
	 * id does. For example ids 5, 5, 7 give true, false, true.
	 */
	protected boolean isMainRecordChanged() throws RemoteException,
			MXException {
		if (isNestedInListTab()) {
			currentMainRecord = null;
			return false;
		}

		if (currentMainRecord == null) {
			currentMainRecord = getMainRecordMbo();
			return true;
		}

		MboRemote newCurrentMainRecord = getMainRecordMbo();
		boolean equal = false;

		if (newCurrentMainRecord == null) {
			currentMainRecord = newCurrentMainRecord;
			return true;
		}

		equal = currentMainRecord.getUniqueIDValue() == newCurrentMainRecord
				.getUniqueIDValue();
		currentMainRecord = newCurrentMainRecord;

		return equal ? false : true;
	}

	/**
	 * The action is stored under the addRecordsToLayer key whatever actionName is, so it replaces
	 * a pending layer add. The queue is first emptied and flagged so the dialog close keeps this
	 * action.
	 */
	public void createMapCallback(String actionName, JSONObject data)
			throws RemoteException, MXException {
		/**
		 * the plugin when on this state will see that both properties events
		 * names are called the same thus they will only keep one call as they
		 * will be overwritten
		 */
		JSONObject action = new JSONObject();
		action.put("action", actionName);
		action.put("data", data);

		/*
		 * since we will not use the same technique used to call getState() we
		 * need to empty here the eventQueue
		 */
		flagToNotClearEventQueue();

		nextEventData.put("addRecordsToLayer", action);
	}

	/**
	 * Only records with some geographic information are sent. cleanBeforeAdd appears only when
	 * true. Earlier queued actions are dropped so this action is the one delivered.
	 */
	public void addRecordsToLayer(String layerName, MboSetRemote mboSet,
			boolean cleanOld) throws RemoteException, MXException {
		MboSetIterator iterator = new MboSetIterator(mboSet);
		JSONArray records = new JSONArray();
		JSONObject data = new JSONObject();
		JSONObject action = new JSONObject();

		while (iterator.hasNext()) {
			MboRemote currentMbo = iterator.next();

			// get the mbo location object in JSON format
			JSONObject recordData = mapDataUtil.getMboAsJSONObject(currentMbo);

			// check if the record has any GIS attribute
			if (mapDataUtil.hasIfAnyGISInfo(recordData)) {
				records.add(recordData);
			}
		}

		data.put("records", records);

		if (cleanOld) {
			action.put("cleanBeforeAdd", cleanOld);
		}

		action.put("data", data);
		action.put("layerName", layerName);
		action.put("action", "addRecordsToLayer");

		/*
		 * since we will not use the same technique used to call getState() we
		 * need to empty here the eventQueue
		 */
		flagToNotClearEventQueue();

		nextEventData.put("addRecordsToLayer", action);
	}

	/**
	 * Clears the queue now and sets the flag that makes the next resetDialogOpenState keep what is
	 * queued afterwards.
	 */
	private void flagToNotClearEventQueue() {
		clearNextEventData();
		skipClearEventQueue = true;
	}

	/**
	 * Queues an action under a name; a later action with the same name replaces it.
	 */
	public void addEventToMap(String eventName, JSONObject action) {
		nextEventData.put(eventName, action);
	}

	protected MapControlAccessor getMapControlAccessor() {
		return accessor;
	}

	/**
	 * The bounds are kept on the shared accessor, which is what dialogs and unassigned-work
	 * queries read.
	 */
	protected void updateMapControlAccessorBounds(LatLngBounds mapBounds) {
		accessor.setMapBounds(mapBounds);
	}

	/**
	 * Unlike addRecordsToLayer, every record is sent, so records without location can still be
	 * removed on the client.
	 */
	public void removeRecordsFromLayer(String layerName, MboSetRemote mboSet)
			throws RemoteException, MXException {
		MboSetIterator iterator = new MboSetIterator(mboSet);
		JSONArray records = new JSONArray();
		JSONObject data = new JSONObject();
		JSONObject action = new JSONObject();

		while (iterator.hasNext()) {
			MboRemote currentMbo = iterator.next();

			// get the mbo location object in JSON format
			JSONObject recordData = mapDataUtil.getMboAsJSONObject(currentMbo);
			records.add(recordData);
		}

		data.put("records", records);
		action.put("data", data);
		action.put("layerName", layerName);

		action.put("action", "removeRecordsFromLayer");

		/*
		 * since we will not use the same technique used to call getState() we
		 * need to empty here the eventQueue
		 */
		flagToNotClearEventQueue();

		nextEventData.put("removeRecordsFromLayer", action);
	}

	/**
	 * Writes the weather alert impacts within the client's bounds. Above the query limit it writes
	 * status TOOMANYRECORDS and a maxlimitfornearby error instead, for example 501 rows against
	 * the default 500.
	 */
	public int getWeatherAlertsByQueryParams() throws RemoteException, MXException {

		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());

		LatLngBounds bounds = getMapBoundsFromNearbyResourcesTool(params);

		UserInfo userInfo = getWebClientSession().getUserInfo();

		MboSetRemote weatherAlertImpactSet =  getWeatherAlertImpactSet(bounds, userInfo);
		int count = weatherAlertImpactSet.count();
		int queryLimit = getMaxQueryLimit();

		JSONObject weatherAlertsCollection = new JSONObject();

		//Has too many records
		if(count > queryLimit)  {

			weatherAlertsCollection.put("status", "TOOMANYRECORDS");
			JSONObject error = new JSONObject();
			error.put("group", "map");
			error.put("key", "maxlimitfornearby");
			error.put("params", queryLimit);
			weatherAlertsCollection.put("error", error);

		} else {

			weatherAlertsCollection.put("weatherAlerts", getRecordsJSONArray(weatherAlertImpactSet));
		}

		mapWebUtil.writeResponse(getWebClientSession().getResponse(), weatherAlertsCollection.toString(),
                "text/html", "UTF-8");
		return 1;
	}

	/**
	 * Writes labor and crews near the map bounds. The filter option can restrict to the user's
	 * primary shift, to the project's shift, or to the project's assigned resources.
	 */
	public int getCrewLaborByQueryParams() throws RemoteException, MXException {
		JSONObject params = mapWebUtil.getParamsAsJsonObject(getWebClientSession()
				.getCurrentEvent().getValueString());

		LatLngBounds bounds = getMapBoundsFromNearbyResourcesTool(params);
		String queryOption = getFilterOptionFromNearbyResourcesTool(params);
		UserInfo userInfo = getWebClientSession().getUserInfo();

		String shift = null;
		List<MboSetRemote> workListResourceList = null;

		if (queryOption.equalsIgnoreCase("onSameShiftAsUser")) {
			shift = getCurrentUserShift(userInfo);
		} else if (queryOption.equalsIgnoreCase("onSameShiftAsList")) {
			shift = getWorkListShift();
		} else if (queryOption.equalsIgnoreCase("onList")) {
			workListResourceList = getWorkListResourcesList();
		}

		MboSetRemote lbsLaborSet = getLaborSet(bounds, shift, workListResourceList, userInfo);
		MboSetRemote lbsCrewSet = getCrewSet(bounds, shift, workListResourceList, userInfo);

		int labcount = lbsLaborSet.count();
		int queryLimit = getMaxQueryLimit();

		JSONObject laborsCrewsCollection = new JSONObject();

		//Has too many records
		if(labcount > queryLimit || ((labcount + lbsCrewSet.count()) > queryLimit))  {

			laborsCrewsCollection.put("status", "TOOMANYRECORDS");
			JSONObject error = new JSONObject();
			error.put("group", "map");
			error.put("key", "maxlimitfornearby");
			error.put("params", queryLimit);
			laborsCrewsCollection.put("error", error);

		} else {

			laborsCrewsCollection.put("labors", getRecordsJSONArray(lbsLaborSet));
			laborsCrewsCollection.put("crews", getRecordsJSONArray(lbsCrewSet));

		}

		mapWebUtil.writeResponse(getWebClientSession().getResponse(), laborsCrewsCollection.toString(),
                "text/html", "UTF-8");
		return 1;
	}

	/**
	 * Crew rows inside the bounds with a recent last update. The first shift bind is :6 because :1
	 * to :5 are used above.
	 */
	private MboSetRemote getCrewSet(LatLngBounds bounds, String shift, List<MboSetRemote> workListResList, UserInfo userInfo) throws MXException, RemoteException {
		int SHIFT_COL_START = 6;
		MboSetRemote lbsCrewSet = MXServer.getMXServer().getMboSet(
				"LBSCREWVIEW", userInfo);

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("(latitude is not null and latitude >= :1 and latitude <= :2) and (longitude is not null and longitude >= :3 and longitude <= :4)");
		stringBuilder.append(" and lastupdate >= :5");

		String[] shifts = null;
		int i = 0;

		// Shift text is comma-separated. For example "DAY,NIGHT" adds "shiftnum in (:6,:7)" and
		// leaves i at 2 for the crew binds.
		if (shift != null) {
			shifts = shift.split(",");

			if (shifts != null) {
				stringBuilder.append(" and shiftnum in (");

				for (i = 0; i < shifts.length; i++) {
					stringBuilder.append(":" + (SHIFT_COL_START + i));
					if (i < shifts.length - 1) {
						stringBuilder.append(",");
					}
				}
				stringBuilder.append(")");
			}
		}

		int j = 0;
		ArrayList<String> crewsFound = new ArrayList<String>();

		// A non-null resource list always restricts crews. The bind numbers continue after the
		// shifts, so with two shifts the crews use :8, :9 and so on. When no AMCREW rows are
		// found, "amcrew is null" is added instead.
		if (workListResList != null) {
			StringBuilder crewQueryString = new StringBuilder();
			if (!workListResList.isEmpty()) {
				crewQueryString.append(" and amcrew in (");

				for (MboSetRemote mboSetRemote : workListResList) {
					if (mboSetRemote.isBasedOn("AMCREW")) {
						MboSetIterator iterator1 = new MboSetIterator(mboSetRemote);
						while(iterator1.hasNext()) {
							crewQueryString.append(":" + (SHIFT_COL_START + j + i));
							crewQueryString.append(",");

							MboRemote resourceMbo = iterator1.next();
							crewsFound.add(resourceMbo.getString("amcrew"));

							j++;
						}
					}
				}

				// Removes the comma left after the last placeholder.
				int lastCommaIndex = crewQueryString.lastIndexOf(",");
				if (lastCommaIndex >= 0) {
					crewQueryString.deleteCharAt(lastCommaIndex);
				}
				crewQueryString.append(")");
			}

			if (!crewsFound.isEmpty()) {
				stringBuilder.append(crewQueryString.toString());
			} else {
				stringBuilder.append(" and amcrew is null");
			}
		}

		String stmt2 = stringBuilder.toString();

		SqlFormat formatter = new SqlFormat(stmt2);
		formatter.setDouble(1, bounds.getSouthWestLat());
		formatter.setDouble(2, bounds.getNorthEastLat());
		formatter.setDouble(3, bounds.getSouthWestLng());
		formatter.setDouble(4, bounds.getNorthEastLng());
		formatter.setTimestamp(5, mapDataUtil.getMinimumLastUpdateTimestamp());

		if (shifts != null) {
			for (i = 0; i < shifts.length; i++) {
				formatter.setObject(SHIFT_COL_START + i, "LBSCREWVIEW", "SHIFTNUM",
						shifts[i]);
			}
		}

		// The values are bound in the same order the placeholders were written, using the i left
		// by the shift loop.
		j = 0;
		for (String s : crewsFound) {
			formatter.setObject(SHIFT_COL_START + j + i, "LBSCREWVIEW", "AMCREW", s);
			j++;
		}

		lbsCrewSet.setWhere(formatter.format());
		lbsCrewSet.setFlag(MboConstants.DISCARDABLE, true);
		lbsCrewSet.reset();

		return lbsCrewSet;
	}

	/**
	 * The zone and organisation are joined as "zone:orgid" to match the alert's objectid, for
	 * example zone Z1 in ORG1 gives "Z1:ORG1". SQL Server joins text with "+", the other platforms
	 * with "||".
	 */
	private MboSetRemote getWeatherAlertImpactSet(LatLngBounds bounds,
			UserInfo userInfo) throws MXException, RemoteException {

		MboSetRemote weatherAlertImpactSet = MXServer.getMXServer().getMboSet(
				"WEATHERALERTIMPACT", userInfo);

		int dbType = MXServer.getMXServer().getDBPlatform();
		String STRING_CONCATENATION_CHAR = "||";
		if (dbType == DBManager.DBSQLSERVER) {
			STRING_CONCATENATION_CHAR = "+";
		}

		StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("objectid in (select zone ");
		stringBuilder.append(STRING_CONCATENATION_CHAR);
			stringBuilder.append(" ':' ");
		stringBuilder.append(STRING_CONCATENATION_CHAR);
			stringBuilder.append(" orgid from weatherzone where ");
			stringBuilder.append("(latitudey is not null and latitudey >= :1 and latitudey <= :2) and ");
			stringBuilder.append("(longitudex is not null and longitudex >= :3 and longitudex <= :4)) ");

		String stmt = stringBuilder.toString();

		SqlFormat formatter = new SqlFormat(stmt);
		formatter.setDouble(1, bounds.getSouthWestLat());
		formatter.setDouble(2, bounds.getNorthEastLat());
		formatter.setDouble(3, bounds.getSouthWestLng());
		formatter.setDouble(4, bounds.getNorthEastLng());

		weatherAlertImpactSet.setWhere(formatter.format());
		weatherAlertImpactSet.setFlag(MboConstants.DISCARDABLE, true);
		weatherAlertImpactSet.reset();

		return weatherAlertImpactSet;
	}

	/**
	 * Labor rows inside the bounds with a recent update, limited to current crew membership or no
	 * crew. Labor whose crew row is in lbscrewview is left out. The first shift bind is :7 because
	 * :1 to :6 are used above.
	 */
	private MboSetRemote getLaborSet(LatLngBounds bounds, String shift, List<MboSetRemote> workListResList, UserInfo userInfo) throws MXException, RemoteException {
		int SHIFT_COL_START = 7;
		Date date = MXServer.getMXServer().getDate();
		MboSetRemote lbsLaborSet = MXServer.getMXServer().getMboSet(
				"LBSLABORVIEW", userInfo);

		StringBuilder stringBuilder = new StringBuilder();
		// :1 appears twice, so the current server date limits both the end date and the effective
		// date.
		stringBuilder.append("(((enddate is null or enddate >= :1) and effectivedate <= :1) or amcrew is null) and ");
		stringBuilder.append("(latitude is not null and latitude >= :2 and latitude <= :3) and ");
		stringBuilder.append("(longitude is not null and longitude >= :4 and longitude <= :5) and not exists");
		stringBuilder.append("(select 1 from lbscrewview where lbslaborview.orgid = lbscrewview.orgid and lbslaborview.amcrew =lbscrewview.amcrew)");
		stringBuilder.append(" and lastupdate >= :6");

		String[] shifts = null;
		int i = 0;

		if (shift != null) {
			shifts = shift.split(",");

			if (shifts != null) {
				stringBuilder.append(" and shiftnum in (");

				for (i = 0; i < shifts.length; i++) {
					stringBuilder.append(":" + (SHIFT_COL_START + i));
					if (i < shifts.length - 1) {
						stringBuilder.append(",");
					}
				}
				stringBuilder.append(") ");
			}
		}

		int j = 0;
		ArrayList<String> laborsFound = new ArrayList<String>();

		// As for crews, a non-null resource list restricts results. Labor codes from LABOR-based
		// sets bind after the shifts, and "laborcode is null" is used when none are found.
		if (workListResList != null) {

			StringBuilder laborQueryString = new StringBuilder();
			if (!workListResList.isEmpty()) {
				laborQueryString.append(" and laborcode in (");

				for (MboSetRemote mboSetRemote : workListResList) {
					if (mboSetRemote.isBasedOn("LABOR")) {
						MboSetIterator iterator1 = new MboSetIterator(mboSetRemote);
						while(iterator1.hasNext()) {
							laborQueryString.append(":" + (SHIFT_COL_START + j + i));
							laborQueryString.append(",");

							MboRemote resourceMbo = iterator1.next();
							laborsFound.add(resourceMbo.getString("laborcode"));

							j++;
						}
					}
				}

				int lastCommaIndex = laborQueryString.lastIndexOf(",");
				if (lastCommaIndex >= 0) {
					laborQueryString.deleteCharAt(lastCommaIndex);
				}
				laborQueryString.append(")");
			}

			if (!laborsFound.isEmpty()) {
				stringBuilder.append(laborQueryString.toString());
			} else {
				stringBuilder.append(" and laborcode is null");
			}
		}


		String stmt = stringBuilder.toString();

		SqlFormat formatter = new SqlFormat(stmt);
		formatter.setTimestamp(1, date);
		formatter.setDouble(2, bounds.getSouthWestLat());
		formatter.setDouble(3, bounds.getNorthEastLat());
		formatter.setDouble(4, bounds.getSouthWestLng());
		formatter.setDouble(5, bounds.getNorthEastLng());
		formatter.setTimestamp(6, mapDataUtil.getMinimumLastUpdateTimestamp());

		if (shifts != null) {
			for (i = 0; i < shifts.length; i++) {
				formatter.setObject(SHIFT_COL_START + i, "LBSLABORVIEW", "SHIFTNUM",
						shifts[i]);
			}
		}

		j = 0;
		for (String s : laborsFound) {
			formatter.setObject(SHIFT_COL_START + j + i, "LBSLABORVIEW", "LABORCODE", s);
			j++;
		}

		lbsLaborSet.setWhere(formatter.format());
		lbsLaborSet.setFlag(MboConstants.DISCARDABLE, true);
		lbsLaborSet.reset();

		return lbsLaborSet;
	}

	/**
	 * Returns null for a null set instead of an empty array.
	 */
	private JSONArray getRecordsJSONArray(MboSetRemote mboSet)
			throws RemoteException, MXException {

		if (mboSet != null) {
			return mapDataUtil.getMboSetAsJSONArray(mboSet);
		}
		return null;
	}

	/**
	 * Reads mxe.map.queryLimit. A missing or non-numeric value gives 500.
	 */
	private int getMaxQueryLimit() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.map.queryLimit");

		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use mxe.map.queryLimit maxvar, using default value of 500",
								e);
			}
		}

		return 500;
	}

	/**
	 * Missing or non-numeric values give 1.
	 */
	private int getSpatialToolsPersistenceSaveMapExtent() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.pluss.toolspersistence.saveMapExtent");

		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use mxe.pluss.toolspersistence.saveMapExtent maxvar, using default value of 1",
								e);
			}
		}

		return 1;
	}

	/**
	 * Missing or non-numeric values give 5000.
	 */
	private int getSpatialTooltipTimeDelay() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.pluss.tooltip.delaytime");

		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use mxe.pluss.tooltip.delaytime maxvar, using default value of 5000 ms",
								e);
			}
		}

		return 5000;
	}

	/**
	 * Missing or non-numeric values give 8000.
	 */
	private int getQueryTimeoutValueQueryByAttributesTool() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.pluss.queryByAttributes.queryTimeout");

		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
						"Failed to use mxe.pluss.queryByAttributes.queryTimeout maxvar, using default value of 8000",
						e);
			}
		}

		return 8000;
	}

	/**
	 * Missing or non-numeric values give 12.
	 */
	private int getResultsClusterToleranceValue() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.pluss.results.clusterTolerance");
		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
						"Failed to use mxe.pluss.results.clusterTolerance maxvar, using default value of 12",
						e);
			}
		}

		return 12;
	}

	/**
	 * Read from a scheduler dispatch property. Missing or non-numeric values give 1.
	 */
	private int getSpatialTravelModeValue() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("skd.ga.dispatch.travelMode");
		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use skd.ga.dispatch.travelMode maxvar, using default value of 1",
								e);
			}
		}

		return 1;
	}
	
	/**
	 * Missing or non-numeric values give 200.
	 */
	private int getSpatialMinWidthIdentifyDialog() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.pluss.infowindow.minWidth");

		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use mxe.pluss.infowindow.minWidth maxvar, using default value of 200",
								e);
			}
		}

		return 200;
	}

	/**
	 * The map manager application never persists tools, so it returns 0 there. Elsewhere a missing
	 * or non-numeric value gives 1.
	 */
	private int getSpatialToolsPersistenceEnable() throws RemoteException, MXException {

		if (isInMapManager()) {
			return 0;
		}

		String prop = MXServer.getMXServer().getProperty("mxe.pluss.toolspersistence.enable");

		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
						"Failed to use mxe.pluss.toolspersistence.enable maxvar, using default value of 1",
						e);
			}
		}

		return 1;
	}

	/**
	 * Missing or non-numeric values give 0.
	 */
	private int getMyLocationToolSetCenterInterval() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.map.myLocationToolSetCenterInterval");
		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use mxe.map.myLocationToolSetCenterInterval maxvar, using default value of 0",
								e);
			}
		}

		return 0;
	}

	/**
	 * Missing or non-numeric values give 0.
	 */
	private int getGoogleMapsRouteRequestInterval() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.map.googleMapsRouteRequestInterval");

		if (prop != null) {

			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use mxe.map.googleMapsRouteRequestInterval maxvar, using default value of 0",
								e);
			}

		}

		return 0;
	}

	/**
	 * A missing property is logged at error level and "3.8" is used.
	 */
	private String getGoogleMapsAPIVersion() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.map.googleMapsAPIVersion");

		if (prop != null) {
			return prop;
		}

		logger.error("Failed to use mxe.map.googleMapsAPIVersion maxvar, using default value of 3.8");

		return "3.8";
	}

	/**
	 * Unlike the other getters, a non-numeric value is not caught, so the NumberFormatException
	 * stops getMapConfiguration. A missing property gives 0.
	 */
	private int getAutoZoomToFeatureProperty() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.map.zoomToFeatureOnLoad");

		if (prop != null) {
			return Integer.parseInt(prop);
		} else {
			logger.info("Not using mxe.map.zoomToFeatureOnLoad to automatically zoom in.");
		}

		return 0;
	}

	/**
	 * Cuts the URL after "rest/services/". For example "x/rest/services/Network/Route" becomes
	 * "x/rest/services/", and a URL without that part is kept whole.
	 */
	private String getSpatialRouteServiceURL(MapManagerRemote mapManager) throws RemoteException, MXException {
		String routeServiceURL = mapManager.getString("SPATIALROUTE");
		String urlSuffix = "rest/services/";
		int position = routeServiceURL.indexOf(urlSuffix);
		if (position >= 0)
			routeServiceURL = routeServiceURL.substring(0, position + urlSuffix.length());

		return routeServiceURL;
	}

	/**
	 * A missing property gives an empty string.
	 */
	private String getSpatialRevGeocodeAddressFormat() throws RemoteException {

		String prop = MXServer.getMXServer().getProperty("mxe.map.spatialRevGeocodeAddressFormat");

		if (prop != null) {
			return prop;
		} else {
			logger.info("Not using mxe.map.spatialRevGeocodeAddressFormat to define address format");
		}

		return "";
	}

	/**
	 * Missing or non-numeric values give 0.
	 */
	public int getShowMarkersOnRouteError() throws RemoteException {
		String prop = MXServer.getMXServer().getProperty("mxe.map.showMarkersOnRouteError");

		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (Exception e) {
				logger.error(
								"Failed to use mxe.map.showMarkersOnRouteError maxvar, using default value of 0 (don't show markers on route error).",
								e);
			}
		}

		return 0;
	}

	/**
	 * Load languages for the symbology configuration
	 */
	private JSONObject loadSymbologyConfig(String langCode) throws MXException,
			RemoteException {
		// Parses the map manager's symbology JSON and fills in labels. Any failure is logged and
		// the result so far is returned, which is null if parsing itself failed. langCode only
		// decides whether right-to-left symbols are used.
		JSONObject symbologyConf = null;
		WebClientSession session = getWebClientSession();
		UserInfo userInfo = session.getUserInfo();
		boolean bidiEnabled = BidiUtils.isGUIMirrored(langCode) || BidiUtils.isBidiEnabled();

		MboRemote mapManager = getMapManager(userInfo);

		try {
			String isStr=mapManager
					.getString("MAPSYMBOLOGYCONFIG");
			isStr=removeCommentsFromJson(isStr);
			symbologyConf = JSONObject
					.parse(isStr);

			// Load languages
			JSONArray layerArray = (JSONArray)symbologyConf.get("layers");

			// No layers means nothing to localise, so the parsed object is returned as is.
			if(layerArray==null || (layerArray!=null&&layerArray.size() <=0)){
				return symbologyConf;
			}

			Iterator<JSONObject> layers = layerArray.iterator();
			while (layers.hasNext()) {
				JSONObject layer = layers.next();
				String layerId = getJSONString(layer,"id");
				String layerMsgGroup = getJSONString(layer,"labelGroup");
				String layerMsgKey = getJSONString(layer,"labelKey");

				String layerChildrenTitleMsgGroup = getJSONString(layer,"symbologyTitleGroup");
				String layerChildrenTitleMsgKey = getJSONString(layer,"symbologyTitleKey");

				// Layer ids are lowercased before being written back; layerId keeps its original
				// case for the attribute lookups below.
				if (layerId != null) {
					layer.put("id", layerId.toLowerCase());
				}
				String layerLocalizedLabel = getJSONString(layer,"label");
				// Each label falls back in order: the label given in the JSON, then the message
				// group and key, then the layer id.
				if (layerLocalizedLabel == null) {
					if (layerMsgGroup != null && layerMsgKey != null) {
						layerLocalizedLabel = getFixedMaxMsg(session,
								layerMsgGroup, layerMsgKey);
					} else {
						layerLocalizedLabel = layerId;
					}
				}
				layer.put("label", layerLocalizedLabel);
				
				String layerLocalizedChildrenTitle = getJSONString(layer,"symbologyTitle");
				if (layerLocalizedChildrenTitle == null) {
					if (layerChildrenTitleMsgGroup != null && layerChildrenTitleMsgKey != null) {
						layerLocalizedChildrenTitle = getFixedMaxMsg(session,
								layerChildrenTitleMsgGroup, layerChildrenTitleMsgKey);
					} else {
						layerLocalizedChildrenTitle = layerLocalizedLabel;
					}
				}
				layer.put("symbologyTitle", layerLocalizedChildrenTitle);

				JSONArray symbologyArray = (JSONArray) layer.get("symbologies");
				if (symbologyArray == null) {
					continue;
				}

				Iterator<JSONObject> symbologies = symbologyArray.iterator();
				while (symbologies.hasNext()) {
					JSONObject symbology = symbologies.next();
					String symbologyId = getJSONString(symbology,"id");
					String symbologyMsgGroup = getJSONString(symbology,"labelGroup");
					String symbologyMsgKey = getJSONString(symbology,"labelKey");
					String symbologyType = getJSONString(symbology,"type");
					
					String symbologyChildrenTitleMsgGroup = getJSONString(symbology,"legendTitleGroup");
					String symbologyChildrenTitleMsgKey = getJSONString(symbology,"legendTitleKey");

					if (symbologyId != null) {
						symbology.put("id", symbologyId.toLowerCase());
					}
					String symbologyLocalizedLabel = getJSONString(symbology,"label");
					JSONObject tempHash = new JSONObject();
					// Loads the msg from the properties file if passed from
					// json.
					if (symbologyLocalizedLabel == null && !symbologyId.equals("highlight")) {
						if (symbologyMsgGroup != null
								&& symbologyMsgKey != null) {
							symbologyLocalizedLabel = getFixedMaxMsg(session,
									symbologyMsgGroup, symbologyMsgKey);
						} else {
							try {
								// If the label and msg is not found in the json
								// config then get the attribute title from mbo
								symbologyLocalizedLabel = MXServer
										.getMXServer().getMaximoMLDD()
										.getMboValueInfoStatic(userInfo, layerId,
												symbologyId).getTitle();

							} catch (NullPointerException e) {
								logger.error(
										"Failed to load attribute title for symbology "
												+ layerId
												+ " "
												+ symbologyId
												+ ". Check the values in table Map Manager, column MAPSYMBOLOGYCONFIG",
										e);
							}
						}
					}
					if (symbologyLocalizedLabel == null) {
						symbologyLocalizedLabel = symbologyId;
					}
					symbology.put("label", symbologyLocalizedLabel);
					
					String symbologyLocalizedChildrenTitle = getJSONString(symbology,"legendTitle");
					if (symbologyLocalizedChildrenTitle == null && !symbologyId.equals("highlight")) {
						if (symbologyChildrenTitleMsgGroup != null && symbologyChildrenTitleMsgKey!= null) {
							symbologyLocalizedChildrenTitle = getFixedMaxMsg(session,
									symbologyChildrenTitleMsgGroup, symbologyChildrenTitleMsgKey);
						} else {
							symbologyLocalizedChildrenTitle = symbologyLocalizedLabel;
						}
					}
					symbology.put("legendTitle", symbologyLocalizedChildrenTitle);

					// Load domainValue and translate it (Synonym domains)
					if ("domainvalue".equalsIgnoreCase(symbologyType) && !isInMapManager()) {
						tempHash = loadLocalizedSynonymDomains(layerId,
								symbologyId, userInfo);
					} else if ("tablevalue".equalsIgnoreCase(symbologyType)){
						String symbologyDomainObject = getJSONString(symbology,"domainObject");
						String symbologyDomainIdField = getJSONString(symbology,"domainIdField");
						String symbologyDomainValueField = getJSONString(symbology,"domainValueField");
						tempHash = loadLocalizedTableValues(symbologyDomainObject, symbologyDomainIdField, symbologyDomainValueField, userInfo);
					}

					// Check if it needs to search for labels in the
					// customproperties properties (passed in the json config)
								// or in the table
					JSONArray legendArray = (JSONArray) symbology.get("legends");
					JSONArray legendArrayModified = new JSONArray();
					Iterator<JSONObject> legends = legendArray.iterator();
					while (legends.hasNext()) {
						JSONObject legend = legends.next();
						String legendId = getJSONString(legend,"id");
						String legendMsgGroup = getJSONString(legend,"labelGroup");
						String legendMsgKey = getJSONString(legend,"labelKey");
						if (legendId != null) {
							legend.put("id", legendId.toLowerCase());
						}
						String legendLocalizedLabel = getJSONString(legend,"label");

						if (legendLocalizedLabel == null) {
							if (legendMsgGroup != null && legendMsgKey != null) {
								legendLocalizedLabel = getFixedMaxMsg(session,
										legendMsgGroup, legendMsgKey);
							} else {
								if ("domainvalue".equalsIgnoreCase(symbologyType)
										|| "tablevalue".equalsIgnoreCase(symbologyType)) {
									// Translated labels are found by the uppercase legend id, for
									// example legend "appr" uses key "APPR". A legend with no
									// entry is dropped from the output.
									String legendIdUpperCase = legendId == null ? null
											: legendId.toUpperCase();
									legendLocalizedLabel = getJSONString(tempHash,
											legendIdUpperCase);
									if (legendLocalizedLabel == null) {
										logger.warn("Cound not find the "
												+ symbologyType
												+ " "
												+ legendId
												+ ". Removing from symbology configuration");

										continue;
									}
								}
							}
						}
						if (legendLocalizedLabel == null) {
							legendLocalizedLabel = legendId;
						}
						legend.put("label", legendLocalizedLabel);

						// For right-to-left display, a symbol with urlRTL gets that image as its
						// url.
						if (bidiEnabled) {
							JSONObject symbolJson = (JSONObject) legend.get("symbol");

							if (symbolJson != null) {
									String urlRTL = getJSONString(symbolJson,"urlRTL");

								if (urlRTL != null) {
									symbolJson.put("url", urlRTL);
								}
							}
						}

						legendArrayModified.add(legend);
					}

					symbology.put("legends", legendArrayModified);
				}
			}
		} catch (Exception e) {
			logger.error(
					"Failed to get maximo map symbology configuration from Map Manager",
					e);
		}

		return symbologyConf;
	}


	public static String removeCommentsFromJson(String isStr) {
		return isStr.replaceAll(
				"//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "$1");
	}

	/**
	 * The tagged message from the server cache is preferred. Otherwise the session message text is
	 * used without its prefix.
	 */
	private String getFixedMaxMsg(WebClientSession session, String group,
			String key) throws RemoteException, MXException {
		MaxMessage mmsg = session.getMaxMessage(group, key);
		mmsg.setPrefix(false);

		Message msg = MXServer.getMXServer().getMaxMessageCache()
				.getTaggedMessage(group, key, session.getUserInfo());

		return (msg == null) ? mmsg.getMessage() : msg.getMessage();
	}

	/**
	 * Returns value-to-description pairs of the attribute's synonym domain. Only default rows are
	 * used, from the current record's organisation and the profile's default site (or rows without
	 * them). An unknown object, attribute or domain gives an empty object.
	 */
	private JSONObject loadLocalizedSynonymDomains(String objectName,String attributeName, UserInfo userInfo)	throws MXException, RemoteException {
		JSONObject synonymDomainCache = new JSONObject();
		
		MboSetInfo mboSetInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
		if (mboSetInfo == null) {
			return synonymDomainCache;
		}
		
		MboValueInfo mboValueInfo = mboSetInfo.getAttribute(attributeName);
		if (mboValueInfo == null) {
			return synonymDomainCache;
		}
		
		String domainId = mboValueInfo.getDomainId();

		if (domainId == null) {
			return synonymDomainCache;
		}

		/*
		 * Get the current appinstance and mbo for that application
		 */
		WebClientSession wcs = getWebClientSession();
		AppInstance mxapp = wcs.getCurrentApp();
		MboRemote appMbo = mxapp.getDataBean().getMbo();

		MboSetRemote synDmainMboSet = MXServer.getMXServer().getMboSet(
				"SYNONYMDOMAIN", userInfo);

		SqlFormat sqf = new SqlFormat(
				"domainid=:1 and (orgid=:2 or orgid is null) and (siteid=:3 or siteid is null)");

		sqf.setObject(1, "SYNONYMDOMAIN", "DOMAINID", domainId);
		sqf.setObject(2, "SYNONYMDOMAIN", "ORGID",
				appMbo.getString("orgid"));
		sqf.setObject(3, "SYNONYMDOMAIN", "SITEID", appMbo.getThisMboSet()
				.getProfile().getDefaultSite());

		synDmainMboSet.setWhere(sqf.format());
		synDmainMboSet.reset();

		MboRemote synDomainMbo = null;

		// For example a default row with MAXVALUE APPR and description Approved adds
		// "APPR":"Approved".
		while ((synDomainMbo = synDmainMboSet.moveNext()) != null) {
			if (synDomainMbo.getInt("DEFAULTS") == 1) {

				synonymDomainCache.put(synDomainMbo.getString("MAXVALUE"),
						synDomainMbo.getString("DESCRIPTION"));
			}
		}

		synDmainMboSet.close();
		return synonymDomainCache;
	}

	/**
	 * Reads every row of the object without a filter and maps idField to valueField. A later row
	 * with the same id replaces the earlier one.
	 */
	private JSONObject loadLocalizedTableValues(String objectName, String idField, String valueField, UserInfo userInfo) throws MXException, RemoteException {
		JSONObject tableValueCache = new JSONObject();

		MboSetRemote tableValueMboSet = MXServer.getMXServer().getMboSet(objectName, userInfo);

		MboRemote tableValueMbo = null;
		while ((tableValueMbo = tableValueMboSet.moveNext()) != null) {
			tableValueCache.put(tableValueMbo.getString(idField), tableValueMbo.getString(valueField));
		}

		tableValueMboSet.close();

		return tableValueCache;
	}

	/**
	 * Any value is returned as its text, and a missing key gives null.
	 */
	private String getJSONString(JSONObject jsonObject, String propertyKey) {
		Object obj = jsonObject.get(propertyKey);
		return obj == null ? null : obj.toString();
	}

	/**
	 * Shared lock object, so only one symbology load runs at a time across instances.
	 */
	private static String mutex = "";

	// symbology configuration is cached per language code
	private JSONObject getSymbologyConfig() throws RemoteException, MXException {

		// The cache key is the user's language code, for example "en". A null result from a failed
		// load is cached too and then returned for that language.
		String langCode = getWebClientSession().getUserInfo().getLocale()
				.getLanguage();

		JSONObject symbologyConfig = null;
		if (symbConfCache.containsKey(langCode)) {
			symbologyConfig = symbConfCache.get(langCode);
		} else {
			synchronized (mutex) {
				String s = langCode.toString() + "";
				symbologyConfig = loadSymbologyConfig(s);
				symbConfCache.put(s, symbologyConfig);
			}
		}

		return symbologyConfig;
	}

	/**
	 * Lets the client post an event that only triggers the normal render and state pass, with no
	 * work of its own.
	 */
	public int NOOP() throws MXException, RemoteException {
		return 1; // nothing to make in the server side to clear the
								// event queue
	}

	/**
	 * Returns the shift of the user's first primary calendar row, or null when there is none.
	 */
	private String getCurrentUserShift(UserInfo userInfo) throws RemoteException, MXException {

		String shift = null;

		MboSetRemote personSet = MXServer.getMXServer().getMboSet("PERSON",
				userInfo);
		String personId = userInfo.getPersonId();

		SqlFormat sqf = new SqlFormat("personid=:1");

		sqf.setObject(1, "PERSON", "PERSONID", personId);

		personSet.setWhere(sqf.format());
		personSet.reset();

		MboRemote person = personSet.getMbo(0);
		MboSetRemote calSet = person.getMboSet("PERSONCAL");

		int i = 0;

		for (MboRemote cal = calSet.getMbo(i); cal != null; cal = calSet
				.getMbo(i)) {
			if (cal.getBoolean("isprimary")) {
				shift = cal.getString("shiftnum");
				break;
			}
			i++;
		}

		return shift;
	}

	/**
	 * Only scheduling projects have a work list shift; any other record gives null, which disables
	 * shift filtering.
	 */
	private String getWorkListShift() throws RemoteException, MXException {

		String shift = null;

		MboRemote mainMbo = getMainRecordMbo();

		if (mainMbo.isBasedOn("SKDPROJECT")) {

			shift = mainMbo.getString("shiftnum");

		}

		return shift;

	}

	/**
	 * Resource sets assigned to a scheduling project, from the SLROUTE service. null for other
	 * records means no resource filter.
	 */
	private List<MboSetRemote> getWorkListResourcesList() throws RemoteException, MXException {
		List<MboSetRemote> resMboSetList = null;
		MboRemote mainMbo = getMainRecordMbo();

		if (mainMbo.isBasedOn("SKDPROJECT")) {
			SLRouteServiceRemote slrService = (SLRouteServiceRemote) MXServer
					.getMXServer().lookup("SLROUTE");

			resMboSetList = slrService
					.getSKDProjectResources(mainMbo, false, null);
		}

		return resMboSetList;
	}

	/**
	 * Removes all queued actions.
	 */
	public void clearNextEventData(){
		nextEventData.clear();
	}

	/**
	 * Reads all group names of the user by walking the set row by row, then releases the set.
	 */
	private List<String> getUserGroups(UserInfo ui) throws RemoteException,
			MXException {
		List<String> groups = new ArrayList<String>();

		MboSetRemote roleUserSet = MXServer.getMXServer().getMboSet(
				"groupuser", ui);
		SqlFormat sqf = new SqlFormat("userid = :1");
		sqf.setObject(1, "groupuser", "userid", ui.getUserName());
		roleUserSet.setWhere(sqf.format());
		roleUserSet.reset();

		int i = 0;
		MboRemote mbo;

		while ((mbo = roleUserSet.getMbo(i)) != null) {
			groups.add(mbo.getString("groupname"));
			i++;
		}

		roleUserSet.cleanup();

		return groups;
	}

	/**
	 * A null or empty option name counts as allowed. Otherwise the user needs at least one group
	 * with that option in that application.
	 */
	private boolean isUserAuthorized(UserInfo userInfo, String app,
			String optionName) throws RemoteException, MXException {
		boolean userHasAccess = true;

		// Get user authorization
		if (optionName != null && !optionName.isEmpty()) {
			MboSetRemote authorizationSet = MXServer.getMXServer().getMboSet(
					"APPLICATIONAUTH", userInfo);
			List<String> userGroups = getUserGroups(userInfo);

			String userGroupsString = buildUserGroupsString(userGroups);

			String select = "APP=:1 and OPTIONNAME=:2 AND GROUPNAME IN "
					+ userGroupsString;
			SqlFormat sqf = new SqlFormat(userInfo, select);
			sqf.setObject(1, "APPLICATIONAUTH", "APP", app);
			sqf.setObject(2, "APPLICATIONAUTH", "OPTIONNAME", optionName);
			authorizationSet.setWhere(sqf.format());

			int count = authorizationSet.count();

			if (count > 0) {
				userHasAccess = true;
			} else {
				userHasAccess = false;
			}
		}

		// Return true if not configured
		return userHasAccess;
	}

	/**
	 * Rebuilds the linear layers in the unit the client sends (null keeps stored units) and, when
	 * a target was set at load, recomputes its segment. Writes
	 * {"result":"success","maplinearConf":...} or a fail result with the message.
	 */
	public int refreshLinearLayers() {

		JSONObject maplinearConf = new JSONObject();
		JSONObject action = new JSONObject();
		String mapMeasureUnit = null;

		WebClientEvent event = getWebClientSession().getCurrentEvent();
		JSONObject jsonObject = mapWebUtil.getParamsAsJsonObject(event.getValueString());
		if (jsonObject != null) {
			if (jsonObject.get("mapMeasureUnit") != null) {
				mapMeasureUnit = jsonObject.get("mapMeasureUnit").toString();
			}
		}
		
		try {
			maplinearConf = loadLinearLayers(mapMeasureUnit);
			
			if (mapConf.get("linearObjTarget") != null) {
				WebClientSession wcs = getWebClientSession();
				AppInstance mxapp = wcs.getCurrentApp();
				MboRemote appMbo = mxapp.getDataBean().getMbo();
				maplinearConf.put("linearObjTarget", 
						mapDataUtil.calculateLinearTargetSegment(appMbo, mapMeasureUnit, (JSONObject) mapConf.get("linearObjTarget")));
			}
			
			
			action.put("result", "success");
			action.put("maplinearConf", maplinearConf);

		} catch (RemoteException | MXException  e) {
			logger.error("Error refreshing Linear Layers",e);
			action.put("result", "fail");
			action.put("errorMessage", e.getMessage());
		}

		mapWebUtil.writeResponse(getWebClientSession().getResponse(),
				action.toString(), "application/json", "utf-8");

		return 1;
	}

	/**
	 * Returns {"layersLenght":n,"maplinearLayers":{id:layer}}. For providers other than SPATIAL it
	 * returns an empty object. Layers appear only when the map manager enables them, the user
	 * holds its option, the record (or its first related asset) is linear and marked GIS, and the
	 * linear feature is installed.
	 */
	private JSONObject loadLinearLayers(String mapMeasureUnit) throws MXException, RemoteException {
		JSONObject maplinearConfig = new JSONObject();
		if (MapDataUtils.PROVIDER.SPATIAL.equals(currentProvider)) {
			int linearLayersLenght = 0;
			JSONObject maplinearLayers = new JSONObject();

			WebClientSession wcs = getWebClientSession();
			AppInstance mxapp = wcs.getCurrentApp();
			MboRemote appMbo = (MboRemote) mxapp.getDataBean().getMbo();

			MXSession mxSession = wcs.getMXSession();
			UserInfo userInfo = wcs.getUserInfo();

			String appInstanceName = mxapp.getId().toUpperCase();

			MboRemote mapManager = getMapManager(userInfo);

			boolean activeLinearLayer = mapManager
					.getBoolean("ACTIVELINEARLAYER");
			String linearLayerOptionName = mapManager
					.getString("LINEARLAYEROPTIONNAME");
			boolean userHasLinearLayerOption = isUserAuthorized(userInfo, appInstanceName, linearLayerOptionName);

			// get if the object was marked as linear
			boolean isLinear = false;

			boolean isGis= false;

			MboRemote relatedAsset = null;

			// Location records never get linear layers. Map manager records skip the linear
			// checks, so isLinear stays false for them.
			if (appMbo != null && !appMbo.getName().equalsIgnoreCase("Locations"))
			{


				if (appMbo != null && !appMbo.getName().equalsIgnoreCase("MapManager")) {

					// Asset records use their own ISLINEAR and PLUSSISGIS flags when the object
					// has those attributes. Other records use the first asset of their ASSET
					// relation, which is then passed on as relatedAsset.
					if (appMbo.getName().equalsIgnoreCase("ASSET")) {
						if (appMbo.getThisMboSet().getMboSetInfo()
								.getAttribute("ISLINEAR") != null) {
							isLinear = appMbo.getBoolean("ISLINEAR");
						}
						if (appMbo.getThisMboSet().getMboSetInfo()
								.getAttribute("PLUSSISGIS") != null) {
							isGis = appMbo.getBoolean("PLUSSISGIS");
						}
					} else {
						MboSetRemote relatedAssetSet = null;

						try {
							relatedAssetSet = (MboSetRemote) appMbo
									.getMboSet("ASSET");
						} catch (Exception e) {
							logger.error(e);
						}

						if (relatedAssetSet != null && !relatedAssetSet.isEmpty()) {
							relatedAsset = relatedAssetSet.getMbo(0);
							if (relatedAsset.getThisMboSet().getMboSetInfo()
									.getAttribute("ISLINEAR") != null) {
								isLinear = relatedAsset.getBoolean("ISLINEAR");
							}
							if (relatedAsset.getThisMboSet().getMboSetInfo()
									.getAttribute("PLUSSISGIS") != null) {
								isGis = relatedAsset.getBoolean("PLUSSISGIS");
							}						 

						}
					}
				}

				boolean isLinearInstalled = MapDataUtils.isLinearInstalled();

				if (activeLinearLayer
						&& userHasLinearLayerOption &&
						appMbo != null && isLinear
						&& isGis
						&& isLinearInstalled) {

					MboSetRemote linearLayerSet = mxSession.getMboSet("LINEARLAYER");
					linearLayerSet.setQbe("MAPNAME", mapManager.getString("MAPNAME"));
					linearLayerSet.setQbe("APP", appInstanceName);
					linearLayerSet.setQbeExactMatch(true);

					// An application without its own layers can reuse those of the application it
					// was cloned from, but only when the clone propagation flag for this map is
					// set.
					if (linearLayerSet.isEmpty()) {

						String originalApp = getOriginalApp(appInstanceName);

						if (originalApp != null && getPropagateCloneStatus(mapManager.getString("MAPNAME"), originalApp)) {
							linearLayerSet.cleanup();
							linearLayerSet = mxSession.getMboSet("LINEARLAYER");
							linearLayerSet.setQbe("MAPNAME", mapManager.getString("MAPNAME"));
							linearLayerSet.setQbe("APP", originalApp);
							linearLayerSet.setQbeExactMatch(true);
	}
					}

					if (linearLayerSet != null) {
						// iterate over the LinearLayer set
						int i = 0;
						for (MboRemote linearLayerMbo = linearLayerSet
								.getMbo(i); linearLayerMbo != null; linearLayerMbo = linearLayerSet.getMbo(i)) {
							String layerId = linearLayerMbo.getString("LINEARLAYERID");
							String layerName = linearLayerMbo.getString("LAYERNAME");
							String objectName = linearLayerMbo.getString("OBJECTNAME");
							String relationship = linearLayerMbo.getString("RELATIONSHIP");
							String optionName = linearLayerMbo.getString("OPTIONNAME");
							String startMeasureAttr = linearLayerMbo.getString("STARTMEASUREATTRIBUTE");
							String endMeasureAttr = linearLayerMbo.getString("ENDMEASUREATTRIBUTE");
							String infoAttributes = linearLayerMbo.getString("INFOATTRIBUTESTEMPLATE");
							String attributeIdName = linearLayerMbo.getString("ATTRIBUTEIDNAME");
							// Each layer has its own option, so a user can see some layers of an
							// application but not others.
							boolean userHasAccessToLinearLayer = isUserAuthorized(userInfo, appInstanceName, optionName);
							if (userHasAccessToLinearLayer) {
								JSONObject maplinearLayerObject = new JSONObject();
								maplinearLayerObject.put("LAYERID", layerId);
								maplinearLayerObject.put("LAYERNAME", layerName);
								maplinearLayerObject.put("OBJECTNAME", objectName);
								maplinearLayerObject.put("RELATIONSHIP", relationship);
								maplinearLayerObject.put("OPTIONNAME", optionName);
								maplinearLayerObject.put("STARTMEASUREATTRIBUTE", startMeasureAttr);
								maplinearLayerObject.put("ENDMEASUREATTRIBUTE", endMeasureAttr);
								maplinearLayerObject.put("MEASURES", loadLinearSegments(linearLayerMbo, appMbo, relatedAsset, mapMeasureUnit));
								maplinearLayerObject.put("INFOATTRIBUTES", infoAttributes);
								maplinearLayerObject.put("ATTRIBUTEIDNAME", attributeIdName);

								maplinearLayers.put(layerId, maplinearLayerObject);
								linearLayersLenght++;
							}

							i++;
						}
					}
				}
			}
			maplinearConfig.put("layersLenght", linearLayersLenght);
			maplinearConfig.put("maplinearLayers", maplinearLayers);
		}
		return maplinearConfig;
	}

	/**
	 * Returns the MAXRELATIONSHIP row with the given name, child and parent. Ticket-based records
	 * search with parent TICKET, and a missing row throws linearRelationWhereNotExist with the
	 * relationship name.
	 */
	public MboRemote getRelationshipLinearObject(MboRemote appMbo,
			String objectName, String relationshipName) throws RemoteException, MXException {

		WebClientSession wcs = getWebClientSession();
		MXSession mxSession = wcs.getMXSession();

		try {

			String currentMboName = appMbo.getName();

			if (appMbo.isBasedOn("TICKET")) {
				currentMboName = "TICKET";
			}

			MboSetRemote relSet = mxSession.getMboSet("MAXRELATIONSHIP");
			relSet.setQbe("NAME", relationshipName);
			relSet.setQbe("CHILD", objectName);
			relSet.setQbe("PARENT", currentMboName);
			relSet.setQbeExactMatch(true);

			MboRemote mboRel = relSet.getMbo(0);

			if (mboRel == null) {
				throw new MXApplicationException("mapcontrol", "linearRelationWhereNotExist",new String[]{relationshipName});
			}

			return mboRel;

		} catch (RemoteException e) {
			logger.error(e);
			throw e;
		} catch (MXException e) {
			logger.error(e);
			throw e;
		}

	}

	/**
	 * Returns the segments of one linear layer that fall inside the asset's measure range, as
	 * offsets from the asset's start measure.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray loadLinearSegments(MboRemote linearLayerMbo, MboRemote appMbo, MboRemote relatedAsset, String mapMeasureUnit) throws RemoteException, MXException {
		JSONArray linearMeasures = new JSONArray();
		String filterWhereClause = "";
		String linearObjectName = linearLayerMbo.getString("OBJECTNAME");
		String startMeasureAttr = linearLayerMbo.getString("STARTMEASUREATTRIBUTE");
		String attributeIdName = linearLayerMbo.getString("ATTRIBUTEIDNAME");
		String endMeasureAttr = linearLayerMbo.getString("ENDMEASUREATTRIBUTE");
		String relationship = linearLayerMbo.getString("RELATIONSHIP");

		MboRemote assetMbo = appMbo;
		if (relatedAsset != null) {
			assetMbo = relatedAsset;
		}

		double startMeasureAsset = assetMbo.getDouble("STARTMEASURE");
		double endMeasureAsset = assetMbo.getDouble("ENDMEASURE");
		String measureUnitAsset = null;

		MboRemote linearMbo = appMbo;

		// Work orders, service requests and locations take the measure unit from the asset's
		// method, not their own. A missing method gives METER.
		if (appMbo.isBasedOn("WORKORDER") ||  appMbo.isBasedOn("SR") || appMbo.isBasedOn("LOCATIONS")
				) {
			linearMbo = assetMbo;
		}

		MboSetRemote linearRefMethodSet = linearMbo.getMboSet("$lrmrela", "LINEARREFMETHOD", "lrm=:lrm");
		MboRemote linearRefMethod = linearRefMethodSet.getMbo(0);

		if (linearRefMethod != null) {
			measureUnitAsset = linearRefMethod.getString("MEASUREUNITID");
		} else {
			measureUnitAsset = "METER";
		}

		// With a map unit given, the asset range is converted too, so both sides are compared in
		// the same unit.
		if (mapMeasureUnit != null) {
			startMeasureAsset = mapDataUtil.convertMeasure(startMeasureAsset, measureUnitAsset, mapMeasureUnit);
			endMeasureAsset = mapDataUtil.convertMeasure(endMeasureAsset, measureUnitAsset, mapMeasureUnit);
		}
		String objectName = "$Lnr" + linearObjectName;

		MboRemote mboRelation = getRelationshipLinearObject(appMbo, linearObjectName, relationship);
		String whereClause = mboRelation.getString("WHERECLAUSE");
		// When the matching detail table is on the page, only its rows are drawn. For example ids
		// 1, 2 and 3 add " and <unique id column> in (1,2,3)" to the relationship's where clause.
		Table listTabTableInstance = getListTableInstance(mboRelation);
		if (listTabTableInstance != null) {
			String columnName = null;
			MboSetRemote listTabMboSet = listTabTableInstance.getDataBean().getMboSet();
			MboRemote listTabMbo = null;
			int count = listTabMboSet.count();
			String values = "";
			for (int i = 0; (listTabMbo = listTabMboSet.getMbo(i)) != null; i++) {
				if (columnName == null) {
					columnName = listTabMbo.getUniqueIDName();
					filterWhereClause = " and " + columnName + " in (";
				}

				long idValue = listTabMbo.getUniqueIDValue();
				values += idValue;
				if (i< count - 1) {
					values += ",";
				} else {
					values += ")";
				}
			}
			if (columnName != null) {
				filterWhereClause += values;
			}

		}
		if (filterWhereClause != null && !filterWhereClause.isEmpty()) {
			whereClause+=filterWhereClause;
		}
		// The relationship's where clause is evaluated against the application record through the
		// named set "$Lnr"+object name.
		MboSetRemote linearSet = appMbo.getMboSet(objectName, linearObjectName, whereClause);

		linearSet.reset();

		MboRemote linearSegment = linearSet.moveFirst();

		while (linearSegment != null) {
			JSONObject measure = new JSONObject();
			double startMeasure = linearSegment.getDouble(startMeasureAttr);
			double endMeasure = linearSegment.getDouble(endMeasureAttr);

			// A missing end measure makes the segment a point at its start, and a missing start
			// makes it a point at its end.
			if (linearSegment.isNull(endMeasureAttr)) { endMeasure = startMeasure; }
			if (linearSegment.isNull(startMeasureAttr)) { startMeasure = endMeasure; }

			if (mapMeasureUnit != null) {
				String startMeasureUnit = linearSegment.getString(startMeasureAttr + "UNITID");
				String endMeasureUnit = linearSegment.getString(endMeasureAttr + "UNITID");

				startMeasure = mapDataUtil.convertMeasure(startMeasure, startMeasureUnit, mapMeasureUnit);
				endMeasure = mapDataUtil.convertMeasure(endMeasure, endMeasureUnit, mapMeasureUnit);
			}

			double id = linearSegment.getUniqueIDValue();

			// Only segments fully inside the asset range are kept. For example an asset from 100
			// to 500 reports a segment from 150 to 200 as 50 to 100, and drops one from 450 to
			// 600.
			if (startMeasure >= startMeasureAsset &&  endMeasure <= endMeasureAsset ) {
				startMeasure -= startMeasureAsset;
				endMeasure -= startMeasureAsset;

				measure.put("STARTMEASURE", startMeasure);
				measure.put("ENDMEASURE", endMeasure);
				measure.put("ID", id);
				measure.put("ATTRIBUTEIDNAMEVALUE", linearSegment.getString(attributeIdName));
				if (linearObjectName.equalsIgnoreCase("ASSETSPEC")) {
					measure.put("ALNVALUE", linearSegment.getString("ALNVALUE"));
					measure.put("NUMVALUE",linearSegment.getDouble("NUMVALUE"));
				}
				String lvcTreeLoc = setLVCTreeLoc(linearObjectName, linearSegment);
				measure.put("lvcTreeLoc",lvcTreeLoc);

				linearMeasures.add(measure);
			}
			linearSegment = linearSet.moveNext();
		}

		linearSet.close();

		return linearMeasures;
	}

	/**
	 * Maps the linear object to the client tree section: specifications, relationships or
	 * features. Multi-record rows go to work--workorders or work--tickets by record class, and any
	 * other object gives "".
	 */
	private String setLVCTreeLoc(String linearObjectName, MboRemote linearSegment) throws RemoteException, MXException {
		String lvcTreeLoc = "";

		if (linearObjectName.equalsIgnoreCase("ASSETSPEC")) {
			lvcTreeLoc = "specifications";
		}
		if (linearObjectName.equalsIgnoreCase("ASSETLOCRELATION")) {
			lvcTreeLoc = "relationships";
		}
		if (linearObjectName.equalsIgnoreCase("ASSETFEATURE")) {
			lvcTreeLoc = "features";
		}
		if (linearObjectName.equalsIgnoreCase("MULTIASSETLOCCI")) {
			String workType = linearSegment.getString("RECORDCLASS");
			if (workType.equalsIgnoreCase("WORKORDER"))
			{
				lvcTreeLoc = "work--workorders";
			}
			else
			{
				lvcTreeLoc = "work--tickets";
			}
		}
		return lvcTreeLoc;
	}
	
	/**
	 * Returns the page table that lists the relationship's child records, or null for any other
	 * child or relationship name.
	 */
	private Table  getListTableInstance(MboRemote mboRelation) throws MXException, RemoteException {

		String child = mboRelation.getString("CHILD");
		String name = mboRelation.getString("NAME");
		Table listTabTableInstance = null;
		if ("ASSETSPEC".equalsIgnoreCase(child)) {
			listTabTableInstance = (Table) getWebClientSession().getCurrentApp()
					.getCurrentPage().getControlInstance("specifications_specifications_table");
		} else if ("ASSETFEATURE".equalsIgnoreCase(child)) {
			listTabTableInstance = (Table) getWebClientSession().getCurrentApp()
					.getCurrentPage().getControlInstance("features_asset_feature");

		} else if ("ASSETLOCRELATION".equalsIgnoreCase(child)) {
			listTabTableInstance = (Table) getWebClientSession().getCurrentApp()
					.getCurrentPage().getControlInstance("Relationships_table");

		} else if ("MULTIASSETLOCCI".equalsIgnoreCase(child) && "MULTIASSETLOCCIWO".equalsIgnoreCase(name)) {
			listTabTableInstance = (Table) getWebClientSession().getCurrentApp()
					.getCurrentPage().getControlInstance("work_tabs_wo_table");

		} else if ("MULTIASSETLOCCI".equalsIgnoreCase(child) && "MULTIASSETLOCCISR".equalsIgnoreCase(name)) {
			listTabTableInstance = (Table) getWebClientSession().getCurrentApp()
					.getCurrentPage().getControlInstance("work_tabs_tickets_table");

		}


		return listTabTableInstance;
	}

	@SuppressWarnings("unchecked")
	private void loadMapServiceLayersConfiguration() throws MXException,
			RemoteException {
		// Builds a key for each service layer linked to the current record's object, mapping
		// feature attributes to the record's values. Only runs for the SPATIAL provider.
		if (MapDataUtils.PROVIDER.SPATIAL.equals(currentProvider)) {
			JSONObject mapServiceLayer = new JSONObject();

			// get the current application and its mbo
			WebClientSession wcs = getWebClientSession();
			AppInstance mxapp = wcs.getCurrentApp();
			MboRemote appMbo = mxapp.getDataBean().getMbo();

			String currentMboName = null;
			// fall back to the mbo set name when there is no current mbo
			if (appMbo!=null )
				currentMboName = appMbo.getName();
			else {
				// Without a current record, the bean's set name still identifies the object.
				currentMboName = mxapp.getDataBean().getMboSet().getName();

			}

			// get the user info and current mxSession
			MXSession mxSession = wcs.getMXSession();
			UserInfo userInfo = wcs.getUserInfo();

			MboRemote mapManager = getMapManager(userInfo);

			MboSetRemote mapServiceLayerSet = mxSession.getMboSet("PLUSSMAPSERVICELAYER");
			mapServiceLayerSet.setQbe("MAPNAME",mapManager.getString("MAPNAME"));
			mapServiceLayerSet.setQbeExactMatch(true);

			if (mapServiceLayerSet != null) {
				// iterate over the mapServiceLayer set
				int i = 0;
				for(MboRemote mapServiceLayerMbo = mapServiceLayerSet.getMbo(i);
					mapServiceLayerMbo != null;
					mapServiceLayerMbo = mapServiceLayerSet.getMbo(i)) {
					String layerName = mapServiceLayerMbo.getString("LAYERNAME");
					String layerId = mapServiceLayerMbo.getString("ID");
					String layerIdTreated = layerId.replace(",", "")
					.replace(".", "");
					String mapSrvUID = mapServiceLayerMbo.getString("MAPSERVICEUID");

					if (layerName != null && layerId != null) {
						String objectName = mapServiceLayerMbo.getString("OBJECTNAME");
						if (objectName != null) {
							MboSetRemote relSet = mxSession.getMboSet("MAXRELATIONSHIP");
							// A layer is linked through a relationship named SPATIAL_<object
							// name>. The link counts only when the relationship's parent is the
							// current object and it has a where clause.
							String name="SPATIAL_" + objectName ;
							relSet.setQbe("NAME",name);
							relSet.setQbeExactMatch(true);
							MboRemote mboRel = relSet.getMbo(0);

							if (mboRel!=null) {
								String parent = mboRel.getString("PARENT");

								if (currentMboName.equalsIgnoreCase(parent) ) {
									String whereClauses = mboRel.getString("WHERECLAUSE");
									if (whereClauses == null || whereClauses.isEmpty()) {
										i++;
										continue;
									}

									JSONObject linkedFeatureAttributesValues = new JSONObject();
									String delimit = null;

									// The where clause is uppercased and split on " AND " (or " OR
									// " when there is no AND). Each "X=:Y" part maps X to the
									// record's Y value, for example "ASSETNUM=:ASSETNUM AND
									// SITEID=:SITEID" gives ASSETNUM and SITEID with the record's
									// values.
									whereClauses = whereClauses.toUpperCase();
									if (whereClauses.contains(" AND ")) {
										delimit = " AND ";
									} else if (whereClauses.contains(" OR ")) {
										delimit = " OR ";
									}

									if (delimit == null) {
										setLinkedFeatureAttribute(appMbo, linkedFeatureAttributesValues, whereClauses.split("=:"));
									} else {
										String[] tokens = whereClauses.split(delimit);

										for (String token : tokens) {
											setLinkedFeatureAttribute(appMbo, linkedFeatureAttributesValues, token.split("=:"));
										}
									}

									// Verify service mapServiceUID
									MboSetRemote mapServiceSet = mxSession.getMboSet("PLUSSMAPSERVICE");
									mapServiceSet.setQbe("MAPSERVICEUID", mapSrvUID);
									mapServiceSet.setQbeExactMatch(true);

									String mapSrvName = null;
									if (mapServiceSet != null) {
										MboRemote mapServiceMbo = mapServiceSet.getMbo(0);
										mapSrvName = mapServiceMbo.getString("SERVICENAME");
									}

									// The key joins layer name, layer id without commas or dots,
									// parent object and service name with "|", for example
									// "Poles|12|ASSET|Main" for id "1.2".
									mapServiceLayer.put(layerName + "|"	+ layerIdTreated + "|" + parent + "|" + mapSrvName, linkedFeatureAttributesValues);
								}
							}
						}
					}
					i++;
				}
			}

			mapConf.put("mapServiceLayer", mapServiceLayer);

			// The record's GIS flag is sent only when its object has that attribute.
			if (null != appMbo && appMbo.getThisMboSet().getMboSetInfo().getAttribute("PLUSSISGIS") != null ) {
				mapConf.put("plussIsGis", appMbo.getBoolean("PLUSSISGIS"));	
			}
		}

	}

	/**
	 * Keyed by PLUSSGEOCODESERVICEID, each entry holding name, URL and id of one geocode service.
	 */
	private JSONObject getGeocodeServiceInfo(MboRemote mapManager) throws RemoteException, MXException {
		JSONObject geocodeServiceInfo = new JSONObject();

		MboSetRemote geocodeServices = mapManager.getMboSet("PLUSSGEOCODESERVICE");
		int i = 0;
		for (MboRemote geocode = geocodeServices.getMbo(i); geocode != null; geocode = geocodeServices.getMbo(i)) {
		JSONObject geocodeService = new JSONObject();

			geocodeService.put("geocodeName", geocodeServices.getMbo(i).getString("GEOCODENAME"));
			geocodeService.put("geocodeUrl", geocodeServices.getMbo(i).getString("URL"));
			geocodeService.put("geocodeServiceID", geocodeServices.getMbo(i).getString("PLUSSGEOCODESERVICEID"));
			geocodeServiceInfo.put(geocodeServices.getMbo(i).getString("PLUSSGEOCODESERVICEID"), geocodeService);
			i++;
		}

	return geocodeServiceInfo;
	}
	/**
	 * Parts without "=:" split into fewer than two pieces and are skipped, as is everything when
	 * there is no record.
	 */
	private void setLinkedFeatureAttribute(MboRemote appMbo, JSONObject linkedFeatureAttributesValues,
			String[] whereClause) throws MXException, RemoteException {
		if (appMbo != null && whereClause.length >= 2) {
			String sourceAttName = whereClause[0];
			String destinyAttName = whereClause[1];
			String sourceAttValue = appMbo.getString(destinyAttName.toUpperCase());

			linkedFeatureAttributesValues.put(sourceAttName, sourceAttValue);
		}
	}

	/**
	 * Access needs a security option whose description is "GIS Layer /<map name>/<service
	 * id>/<layer name>" in the parent application, for example "GIS Layer /MAP1/3/Poles", plus an
	 * authorisation for one of the user's groups. No such option means no access.
	 */
	public boolean userHasMapServiceLayerPermission(MboRemote mapServiceLayerMbo, String parent) throws MXException, RemoteException {

		UserInfo userInfo = getWebClientSession().getUserInfo();

		//Find selected Map Service Layer
		MboSetRemote mapServiceSet = getWebClientSession().getMXSession().getMboSet("PLUSSMAPSERVICE");
		mapServiceSet.setQbe("MAPSERVICEUID", mapServiceLayerMbo.getString("MAPSERVICEUID"));
		mapServiceSet.setQbeExactMatch(true);
		mapServiceSet.reset();

		MboRemote mapServiceMbo = mapServiceSet.getMbo(0);

		StringBuilder sigOptDesc = new StringBuilder();
		sigOptDesc.append("GIS Layer");
		sigOptDesc.append(" /");
		sigOptDesc.append(mapServiceLayerMbo.getString("MAPNAME"));
		sigOptDesc.append("/");
		sigOptDesc.append(mapServiceMbo.getInt("PLUSSMAPSERVICEID"));
		sigOptDesc.append("/");
		sigOptDesc.append(mapServiceLayerMbo.getString("LAYERNAME"));

		//Check if a sigoption exists for the Map Service Layer
		MboSetRemote sigOptSet =  MXServer.getMXServer().getMboSet("SIGOPTION", userInfo);
		sigOptSet.setQbeExactMatch(true);
		sigOptSet.setQbe("DESCRIPTION", sigOptDesc.toString());
		sigOptSet.setQbe("APP", parent);
		sigOptSet.reset();

		MboRemote sigOptMbo = sigOptSet.getMbo(0);

		boolean userHasAccess;

		if (sigOptMbo != null) {
			//Sigoption exists, check if a authorization exists for user

			//Get user authorization
			MboSetRemote authSet =  MXServer.getMXServer().getMboSet("APPLICATIONAUTH", userInfo);
			List<String> userGroups = getUserGroups(userInfo);

			String userGroupsString = buildUserGroupsString(userGroups);

			String select = "APP=:1 and OPTIONNAME=:2 AND GROUPNAME IN " + userGroupsString;
		SqlFormat sqf = new SqlFormat(userInfo, select );
		sqf.setObject(1, "APPLICATIONAUTH", "APP", parent);
		sqf.setObject(2, "APPLICATIONAUTH", "OPTIONNAME", sigOptMbo.getString("OPTIONNAME"));
			authSet.setWhere(sqf.format());

			int count = authSet.count();

		if (count > 0) {
			userHasAccess = true;
		} else {
			userHasAccess = false;
		}
		} else {
			userHasAccess = false;
		}

	return userHasAccess;
	}

	/**
	 * Builds a quoted, uppercased list with single quotes doubled, for example ["grpa","it's"]
	 * gives "('GRPA','IT''S')".
	 */
	private String buildUserGroupsString(List<String> userGroups) {
		StringBuilder sb = new StringBuilder();
			sb.append("(");
			int size = userGroups.size();

			for (int i = 0; i < size; i++) {
				String userGroup = userGroups.get(i).toUpperCase().replace("'", "''");

				sb.append("'").append(userGroup).append("'");
					if (i != (size - 1)) {
					sb.append(",");
				}
			}

			sb.append(")");

			return sb.toString();
	}
	/*
	 * Returns the id of the application that contains the map control,
	 * in upper case.
	 */
	private String getParentApplication(){
		return getWebClientSession().getCurrentAppId().toUpperCase();
	}
	
	/**
	 * Method to verify if the pluss_open_map was called from a list view.
	 */
	
	private boolean getCalledByListViewAttribute(){
		// True only when the open-map bean's parent was created from one of the listed list or
		// selection datasources.
		DataBean openMap = getWebClientSession().getDataBean(
				"pluss_open_map");
		
		boolean calledByListView= false;
		String openMapContextDataSource;
		
		if (openMap != null) {
			openMapContextDataSource= openMap.getParent().getCreator().getDataSource();
			if (openMapContextDataSource.equalsIgnoreCase("results_showlist")|| openMapContextDataSource.equalsIgnoreCase("selectmoreassets")
					|| openMapContextDataSource.equalsIgnoreCase("selectallassets")
					|| openMapContextDataSource.equalsIgnoreCase("selectalllocations")
					|| openMapContextDataSource.equalsIgnoreCase("searchmore")
					|| openMapContextDataSource.equalsIgnoreCase("selectlocations")
					) {
				calledByListView= true;
			}
		}
		
		return calledByListView;
		
	}
	
	/**
	 * Method to get assetnum, location or an empty string for the asset map control
	 * used in work order and ticket.
	 * return : "assetnum", "location" or ""
	 */
	public String getOpenMapReturnAttribute(){
		DataBean plusSOpenMapDataBean = getWebClientSession().getDataBean(
				"pluss_open_map");
		if (plusSOpenMapDataBean != null) {
		return	plusSOpenMapDataBean.getReturnAttribute();
		}
		return "";
	}
	
	/*
	 * Returns the name of the mbo of the bean that opened the map, or ""
	 */
	
	public String getOpenMapMbo() throws RemoteException, MXException{
		DataBean plusSOpenMapDataBean = getWebClientSession().getDataBean(
				"pluss_open_map");
		if (plusSOpenMapDataBean != null && plusSOpenMapDataBean.getParent()!=null && (null!=plusSOpenMapDataBean.getParent().getMbo()) )
			return	plusSOpenMapDataBean.getParent().getMbo().getName();
		return "";
	}


	/**
	 * Returns ORIGINALAPP of the application's MAXAPPS row, or null when there is no row.
	 */
	public String getOriginalApp(String app) throws RemoteException, MXException {
		WebClientSession wcs = getWebClientSession();
		MXSession mxSession = wcs.getMXSession();

		try {
			MboSetRemote relSet = mxSession.getMboSet("MAXAPPS");
			relSet.setQbe("APP", app);
			relSet.setQbeExactMatch(true);

			MboRemote mboRel = relSet.getMbo(0);

			if (mboRel == null) {
				return null;
			}

			return mboRel.getString("ORIGINALAPP");

		} catch (RemoteException e) {
			logger.error(e);
			throw e;
		} catch (MXException e) {
			logger.error(e);
			throw e;
		}
	}

	/**
	 * Reads whether layers of this map are shared with applications cloned from app. No row gives
	 * false.
	 */
	public boolean getPropagateCloneStatus(String mapName, String app) throws RemoteException, MXException {
		WebClientSession wcs = getWebClientSession();
		MXSession mxSession = wcs.getMXSession();

		try {
			MboSetRemote relSet = mxSession.getMboSet("LINEARAPPLAYER");
			relSet.setQbe("MAPNAME", mapName);
			relSet.setQbe("APP", app);
			relSet.setQbeExactMatch(true);

			MboRemote mboRel = relSet.getMbo(0);

			if (mboRel == null) {
				return false;
			}

			return mboRel.getBoolean("PROPAGATECLONEDAPPS");
		}
		catch (RemoteException e) {
			logger.error(e);
			throw e;
		} catch (MXException e) {
			logger.error(e);
			throw e;
		}
	}

	/**
	 * Delegates to the client event helper created in the constructor.
	 */
	public int pushMapControlClientEventHandler(){
		return getClientEventCtrl().pushMapControlClientEventHandler();
	}
	
	/**
	 * Writes whether the main record can hold an address and whether that address can be edited.
	 * Errors give result "fail" with group, key and params.
	 */
	public int isCurrentMboAddressable() throws RemoteException {
		 JSONObject jsonReturn = new JSONObject();
		 boolean isAddressable = false;
		 boolean isAddressEditable = false;
		 try {
	 
		 	MboRemote currentMbo = getMainRecordMbo();
		 	
		 	if (currentMbo instanceof AddressableMbo) {
		 		isAddressable = true;
		 		isAddressEditable = isMboFormattedAddressEditable();
		 	}
		 	jsonReturn.put("result","success");
		 	jsonReturn.put("isAddressable", isAddressable);
		 	jsonReturn.put("isAddressEditable", isAddressEditable);
	 	} catch (MXException e) {
	 		jsonReturn.put("result","fail");
	 		JSONArray parametersArray = null;
	 	    if (e.getParameters() != null) {
	 			List<String> paramList = null;
	 			paramList = new ArrayList<String>(Arrays.asList(e.getParameters()));
	 			parametersArray = new JSONArray();
	 			parametersArray.addAll(paramList);
			}
	 		jsonReturn.put("group", e.getErrorGroup());
	 	    jsonReturn.put("key", e.getErrorKey());
	 	    jsonReturn.put("params", parametersArray);
	 	}
		 
		 mapWebUtil.writeResponse(getWebClientSession().getResponse(),
	                jsonReturn.toString(), "application/json", "utf-8");
		 return 1;
	}
	
	//check if Formatted address data is editable
	public boolean isMboFormattedAddressEditable() throws RemoteException, MXException {
		 // Only work orders, service requests and service addresses allow editing the formatted
		 // address. Any other record, including null, gives false.
		 boolean isAddressEditable = true;
		 MboRemote currentMbo = getMainRecordMbo();
        
         if (!(currentMbo instanceof WO || currentMbo instanceof SR || currentMbo instanceof ServiceAddress)) {
        	 isAddressEditable = false;
         }
         

		return isAddressEditable;
	}
	
	/**
	 * Writes the records of the session bean with the given id. The comparison is strictly below
	 * the limit, so exactly 500 rows against a limit of 500 already gives TOOMANYRECORDS. A
	 * missing bean writes an empty object.
	 */
	public int getRecordsFromAppTable(String tableId) throws RemoteException, MXException {
	
		JSONObject params = mapWebUtil.getParamsAsJsonObject(
				getWebClientSession().getCurrentEvent().getValueString());
		
		UserInfo userInfo = getWebClientSession().getUserInfo();
		String shift = null;
		JSONObject response = new JSONObject();
		int queryLimit = getMaxQueryLimit();
		MboSetRemote tableRecordsSet = null;
		DataBean tableBean = getWebClientSession().getDataBean(tableId);
		
		if (tableBean != null) {
			tableRecordsSet = tableBean.getMboSet();
			
			if (tableRecordsSet.count() < queryLimit) {
				JSONArray recordsArray = tableRecordsSet != null ? getRecordsJSONArray(tableRecordsSet) : new JSONArray();
				response.put("records", recordsArray);
			} else {
				response.put("status", "TOOMANYRECORDS");

				JSONObject error = new JSONObject();
				error.put("group", "map");
				error.put("key", "maxlimitfornearby");
				error.put("params", queryLimit);
				response.put("error", error);
			}
			
		} 
		
		mapWebUtil.writeResponse(getWebClientSession().getResponse(), response.toString(),
                "text/html", "UTF-8");
		return 1;
	}
	
	/**
	 * Reads the bean with id tasks.
	 */
	public int getWOTaskRecords() throws RemoteException, MXException {
		return getRecordsFromAppTable("tasks");
	}
	
	/**
	 * Reads the bean with id multiAssetLocCI.
	 */
	public int getWOMultiAssetLocCIRecords() throws RemoteException, MXException {
		return getRecordsFromAppTable("multiAssetLocCI");
	}
	 
}
