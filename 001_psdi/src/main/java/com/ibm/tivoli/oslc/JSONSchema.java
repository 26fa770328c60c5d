/*
 * Collects schema parts through chained setters that return this; toJSON then writes them into an
 * ordered JSON object in a fixed key order: $schema, title, description, type, resource,
 * properties, required, pk, then the extended sections. Each property is stored under its own
 * name, so adding a second one with the same name replaces the first but keeps the first one's
 * position. toJSONByte serializes that object as UTF-8 bytes.
 */
package com.ibm.tivoli.oslc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * Builder of a JSON schema: title, description, type, the resource it describes, its properties
 * (in the order added, or sorted by name when order is needed), the required and primary key
 * properties and extended sections. With OAS compliance the vendor keys (resource, pk, extended
 * sections) are left out.
 */
public class JSONSchema {

	private String version;
	private boolean orderNeeded;
	/**
	 * Read only when orderNeeded is true: true sorts names A to Z ignoring case, false sorts them
	 * Z to A.
	 */
	private boolean sortAsc = true;
	private boolean oasSchemaCompliance;
	private String title;
	private String description;
	private String type;
	private String resource;
	/**
	 * LinkedHashMap keeps insertion order, which is the order written when no sorting is asked
	 * for.
	 */
	private Map<String, JSONProperty> properties = new LinkedHashMap<String, JSONProperty>();
	private List<String> required = new ArrayList<String>();
	private List<String> primaryKeys = new ArrayList<String>();
	private Map<String, JSONArtifact> extended = new LinkedHashMap<String, JSONArtifact>();

	public JSONSchema() {
	}

	public JSONSchema(String version, boolean orderNeeded) {
		this.version = version;
		this.orderNeeded = orderNeeded;
	}

	public JSONSchema(boolean orderNeeded, boolean sortAsc, boolean oasSchemaCompliance) {
		this.orderNeeded = orderNeeded;
		this.sortAsc = sortAsc;
		this.oasSchemaCompliance = oasSchemaCompliance;
	}

	public JSONSchema(String version, boolean orderNeeded, boolean sortAsc, boolean oasSchemaCompliance) {
		// The three-flag constructor sets the flags first; version is then set here, since that
		// constructor leaves it null.
		this(orderNeeded, sortAsc, oasSchemaCompliance);
		this.version = version;
	}

	public boolean isOrderNeeded() {
		return orderNeeded;
	}

	public JSONSchema title(String title) {
		this.title = title;
		return this;
	}

	public JSONSchema descripton(String description) {
		this.description = description;
		return this;
	}

	public JSONSchema type(String type) {
		this.type = type;
		return this;
	}

	public JSONSchema resource(String resource) {
		this.resource = resource;
		return this;
	}

	public JSONSchema addProperty(JSONProperty property) {
		properties.put(property.getPropName(), property);
		return this;
	}

	/**
	 * The schema of an object property added with its item schema, or null.
	 */
	public JSONSchema getProperty(String name) {
		JSONProperty property = properties.get(name);
		return property == null ? null : property.getItemSchema();
	}

	public JSONSchema addSubRequired(String name) {
		required.add(name);
		return this;
	}

	public JSONSchema addPrimaryKey(String name) {
		primaryKeys.add(name);
		return this;
	}

	public JSONSchema addExtendedSchema(String name, JSONArtifact schema) {
		extended.put(name, schema);
		return this;
	}

	public JSONObject toJSON() {
		JSONObject jo = new OrderedJSONObject();
		if (version != null) {
			jo.put("$schema", "http://json-schema.org/draft-" + version + "/schema#");
		}
		if (title != null) {
			jo.put("title", title);
		}
		if (description != null) {
			jo.put("description", description);
		}
		if (type != null) {
			jo.put("type", type);
		}
		if (resource != null && !oasSchemaCompliance) {
			jo.put("resource", resource);
		}
		List<String> names = new ArrayList<String>(properties.keySet());
		if (orderNeeded) {
			// The sort works on a copy of the names, so the map keeps its insertion order. For
			// example, Zeta, alpha and Beta come out as alpha, Beta, Zeta ascending and Zeta,
			// Beta, alpha descending.
			Comparator<String> byName = String.CASE_INSENSITIVE_ORDER;
			names.sort(sortAsc ? byName : byName.reversed());
		}
		JSONObject props = new OrderedJSONObject();
		for (String name : names) {
			props.put(name, properties.get(name).getJSON());
		}
		// properties is always written, as an empty object when nothing was added.
		jo.put("properties", props);
		if (!required.isEmpty()) {
			JSONArray ja = new JSONArray();
			ja.addAll(required);
			jo.put("required", ja);
		}
		if (!primaryKeys.isEmpty() && !oasSchemaCompliance) {
			JSONArray ja = new JSONArray();
			ja.addAll(primaryKeys);
			jo.put("pk", ja);
		}
		if (!oasSchemaCompliance) {
			// Each extended section becomes a top-level key; a section named like an earlier key,
			// such as title, overwrites that key.
			jo.putAll(extended);
		}
		return jo;
	}

	/**
	 * The schema as UTF-8 JSON text.
	 */
	public byte[] toJSONByte() {
		try {
			return toJSON().serialize().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// serialize declares IOException, so it is rethrown unchecked and callers need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}
}
