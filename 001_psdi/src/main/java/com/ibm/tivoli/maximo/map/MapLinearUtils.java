package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.script.ScriptException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Linear layers of the map: the segments (records with a start and end measure) drawn along a
 * linear asset, their label and information templates, and measure units.
 */
public class MapLinearUtils {

	/** Meters in one unit of each measure unit. */
	private static final Map<String, Double> METERS = new HashMap<String, Double>();
	static {
		// Plural and singular names map to the same factor. Look-ups are upper-cased, so case does
		// not matter.
		METERS.put("METER", 1.0);
		METERS.put("METERS", 1.0);
		METERS.put("KILOMETER", 1000.0);
		METERS.put("KILOMETERS", 1000.0);
		METERS.put("CENTIMETER", 0.01);
		METERS.put("FEET", 0.3048);
		METERS.put("FOOT", 0.3048);
		METERS.put("YARD", 0.9144);
		METERS.put("INCH", 0.0254);
		METERS.put("MILE", 1609.344);
		METERS.put("MILES", 1609.344);
	}

	/**
	 * The attributes of the object that the template's {ATTRIBUTE} placeholders name, in their
	 * order, each with its type (MboValueInfo.getTypeAsInt); a name the object lacks is refused.
	 */
	public Map<String, Integer> loadAttributesFromTemplate(String template, String objectName, MboRemote appMbo,
			UserInfo userInfo) throws MXException, RemoteException {
		// A linked map keeps the placeholders in template order. A repeated placeholder keeps its
		// first position.
		Map<String, Integer> attributes = new LinkedHashMap<String, Integer>();
		MboSetInfo info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
		// A null template has no placeholders and gives an empty map.
		Matcher m = MapTipUtils.PLACEHOLDER.matcher(template == null ? "" : template);
		while (m.find()) {
			String name = m.group(1).toUpperCase();
			MboValueInfo mvi = info == null ? null : info.getMboValueInfo(name);
			// When the object itself is unknown, every placeholder is refused. With no
			// placeholders, nothing is checked.
			if (mvi == null) {
				throw new MXApplicationException("system", "noattribute", new Object[] { name, objectName });
			}
			attributes.put(name, mvi.getTypeAsInt());
		}
		return attributes;
	}

	/**
	 * The unique ids of the object's records that the where clause selects (its :attributes are
	 * the application record's values).
	 */
	public List<Long> getLinearGraphicsbyWhereClause(String whereClause, String objectName, MboRemote appMbo,
			UserInfo userInfo) throws RemoteException, MXException, ScriptException {
		List<Long> ids = new ArrayList<Long>();
		MboSetRemote set = MXServer.getMXServer().getMboSet(objectName, userInfo);
		// SqlFormat fills the clause's :attributes from the application record. Without one, the
		// clause is used as given.
		set.setWhere(appMbo == null ? whereClause : new SqlFormat(appMbo, whereClause).format());
		set.reset();
		MboRemote mbo;
		for (int i = 0; (mbo = set.getMbo(i)) != null; i++) {
			ids.add(mbo.getUniqueIDValue());
		}
		// The set is closed once the ids are read, so only the ids leave this method.
		set.close();
		return ids;
	}

	/**
	 * The template field (INFOATTRIBUTESTEMPLATE or IDLABEL) of the map's linear layer of the
	 * object and relationship, filled with the segment's attribute values; empty when the map
	 * has no such layer.
	 */
	public String getLinearLayerGraphicInfo(MboRemote mbo, String objectname, String relationship, String msgTemplate,
			String mapName, UserInfo userinfo, Map<String, String> attributes) throws RemoteException, MXException {
		MboSetRemote layers = MXServer.getMXServer().getMboSet("LINEARLAYER", userinfo);
		SqlFormat sqf = new SqlFormat(userinfo, "mapname = :1 and objectname = :2 and relationship = :3");
		sqf.setObject(1, "LINEARLAYER", "MAPNAME", mapName);
		sqf.setObject(2, "LINEARLAYER", "OBJECTNAME", objectname);
		sqf.setObject(3, "LINEARLAYER", "RELATIONSHIP", relationship);
		layers.setWhere(sqf.format());
		layers.reset();
		// Only the first matching layer is used. With no layer, the template is empty and so is
		// the result.
		MboRemote layer = layers.getMbo(0);
		String template = layer == null ? "" : layer.getString(msgTemplate);
		layers.close();
		Map<String, String> values = new HashMap<String, String>();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			// Keys are upper-cased, so placeholders match regardless of case.
			values.put(e.getKey().toUpperCase(), e.getValue());
		}
		Matcher m = MapTipUtils.PLACEHOLDER.matcher(template);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = values.get(m.group(1).toUpperCase());
			// A missing value becomes empty text. quoteReplacement keeps "$" and "\" in a value
			// from being read as group references.
			m.appendReplacement(out, Matcher.quoteReplacement(HTML.encode(value == null ? "" : value)));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Deletes the application record's related records (through the relationship) whose
	 * attributes have the given values, and saves; "success", or "fail" when none matched.
	 */
	public String deleteLinearSegment(MboRemote appMbo, String objectName, String relationship,
			Map<String, String> attributes, UserInfo userinfo) throws RemoteException, MXException {
		MboSetRemote segments = appMbo.getMboSet(relationship);
		boolean deleted = false;
		MboRemote segment;
		for (int i = 0; (segment = segments.getMbo(i)) != null; i++) {
			// A segment matches only when it is of the object and every given attribute equals its
			// value. An empty attribute map matches every segment of the object.
			boolean matches = segment.isBasedOn(objectName);
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				matches = matches && e.getValue().equals(segment.getString(e.getKey()));
			}
			if (matches) {
				segment.delete();
				deleted = true;
			}
		}
		// The save happens only when something was deleted.
		if (deleted) {
			segments.save();
		}
		return deleted ? "success" : "fail";
	}

	/**
	 * The measure in the destination unit; unchanged when a unit is unknown.
	 */
	public double convertMeasure(double measure, String unitSource, String unitDestiny) {
		Double from = unitSource == null ? null : METERS.get(unitSource.toUpperCase());
		Double to = unitDestiny == null ? null : METERS.get(unitDestiny.toUpperCase());
		if (from == null || to == null) {
			return measure;
		}
		// For example, 2 MILE to KILOMETER gives 2 × 1609.344 / 1000 = 3.218688.
		return measure * from / to;
	}
}
