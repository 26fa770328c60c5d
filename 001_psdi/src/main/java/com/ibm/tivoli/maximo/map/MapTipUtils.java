package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MapManager;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.util.HTML;
import psdi.util.MXException;

/**
 * Map tips: the templates of the active map of a site (kept until cleared), filled with a
 * record's values.
 */
public class MapTipUtils {

	/** A placeholder: an attribute, or relationship.attribute, in braces. */
	static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*)\\}");

	private static final String[] TEMPLATE_FIELDS = { "MAPTIPTEMPLATE", "MAPTIPSUMMARYTEMPLATE", "MOUSEOVERTEMPLATE" };

	/**
	 * Entries stay until clearMapTipTemplateCache. A changed map tip is not seen before then.
	 */
	private static final Map<String, MapTipTemplateData> templateCache = new ConcurrentHashMap<String, MapTipTemplateData>();

	/**
	 * The map tip templates of the object on the active map of the site; null when the site has
	 * no active map or the map has no tip for the object.
	 */
	public MapTipTemplateData getMapTipFor(String siteId, String mboName, UserInfo userInfo)
			throws RemoteException, MXException {
		// Keyed by site and object name, so each object of each site is loaded once.
		String key = siteId + "/" + mboName;
		MapTipTemplateData data = templateCache.get(key);
		if (data == null) {
			MapManagerRemote mapManager = MapManager.getMapManager(userInfo);
			// Lookups that find no map manager or no tip return null and are not cached, so they
			// query again next time.
			if (mapManager == null || mboName == null) {
				return null;
			}
			SqlFormat sqf = new SqlFormat(mapManager, "mapname = :mapname and objectname = :1");
			sqf.setObject(1, "MAPTIP", "OBJECTNAME", mboName.toUpperCase());
			MboSetRemote mapTips = mapManager.getMboSet("$MAPTIP_" + mboName, "MAPTIP", sqf.format());
			MboRemote mapTip = mapTips.getMbo(0);
			if (mapTip == null) {
				return null;
			}
			Map<String, String> templates = new HashMap<String, String>();
			for (String field : TEMPLATE_FIELDS) {
				templates.put(field, mapTip.getString(field));
			}
			data = new MapTipTemplateData(templates);
			// Two threads may load the same key at once. The later put wins, with the same data.
			templateCache.put(key, data);
		}
		return data;
	}

	/**
	 * The template of the field filled with the record's values (HTML-encoded); an override
	 * ({"attribute": name, "value": text}) gives the value of its attribute instead. Empty when
	 * there is no template.
	 */
	public String getMapTipData(MboRemote mbo, MapTipTemplateData template, UserInfo userInfo,
			String templateField, JSONArray mapTipOverrides) throws RemoteException, MXException {
		String text = template == null || mbo == null ? null : template.getTemplate(templateField);
		if (text == null) {
			return "";
		}
		Map<String, String> overrides = new HashMap<String, String>();
		if (mapTipOverrides != null) {
			for (Object o : mapTipOverrides) {
				JSONObject override = (JSONObject) o;
				// Override attributes are upper-cased to match the upper-cased placeholders.
				overrides.put(((String) override.get("attribute")).toUpperCase(), String.valueOf(override.get("value")));
			}
		}
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String attribute = m.group(1).toUpperCase();
			// An override wins over the record's own value. A placeholder such as
			// relationship.attribute is read through the relationship.
			String value = overrides.containsKey(attribute) ? overrides.get(attribute) : mbo.getString(attribute);
			// Values are HTML-encoded. quoteReplacement keeps "$" and "\" in a value from being
			// read as group references.
			m.appendReplacement(out, Matcher.quoteReplacement(HTML.encode(value)));
		}
		m.appendTail(out);
		return out.toString();
	}

	public void clearMapTipTemplateCache() {
		templateCache.clear();
	}
}
