/*
 * Serializes business records into JSON for a map client and reads values back out of that JSON.
 * getMboSetAsJSONArray walks a set and calls getMboAsJSONObject for each record. That method
 * gathers an mxdata block (keys, unique id, object names, selected attribute values), LBS data,
 * GIS coordinates, an optional autolocate block taken from a related object, and a mouseover map
 * tip. Attribute selection merges a static, lazily built symbology cache, attributes reported by
 * the spatial service, and the object's own attributes, filtered by the per-instance
 * isPopulateRelatedAttributes flag and exclusion set. Linear-referencing work, map tips and
 * location history go to MapLinearUtils, MapTipUtils and LBSMapHelper.
 */
package com.ibm.tivoli.maximo.map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.interfaces.AutoLocatable;
import com.ibm.tivoli.maximo.map.interfaces.GISable;
import com.ibm.tivoli.maximo.map.interfaces.LBS;
import com.ibm.tivoli.maximo.map.mapman.app.MapManager;
import com.ibm.tivoli.maximo.map.mapman.app.SpatialMapConfServiceRemote;
import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;
import com.ibm.tivoli.maximo.util.mbo.MboSetIterator;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

import psdi.app.ticket.Ticket;
import psdi.mbo.DomainInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SYNONYMDomainInfo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Each instance owns its helpers, the related-attribute flag and the exclusion set, while the
 * symbology cache is static and shared by all instances.
 */
public class MapDataUtils {

	/**
	 * Top-level keys of the record JSON; lat and lng are read back by hasIfAnyGISInfo and by the
	 * autolocate check in getMboAsJSONObject.
	 */
	public static final String MXDATA = "mxdata";
	public static final String LNG_PROPERTY = "lng";
	public static final String LAT_PROPERTY = "lat";
	public static final String AUTOLOCATEDATA = "autolocate";
	public static final String GISDATA = "gisdata";
	public static enum PROVIDER {
		GMAPS, BINGMAPS, SPATIAL, OPENMAPS
	}

	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.map");

	private LBSMapHelper lbsHelper = new LBSMapHelper();
	private MapTipUtils mapTipUtils = new MapTipUtils();
	private MapLinearUtils mapLinearUtils = new MapLinearUtils();
	/**
	 * When false, getAttributeNamesFor serializes only persistent attributes; changed through
	 * setPopulateRelatedAttributes.
	 */
	private boolean isPopulateRelatedAttributes = false;

	/**
	 * This method and the three after it pass their arguments straight to MapLinearUtils and
	 * return its result unchanged.
	 */
	public Map<String, Integer> loadAttributesFromTemplate(String template,
			String objectName, MboRemote appMbo, UserInfo userInfo) throws MXException, RemoteException {
		return mapLinearUtils.loadAttributesFromTemplate(template, objectName, appMbo, userInfo);
	}


	public List<Long> getLinearGraphicsbyWhereClause(String whereClause, String objectName, MboRemote appMbo, UserInfo userInfo) throws RemoteException, MXException, ScriptException {
		return mapLinearUtils.getLinearGraphicsbyWhereClause(whereClause, objectName, appMbo, userInfo);
	}

	public String getLinearLayerGraphicInfo(MboRemote mbo, String objectname, String relationship, String msgTemplate, String mapName, UserInfo userinfo, Map<String, String> attributes) throws RemoteException, MXException{
		return mapLinearUtils.getLinearLayerGraphicInfo(mbo, objectname, relationship, msgTemplate, mapName, userinfo, attributes);
	}

	public String deleteLinearSegment(MboRemote appMbo, String objectName, String relationship, Map<String, String> attributes, UserInfo userinfo) throws RemoteException, MXException {
		return mapLinearUtils.deleteLinearSegment(appMbo, objectName, relationship, attributes, userinfo);
	}

	/**
	 * Returns null for anything that is not GISable, which getMboAsJSONObject reads as "no
	 * coordinates". Otherwise it starts from getGISDataFromGisable and adds isCoordLatLong and
	 * PLUSSISGIS where they apply; any failure while adding them is logged and the base JSON is
	 * still returned.
	 */
	public JSONObject getGISData(MboRemote currentMbo) throws RemoteException,
			MXException {
		if (currentMbo != null && currentMbo instanceof GISable) {
			GISable gisMbo = (GISable) currentMbo;
			JSONObject json = getGISDataFromGisable(gisMbo);
			// try to check for PLUSS (spatial) fields
			try {
				// check if has service address and has COORDINATE
				// value defined
				if (currentMbo instanceof AddressableMbo) {
					boolean hasSA = ((AddressableMbo) currentMbo).hasServiceAddress();
					if (hasSA) {
						MboRemote serviceAddress = ((AddressableMbo) currentMbo).getServiceAddress();
						// Java binds && tighter than ||, so this passes when the service address
						// has a non-empty ORGID, or when both TKSERVICEADDRESS coordinate sets are
						// non-empty and the record is a Ticket.
						if ((serviceAddress.getString("ORGID") != null && !serviceAddress.getString("ORGID").isEmpty())
								|| (!currentMbo.getMboSet("LATITUDEY", "TKSERVICEADDRESS").isEmpty()) 
								&& (!currentMbo.getMboSet("LATITUDEX", "TKSERVICEADDRESS").isEmpty())
								&& currentMbo instanceof Ticket){
							// The COORDINATE variable is read at the org/site level of the service
							// address; isCoordLatLong is true only for the exact value LATLONG.
							String coordinateType = ((Mbo)serviceAddress).getMboServer().getMaxVar().getString("COORDINATE",serviceAddress.getOrgSiteForMaxvar("COORDINATE"));
							json.put("isCoordLatLong",coordinateType.equals("LATLONG"));
						}		
					}
				}
				// The attribute is checked first so that objects without PLUSSISGIS simply add no
				// key.
				if (currentMbo.getThisMboSet().getMboSetInfo().getAttribute("PLUSSISGIS") != null) {
					json.put("PLUSSISGIS", currentMbo.getBoolean("PLUSSISGIS"));
				}
			} catch (Exception e) {
				logger.error("Failed to check for PLUSS (spatial) fields", e);
			}

			return json;
		} else {
			return null;
		}
	}

	/**
	 * With null input the result holds only an empty flags object, with no lat, lng or address
	 * keys; islbs is added only for LBS implementations.
	 */
	public JSONObject getGISDataFromGisable(GISable gisMbo)
			throws RemoteException, MXException {
		JSONObject currentRecordGISData = new JSONObject();
		JSONObject mboflags = new JSONObject();
		if (gisMbo != null) {
			currentRecordGISData.put(LAT_PROPERTY, gisMbo.getLatitudeY());
			currentRecordGISData.put(LNG_PROPERTY, gisMbo.getLongitudeX());
			currentRecordGISData.put("address", gisMbo.getAddressString());
			mboflags.put("readonly", gisMbo.isGISDataReadonly());
		}
		if (gisMbo instanceof LBS) {
			currentRecordGISData.put("islbs", true);
		}
		currentRecordGISData.put("flags", mboflags);
		return currentRecordGISData;
	}

	/**
	 * Null for records that are not LBS, so callers store a null lbsdata entry.
	 */
	public JSONObject getLBSData(MboRemote currentMbo) throws MXException,
			RemoteException {
		return (currentMbo != null && currentMbo instanceof LBS) ? lbsHelper
				.getLBSData((LBS) currentMbo) : null;
	}

	/**
	 * Builds the mxdata block: key attribute values, uid with name and value, mboName and
	 * extendsMboName, and an attributes map; a null record gives an empty object.
	 */
	public JSONObject getMXData(MboRemote currentMbo) throws RemoteException,
			MXException {
		JSONObject mxdataJson = new JSONObject();
		JSONObject mboinfo = new JSONObject();
		if (currentMbo != null) {
			MboSetInfo info = currentMbo.getThisMboSet().getMboSetInfo();
			// add key attributes
			String[] keys = info.getKeyAttributes();
			for (int i = 0; i < keys.length; i++) {
				mboinfo.put(keys[i], currentMbo.getMboValueData(keys[i])
						.getDataAsObject());
			}

			// add unique id
			JSONObject uidinfo = new JSONObject();
			uidinfo.put("name", currentMbo.getUniqueIDName());
			uidinfo.put("value", currentMbo.getUniqueIDValue());

			// collate the data for the current mbo record
			mxdataJson.put("uid", uidinfo);
			mxdataJson.put("mboInfo", mboinfo);
			String mboName = currentMbo.getName();
			// For LBSLABORVIEW, LBSCREWVIEW and UNASSIGNEDWORKVIEW the extends object becomes both
			// the reported mboName and the name used to pick attributes; other views keep their
			// own name, and non-views report their own name in both fields.
			if (info.isView()) {
				if (currentMbo.getName().equalsIgnoreCase("LBSLABORVIEW")
						|| currentMbo.getName().equalsIgnoreCase("LBSCREWVIEW")
						|| currentMbo.getName().equalsIgnoreCase(
								"UNASSIGNEDWORKVIEW")) {
					mxdataJson.put("mboName", info.getExtendsObject());
					mboName = info.getExtendsObject();
					mxdataJson.put("extendsMboName", info.getExtendsObject());
				} else {
					mxdataJson.put("mboName", currentMbo.getName());
					mxdataJson.put("extendsMboName", info.getExtendsObject());
				}
			} else {
				mxdataJson.put("mboName", currentMbo.getName());
				mxdataJson.put("extendsMboName", currentMbo.getName());
			}

			// add the attribute information for the current mbo
			// record
			JSONObject attributeJson = new JSONObject();
			Set<String> attrNames = getAttributeNamesFor(mboName, currentMbo);
			for (Iterator iterator = attrNames.iterator(); iterator.hasNext();) {
				String attrName = (String) iterator.next();
				// A failing attribute is logged and left out, so one bad value does not drop the
				// whole record.
				try {
					Object value = getInternalValue(currentMbo, attrName);
					attributeJson.put(attrName, value);
				} catch (Exception e) {
					logger.error("Failed to get attribute " + attrName + " internal value");
				}
			}

			// add the 'DESCRIPTION_LONGDESCRIPTION' attribute
			try {
				// Stored under a lowercase key, and only when non-empty.
				String longDescription = currentMbo.getString("DESCRIPTION_LONGDESCRIPTION");
				if (longDescription != null && !longDescription.isEmpty()) {
					attributeJson.put("description_longdescription", longDescription);
				}
			} catch (Exception e) {
				logger.error("Failed to get attribute DESCRIPTION_LONGDESCRIPTION internal value");
			}

			// are pluss fields
			Object objFeatureClassValue = null;
			String featureClass = null;
			// FeatureClass field
			objFeatureClassValue = attributeJson.get("plussfeatureclass");
			if (objFeatureClassValue != null) {
				featureClass = objFeatureClassValue.toString();

				MboSetRemote mapServiceLayerSet = MXServer.getMXServer().getMboSet("PLUSSMAPSERVICELAYER", currentMbo.getUserInfo());
				if (mapServiceLayerSet != null) {
					// Exact-match query on OBJECTNAME equal to the feature class; only the first
					// matching layer is used.
					mapServiceLayerSet.setQbe(new String[] { "OBJECTNAME" }, new String[] { featureClass });
					mapServiceLayerSet.setQbeExactMatch(true);
					int count = mapServiceLayerSet.count();
					if (count > 0) {
						MboRemote mboServiceLayer = mapServiceLayerSet.getMbo(0);
						// SOR field
						String systemRecord = mboServiceLayer.getString("PLUSSSYSTEMOFRECORD");
						attributeJson.put("systemRecord", systemRecord);
						// LayerName and LayerGroup fields
						String layerName = mboServiceLayer.getString("LAYERNAME");
						// LayerGroup
						if (layerName.contains("/")) {
							int indexSlash = layerName.lastIndexOf("/");
							attributeJson.put("layerGroup", layerName.substring(0, indexSlash));
							// LayerName
							attributeJson.put("layerName", layerName.substring(indexSlash + 1));
						} else {
							attributeJson.put("layerName", layerName);
							attributeJson.put("layerGroup", null);
						}
						String layerId = mboServiceLayer.getString("ID");
						attributeJson.put("layerId", layerId);
					}
					// Relationship - where
					MboSetRemote relSet = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", currentMbo.getUserInfo());
					// The relationship name is derived from the feature class, so "valve" looks up
					// "SPATIAL_VALVE"; whereClause is stored as "" when no relationship exists, so
					// the key is always present.
					String name = "SPATIAL_" + featureClass.toUpperCase();
					relSet.setQbe("NAME", name);
					relSet.setQbeExactMatch(true);
					MboRemote relMbo = relSet.getMbo(0);
					if (relMbo != null) {
						String whereClause = relMbo.getString("WHERECLAUSE");
						attributeJson.put("whereClause", whereClause);
					} else {
						attributeJson.put("whereClause", "");
					}
					// Both lookup sets are closed here once their values have been copied into the
					// JSON.
					relSet.close();
					mapServiceLayerSet.close();
				}
			}

			mxdataJson.put("attributes", attributeJson);
		}
		return mxdataJson;
	}

	/**
	 * Returns the union, all lowercased, of the unique id name, the symbology attributes
	 * configured for mboName, the spatial service's linkable attributes, and the object's
	 * attributes that pass the exclusion and persistence filter.
	 */
	private Set<String> getAttributeNamesFor(String mboName, MboRemote mbo)
			throws RemoteException, MXException {
		Set<String> attrNames = new HashSet<String>();

		// always include unique id
		attrNames.add(mbo.getUniqueIDName().toLowerCase());

		UserInfo userInfo = mbo.getUserInfo();

		MboRemote mapManager = null;
		// Passing the record itself when it is a MapManager lets getSymbologyConfigObject skip
		// fetching one; the symbology map is cached, so calling it twice costs one build.
		if (mbo instanceof MapManager) {
			mapManager = mbo;
		}
		// get from symbology settings
		if (getAllSymbologyAttributes(userInfo, mapManager).containsKey(
				mboName.toLowerCase())) {
			attrNames.addAll(getAllSymbologyAttributes(userInfo, mapManager)
					.get(mboName.toLowerCase()));
		}
		// get attributes from Spatial; any failure here is treated as Spatial not being available
		try {
			// if Spatial is installed get the MBO attributes that have a spatial link
			SpatialMapConfServiceRemote svc = (SpatialMapConfServiceRemote) MXServer
					.getMXServer().lookup("PLUSSGIS");
			Set<String> strings = svc.getMboLinkableAttributes(mboName, mbo.getUserInfo());

			// add the attribute names
			 for(String string: strings){
				 attrNames.add(string.toLowerCase());
			 }

			// list of attributes that should not be serialized
			attributesNotSerializeSet.addAll(svc.getNotSerializeAttributes());

		} catch (Exception e) {
			logger.debug("Spatial service was not found");

		}
		// add all non-system attributes
		Iterator<MboValueInfo> iter = mbo.getThisMboSet().getMboSetInfo()
				.getAttributes();
		while (iter.hasNext()) {
			MboValueInfo attName = iter.next();
			String attributeName = attName.getAttributeName().toLowerCase();
			// Reduces to: not excluded, and either related attributes are enabled or the attribute
			// is persistent.
			if (!attributesNotSerializeSet.contains(attributeName)
					&& (isPopulateRelatedAttributes ||
							// only non-related MVs
							(!isPopulateRelatedAttributes && attName.isPersistent()))) {
				attrNames.add(attributeName);
			}
		}

		return attrNames;

	}

	// attributes that are never serialized; filled from the Spatial service when available
	private String[] attributesNotSerializeArray =	new String[0];
	private Set<String> attributesNotSerializeSet = new HashSet<String>(Arrays.asList(attributesNotSerializeArray));

	/**
	 * Returns the value of the attribute as a 'primitive' in order to include
	 * it in a JSONObject
	 *
	 * @param mbo
	 * @param attrName
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected Object getInternalValue(MboRemote mbo, String attrName)
			throws RemoteException, MXException {
		// Starts as "", so an attribute with no metadata or a null value is returned as an empty
		// string rather than omitted.
		Object value = "";
		// skip null fields so they are not sent to the map
		if (mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attrName) != null
				&& !mbo.isNull(attrName)) {
			int type = mbo.getThisMboSet().getMboSetInfo()
					.getAttribute(attrName).getTypeAsInt();
			// The type code picks the getter: 0 to 2 string, 6 and 7 int, 8 float, 9 to 11 double,
			// 12 boolean, 19 long, and any other code the string form.
			switch (type) {
			case 0:
			case 1:
			case 2:
				value = mbo.getString(attrName);
				break;
			case 6:
			case 7:
				value = mbo.getInt(attrName);
				break;
			case 8:
				value = mbo.getFloat(attrName);
				break;
			case 9:
			case 10:
			case 11:
				value = mbo.getDouble(attrName);
				break;
			case 19:
				value = mbo.getLong(attrName);
				break;
			case 12:
				value = mbo.getBoolean(attrName);
				break;
			default:
				// get the String value so that it is converted correctly
				value = mbo.getString(attrName);
			}
			// get SYNONYM internal value
			DomainInfo di = mbo.getThisMboSet().getMboSetInfo()
					.getAttribute(attrName).getDomainInfo();
			// Synonym values are translated to their internal value; the String cast needs the
			// value to be a String at this point, otherwise the ClassCastException reaches
			// getMXData, which logs it and skips the attribute.
			if (di != null && di instanceof SYNONYMDomainInfo) {
				value = MXServer.getMXServer().getMaximoDD().getTranslator()
						.toInternalString(di.getName(), (String) value);
			}
		}
		return value;
	}

	/**
	 * HTML-decodes the text before parsing; returns null after logging when parsing throws
	 * IOException.
	 */
	public JSONObject getParamsAsJsonObject(String jsonAsString) {
		JSONObject params = null;
		try {
			params = JSONObject.parse(HTML.decode(jsonAsString));
		} catch (IOException e1) {
			logger.error("Failed to convert string to json '" + jsonAsString
					+ "'", e1);
		}
		return params;
	}

	/**
	 * Same decode-then-parse as getParamsAsJsonObject, but for arrays; returns null when parsing
	 * throws IOException.
	 */
	public JSONArray getParamsAsJsonArray(String jsonAsString) {
		JSONArray params = null;
		try {
			params = JSONArray.parse(HTML.decode(jsonAsString));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return params;
	}

	/**
	 * One JSON object per record, in iterator order.
	 */
	public JSONArray getMboSetAsJSONArray(MboSetRemote mboSet)
			throws RemoteException, MXException {
		JSONArray records = new JSONArray();
		MboSetIterator mboSetIter = new MboSetIterator(mboSet);
		while (mboSetIter.hasNext()) {
			MboRemote mbo = mboSetIter.next();
			JSONObject recordData = getMboAsJSONObject(mbo);
			// Matched case-sensitively here; only these records get an activityid array of their
			// waiting assignments.
			if (mbo.getName().equals("UNASSIGNEDWORKVIEW")) {
				recordData.put("activityid", getActivityIdString(mbo));
			}
			records.add(recordData);
		}
		return records;
	}

	public JSONObject getMboAsJSONObject(MboRemote mbo) throws RemoteException,
			MXException {
		return getMboAsJSONObject(mbo, true);
	}

	/**
	 * The autolocate flag is false for nested calls from setJSONAutoLocateAttributes, so an
	 * autolocate object never gets an autolocate block of its own and recursion stops after one
	 * level.
	 */
	private JSONObject getMboAsJSONObject(MboRemote mbo, boolean autolocate)
			throws RemoteException, MXException {
		JSONObject recordData = new JSONObject();

		// Get GIS Data
		JSONObject gisData = getGISData(mbo);

		// Set gis and MXData
		setGisableAttributes(mbo, recordData, gisData);

		// If there is no gis data and there is an autolocatable attribute
		// then use that instead
		if (autolocate
				&& (gisData == null || (gisData.get(LAT_PROPERTY) == null || gisData
						.get(LNG_PROPERTY) == null))) {
			setJSONAutoLocateAttributes(mbo, recordData);
		}

		// Must run after setGisableAttributes, because the mouseover template is chosen from the
		// mboName already stored in mxdata.
		setMouseoverData(mbo, recordData);

		return recordData;
	}

	/**
	 * Null LBS or GIS data is still put, so those keys are present with null values.
	 */
	public void setGisableAttributes(MboRemote mbo, JSONObject recordData,
			JSONObject gisData) throws RemoteException, MXException {
		// Set MXData
		recordData.put(MXDATA, getMXData(mbo));
		// Set LBSData
		recordData.put("lbsdata", getLBSData(mbo));
		// Set GISData (when present)
		recordData.put(GISDATA, gisData);
	}

	/**
	 * Returns true only when the record is AutoLocatable and its autolocate object is non-null.
	 */
	public Boolean setJSONAutoLocateAttributes(MboRemote mbo,
			JSONObject recordData) throws MXException, RemoteException {
		Boolean hasAutolocate = false;
		if (mbo instanceof AutoLocatable) {
			MboRemote alMbo = ((AutoLocatable) mbo).getAutoLocateObject();
			if (alMbo != null) {
				JSONObject autoLocateRecordData = getMboAsJSONObject(alMbo,
						false);
				hasAutolocate = true;
				recordData.put(AUTOLOCATEDATA, autoLocateRecordData);
			}
		}
		return hasAutolocate;
	}

	/**
	 * True when the record's own gisdata has both lat and lng, or else when its autolocate block's
	 * gisdata has both; every other case gives false.
	 */
	public boolean hasIfAnyGISInfo(JSONObject recordData) {
		JSONObject gisData = (JSONObject) recordData.get(GISDATA);
		if (gisData != null && (gisData.get(LAT_PROPERTY) != null)
				&& (gisData.get(LNG_PROPERTY) != null)) {
			return true;
		} else {
			JSONObject autolocateData = (JSONObject) recordData
					.get(AUTOLOCATEDATA);
			if (autolocateData != null) {
				JSONObject autolocateGisData = (JSONObject) autolocateData
						.get(GISDATA);
				if ((autolocateGisData != null && (autolocateGisData
						.get(LAT_PROPERTY) != null))
						&& (autolocateGisData.get(LNG_PROPERTY) != null)) {
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Null until the first getAllSymbologyAttributes call; after that it is shared by all
	 * instances and users.
	 */
	private static Map<String, Set<String>> symbolCache = null;

	/**
	 * Maps each layer id to the lowercased ids of its symbologies that carry a type key; layers
	 * with none are left out. Once built, later calls return the cached map whatever the
	 * arguments. A null configuration throws before caching, so the next call tries again.
	 */
	public static Map<String, Set<String>> getAllSymbologyAttributes(
			UserInfo userInfo, MboRemote mapManager) throws MXException,
			RemoteException {
		if (symbolCache == null) {
			Map<String, Set<String>> map = new HashMap<String, Set<String>>();

			JSONObject symbologyConf = getSymbologyConfigObject(userInfo,
					mapManager);
			JSONArray layers = (JSONArray) symbologyConf.get("layers");
			for (int i = 0; i < layers.size(); i++) {
				JSONObject layer = (JSONObject) layers.get(i);
				String objectName = (String) layer.get("id");
				Set<String> attrNames = new HashSet<String>();
				if (layer.containsKey("symbologies")) {
					JSONArray symbologies = (JSONArray) layer
							.get("symbologies");
					for (int j = 0; j < symbologies.size(); j++) {
						JSONObject symbology = (JSONObject) symbologies
								.get(j);
						if (symbology.containsKey("type")) {
							// Example: layer {id:"workorder", symbologies:[{id:"STATUS",
							// type:...}]} yields "workorder" mapped to {"status"};
							// getAttributeNamesFor looks up lowercased object names, so only
							// lowercase layer ids match there.
							attrNames.add(((String) symbology.get("id"))
									.toLowerCase());
						}
					}
				}

				if (attrNames.size() > 0) {
					if (!map.containsKey(objectName)) {
						map.put(objectName, new HashSet<String>());
					}
					map.get(objectName).addAll(attrNames);
				}
			}

			symbolCache = map;
		}
		return symbolCache;
	}

	/**
	 * Uses the given MapManager or fetches one for the user, reads MAPSYMBOLOGYCONFIG and parses
	 * it; any failure is logged and null returned.
	 */
	public static JSONObject getSymbologyConfigObject(UserInfo userInfo,
			MboRemote mapManager) {

		InputStream is = null;
		JSONObject symbologyConf = null;
		try {

			if (mapManager == null) {
				mapManager = MapManager
						.getMapManager(userInfo);
			}
			String isStr = mapManager.getString("MAPSYMBOLOGYCONFIG");
			// strip comments while keeping quoted strings
			isStr = isStr.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "$1");
			symbologyConf = JSONObject.parse(isStr);
		} catch (Exception e) {
			logger.error("Failed to get maximo map symbology configuration", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return symbologyConf;
	}

	/**
	 * Reads back the mboName stored by getMXData; null when there is no mxdata block.
	 */
	public String getObjectNameFromRecordData(JSONObject recordData) {
		String objectName = null;
		JSONObject mxData = (JSONObject) recordData.get("mxdata");
		if (mxData != null) {
			objectName = (String) mxData.get("mboName");
		}
		return objectName;
	}

	public Long getObjectIdFromRecordData(JSONObject recordData) {
		Long objectId = null;
		JSONObject mxData = (JSONObject) recordData.get("mxdata");
		if (mxData != null) {
			JSONObject uid = (JSONObject) mxData.get("uid");
			if (uid != null) {
				// The cast needs the unique id value to have been stored as a Long.
				objectId = (Long) uid.get("value");
			}
		}
		return objectId;
	}

	/**
	 * The template is chosen by the user's insert site and the object name, then rendered from the
	 * named template field.
	 */
	public String getMapTipData(MboRemote mbo, String mboName, String templateField, UserInfo userInfo,
			JSONArray mapTipOverrides) throws RemoteException, MXException {

		MapTipTemplateData maptipTemplate = mapTipUtils.getMapTipFor(
				userInfo.getInsertSite(), mboName, userInfo);

		String mapTipData = mapTipUtils.getMapTipData(mbo, maptipTemplate, userInfo, templateField,
				mapTipOverrides);

		return mapTipData;
	}

	/**
	 * For the three views the map tip is rendered from the first related LABOR, AMCREW or
	 * WORKORDER record, falling back to the view record when none exists.
	 */
	private void setMouseoverData(MboRemote mbo, JSONObject recordData)
			throws RemoteException, MXException {
		UserInfo userInfo = mbo.getUserInfo();
		MboRemote refMbo = null;
		MboSetInfo info = mbo.getThisMboSet().getMboSetInfo();
		if (info.isView()) {
			MboRemote extendsMbo = null;
			if (mbo.getName().equalsIgnoreCase("LBSLABORVIEW")) {
				MboSetRemote laborMboSet = mbo.getMboSet("LABOR");
				extendsMbo = laborMboSet.getMbo(0);
			}
			if (mbo.getName().equalsIgnoreCase("LBSCREWVIEW")) {
				MboSetRemote crewMboSet = mbo.getMboSet("AMCREW");
				extendsMbo = crewMboSet.getMbo(0);
			}
			if (mbo.getName().equalsIgnoreCase("UNASSIGNEDWORKVIEW")) {
				MboSetRemote woMboSet = mbo.getMboSet("WORKORDER");
				extendsMbo = woMboSet.getMbo(0);
			}
			if (extendsMbo != null) {
				refMbo = extendsMbo;
			} else {
				refMbo = mbo;
			}
		} else {
			refMbo = mbo;
		}

		recordData.put(
				"mouseover",
				getMapTipData(refMbo, getObjectNameFromRecordData(recordData),
						"MOUSEOVERTEMPLATE", userInfo, null));
	}

	/**
	 * The helper's value is multiplied by 1000 to turn seconds into milliseconds: with 300, the
	 * result is five minutes before the server time.
	 */
	public Date getMinimumLastUpdateTimestamp() throws RemoteException {
		return new Date(MXServer.getMXServer().getDate().getTime()
				- lbsHelper.getMaxTimeSinceLastUpdate() * 1000);
	}

	public void clearMapTipTemplateCache() {
		mapTipUtils.clearMapTipTemplateCache();
	}

	/**
	 * Collects assignments on the same site and work order whose status is a synonym of WAITASGN,
	 * each as "ASSIGN:" plus its unique id, so id 42 becomes "ASSIGN:42".
	 */
	private JSONArray getActivityIdString(MboRemote unassignedWoMbo)
			throws RemoteException, MXException {
		JSONArray activityIdArray = new JSONArray();
		if (unassignedWoMbo != null) {
			MboSetRemote assignmentSet = unassignedWoMbo
					.getMboSet(
							"$ASSIGNMENT",
							"ASSIGNMENT",
							"siteid=:siteid and wonum=:wonum and status in (select value from synonymdomain "
									+ "where maxvalue = 'WAITASGN' and domainid = 'ASSTAT')");
			// Marked discardable and reset so the set is fetched fresh before the loop, which runs
			// until getMbo returns null.
			assignmentSet.setFlag(MboConstants.DISCARDABLE, true);
			assignmentSet.reset();
			MboRemote assignment = null;
			for (int i = 0; (assignment = assignmentSet.getMbo(i)) != null; i++) {
				activityIdArray.add("ASSIGN:"
						+ assignment.getUniqueIDValue());
			}
		}
		return activityIdArray;
	}

	/**
	 * Reuses the same record JSON as the main map before asking the helper for history between the
	 * two dates; null for records that are not LBS.
	 */
	public JSONArray getLBSAuditData(MboRemote currentMbo, Date startDate,
			Date endDate) throws MXException, RemoteException {
		if (currentMbo != null && currentMbo instanceof LBS) {
			// Reuse json generated to display on main map
			JSONObject recordData = getMboAsJSONObject(currentMbo);
			return lbsHelper.getLBSAuditData(currentMbo, recordData, startDate,
					endDate);
		} else {
			return null;
		}
	}

	public double convertMeasure(double measure, String unitSource,
			String unitDestiny) {
		return mapLinearUtils.convertMeasure(measure, unitSource, unitDestiny);
	}

	public void setPopulateRelatedAttributes(boolean isPopulateRelatedAttributes) {
		this.isPopulateRelatedAttributes = isPopulateRelatedAttributes;
	}

	/**
	 * Linear support counts as installed only when the server's license keys contain LINEAR.
	 */
	public static boolean isLinearInstalled() throws MXException,
			RemoteException {
		// check if license exists
		HashSet hash = MXServer.getMXServer().getLicenseKeys();
		return hash.contains("LINEAR");
	}


	/**
	 * Reads ISLINEAR and PLUSSISGIS from an ASSET record, or from the first related ASSET of any
	 * other record except MapManager. Only when both are true and linear support is installed does
	 * it convert the asset's and the target's measures to the map unit and rebase the target on
	 * the asset start. The same object that was passed in is changed and returned.
	 */
	public JSONObject calculateLinearTargetSegment(MboRemote appMbo, String mapMeasureUnit, JSONObject linearObjTarget)
		throws RemoteException, MXException {
		boolean isLinear = false;
		boolean isGis = false;
		MboRemote relatedAsset = null;
		if (appMbo != null && !appMbo.getName().equalsIgnoreCase(
						"MapManager")) {
			if (appMbo.getName().equalsIgnoreCase(
					"ASSET")) {
				if (appMbo.getThisMboSet().getMboSetInfo().getAttribute("ISLINEAR") != null) {
					isLinear = (boolean) appMbo.getBoolean("ISLINEAR");
				}
				if (appMbo.getThisMboSet().getMboSetInfo().getAttribute("PLUSSISGIS") != null) {
					isGis = (boolean) appMbo.getBoolean("PLUSSISGIS");
				}

			} else {
				MboSetRemote relatedAssetSet = null;
				// Records without an ASSET relationship throw here; the exception is ignored and
				// both flags stay false.
				try {
					// it tries to get the asset
					// attribute, this mbo
					// can or not have this relationship
					relatedAssetSet = appMbo.getMboSet("ASSET");
				} catch (Exception e) {
				}
				if (relatedAssetSet != null
						&& !relatedAssetSet.isEmpty()) {
					// for WORKORDERS
					relatedAsset = relatedAssetSet.getMbo(0);
					if (relatedAsset.getThisMboSet()
							.getMboSetInfo()
							.getAttribute("ISLINEAR") != null) {
						isLinear = (boolean) relatedAsset.getBoolean("ISLINEAR");
					}
					if (relatedAsset.getThisMboSet()
							.getMboSetInfo()
							.getAttribute("PLUSSISGIS") != null) {
						isGis = (boolean) relatedAsset.getBoolean("PLUSSISGIS");
					}
				}
			}
		}

		boolean isLinearInstalled = isLinearInstalled();

		if (appMbo != null && isLinear && isGis && isLinearInstalled) {
			// Measures come from the related asset when one was found, otherwise from the record
			// itself.
			MboRemote assetMbo = appMbo;
			if (relatedAsset != null) {
				assetMbo = relatedAsset;
			}

			double startMeasureAsset = assetMbo.getDouble("STARTMEASURE");
			double endMeasureAsset = assetMbo.getDouble("ENDMEASURE");
			String measureUnitAsset = null;

			// If template mbo is WORKORDER,
			// this method gets corresponding
			// asset
			MboRemote linearMbo = appMbo;
			// For work orders the linear reference method is read from the asset rather than from
			// the work order.
			if (appMbo.isBasedOn("WORKORDER")) {
				linearMbo = assetMbo;
			}
			// Convert asset's measure to
			// map's measure unit
			MboSetRemote linearRefMethodSet = linearMbo.getMboSet(
					"$lrmrela", "LINEARREFMETHOD",
					"lrm=:lrm");
			MboRemote linearRefMethod = linearRefMethodSet.getMbo(0);
			// Without a matching linear reference method the asset's measures are taken to be in
			// METER.
			if (linearRefMethod != null) {// exists linear
				// reference method
				// template
				measureUnitAsset = linearRefMethod
						.getString("MEASUREUNITID");
			} else {// uses default "METER" has
				// measure unit for asset
				measureUnitAsset = "METER";
			}
			// convert start and end measure
			// to map measure unit
			if (mapMeasureUnit != null) {
				startMeasureAsset = convertMeasure(
						startMeasureAsset,
						measureUnitAsset, mapMeasureUnit);
				endMeasureAsset = convertMeasure(
						endMeasureAsset,
						measureUnitAsset, mapMeasureUnit);
			}


			// convert start and end measure to map measure unit
			Double startMeasure = Double.valueOf((String) linearObjTarget.get("start"));
			Double endMeasure = Double.valueOf((String) linearObjTarget.get("end"));

			// in theory, start measure unit and
			// end measure unit are the same
			String startMeasureUnit = (String) linearObjTarget.get("measureUnitId");
			String endMeasureUnit = (String) linearObjTarget.get("measureUnitId");
			if (mapMeasureUnit != null) {
				startMeasure = convertMeasure(startMeasure,
						startMeasureUnit, mapMeasureUnit);
				endMeasure = convertMeasure(endMeasure,
						endMeasureUnit, mapMeasureUnit);
			}

			// check if start and end
			// measures fit into asset
			// total measures
			if (startMeasure >= startMeasureAsset
					&& endMeasure <= endMeasureAsset) {
				startMeasure = startMeasure
						- startMeasureAsset;
				endMeasure = endMeasure
						- startMeasureAsset;
			} else {
				logger.warn("The linear segment object"
						+ " is outside the linear feature object measurements");
				logger.warn(
						"startSegMeasure: " + startMeasure + " startMeasureAsset: " + startMeasureAsset);
				logger.warn(
						"endSegMeasure: " + endMeasure + " endMeasureAsset: " + endMeasureAsset);
			}

			linearObjTarget.put("calculatedStartMeasure", startMeasure);
			linearObjTarget.put("calculatedEndMeasure",endMeasure);
		}
		return linearObjTarget;
	}
}
