/*
 * Builds one property entry of a JSON schema as a JSONObject through chained setters, each writing
 * a keyword into the shared property map and returning this. When oasSchemaCompliance is true,
 * setters for non-standard keys such as cardinality, usage, subType, relation and scale return
 * without writing, and remarks are stored as the description instead. Default values are converted
 * to the declared type whichever of setType and setDefValue runs second. A nested JSONSchema
 * passed to setItem is merged at once or kept in itemSchema until setType or getJSON merges it,
 * depending on its order flag and the current type.
 */
package com.ibm.tivoli.oslc;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Set;
import java.util.regex.Pattern;

public class JSONProperty {

	/**
	 * setType, setItem, setSchema and getJSON can replace this map outright, dropping every key
	 * set before.
	 */
	private JSONObject property = new JSONObject();
	/**
	 * Nested schema waiting to be merged once the type is known, or until getJSON for ordered
	 * schemas.
	 */
	private JSONSchema itemSchema;
	private String propName;
	private boolean oasSchemaCompliance = false;

	public JSONProperty(String propName, boolean oasSchemaCompliance) {
		this.propName = propName;
		this.oasSchemaCompliance = oasSchemaCompliance;
	}
	
	public JSONProperty(String propName, boolean persistent, boolean oasSchemaCompliance) {
		this.propName = propName;
		this.setPersistent(persistent);
		this.oasSchemaCompliance = oasSchemaCompliance;
	}
	
	public Pattern getPattern() {
		return (Pattern) property.get("pattern");
	}

	public JSONProperty setPattern(Pattern patt) {
		property.put("pattern", patt);
		return this;
	}

	public String getCardinality() {
		return (String) property.get("cardinality");
	}

	public JSONProperty setCardinality(String cardinality) {
		if(oasSchemaCompliance)
			return this;
		property.put("cardinality", cardinality);
		return this;
	}

	public String getPropName() {
		return propName;
	}

	public JSONProperty setPropName(String propName) {
		this.propName = propName;
		return this;
	}

	public String getType() {
		return (String) property.get("type");
	}

	/**
	 * A stored default is converted again for the new type: default "5" set while the type was
	 * unknown becomes Integer 5 once the type is "integer".
	 */
	public JSONProperty setType(String type) {
		property.put("type", type);


		// check for default value If it is present then set that as well.
		Object defValue = this.getDefValue();
		if (defValue != null) {
			setDefaultValue(type, defValue);
		}

		// An unordered item schema held by setItem because the type was unknown is merged here;
		// ordered ones wait for getJSON.
		if ((itemSchema != null) && (!itemSchema.isOrderNeeded())) {
			
			if ("object".equals(type)) {
				// Replacing the map discards type, default and every other key written so far.
				property = itemSchema.toJSON();
			} else if ("array".equals(type)) {
				property.put("items", itemSchema.toJSON());
			} 
		} 
		
		return this;
	}


	public String getDescription() {
		return (String) property.get("description");
	}

	public JSONProperty setDescription(String description) {
		property.put("description", description);
		return this;
	}

	public Object getDefValue() {
		return property.get("default");
	}

	/**
	 * With no type yet, or a null value, the raw value is stored and setType converts it later.
	 */
	public JSONProperty setDefValue(Object defValue) {
		String valueType = getType();
		if (valueType != null && defValue != null) {
			setDefaultValue(valueType, defValue);
		} else {
			property.put("default", defValue);
		}
		return this;
	}

	public String getTitle() {
		return (String) property.get("title");
	}

	public JSONProperty setTitle(String title) {
		property.put("title", title);
		return this;
	}

	public String getRemarks() {
		return (String) property.get("remarks");
	}

	public JSONProperty setRemarks(String remarks) {
		// Under compliance this overwrites any description already set.
		if(oasSchemaCompliance)
			return setDescription(remarks);
		property.put("remarks", remarks);
		return this;
	}

	public JSONArray getUsage() {
		return (JSONArray) property.get("usage");
	}

	
	/**
	 * Appends to any existing array, so repeated calls accumulate and duplicates are kept.
	 */
	public JSONProperty setUsage(String ...usage) {
		if(oasSchemaCompliance)
			return this;
		JSONArray usageArr = (JSONArray) property.get("usage");
		if(usageArr == null) {
			usageArr = new JSONArray();
			property.put("usage", usageArr);
		}
		
		for (String uri : usage) {
			usageArr.add(uri);
		}
		return this;
	}
	
	public JSONProperty propName(String propName) {
		this.propName = propName;
		return this;
	}
	
	
	/**
	 * Any key may be written, including standard ones like "type", which it overwrites.
	 */
	public JSONProperty addAdditionalProperty(String key, Object value) {
		if(oasSchemaCompliance)
			return this;
		property.put(key, value);
		return this;
	}
	
	/**
	 * Renames the property passed in, not this one, and returns this.
	 */
	public JSONProperty setPropName(JSONProperty prop, String propName){
		prop.propName(propName);
		return this;
	}
	
	/**
	 * Despite its name, this renames the given property and returns nothing.
	 */
	public void getPropName(JSONProperty prop, String propName){
		prop.propName(propName);
	}
	/**
	 * Ordered schemas are always deferred. Unordered ones merge at once for "object" or "array";
	 * for any other or unset type they are held until setType sees one of those two.
	 */
	public JSONProperty setItem(JSONSchema item) {
		if (item.isOrderNeeded()) {
			itemSchema = item;
		} else {
			String type = getType();
			if ("object".equals(type)) {
				property = item.toJSON();
			} else if ("array".equals(type)) {
				property.put("items", item.toJSON());
			} else {
				itemSchema = item;
			}
		} 
		
		return this;
	}

	/**
	 * Replaces the whole map; itemSchema is left as is, so getJSON may still merge it on top.
	 */
	public JSONProperty setSchema(JSONSchema schema) {
		property = schema.toJSON();
		return this;
	}

	public JSONArray getOneOf() {
		return (JSONArray) property.get("oneOf");
	}

	public JSONProperty setOneOf(JSONArray oneOf) {
		property.put("oneOf", oneOf);
		return this;
	}
	
	/**
	 * Appends a single entry, creating the array on first use, so repeated calls build the list.
	 */
	public JSONProperty setOneOf(String one) {
		JSONArray ja = (JSONArray) property.get("oneOf");
		if(ja == null) {
			ja = new JSONArray();
			property.put("oneOf",ja);
		}
		ja.add(one);
		
		return this;
	}

	public Integer getScale() {
		return (Integer) property.get("scale");
	}

	public JSONProperty setScale(Integer scale) {
		if(!oasSchemaCompliance)
			property.put("scale", scale);
		return this;
	}

	public Double getMinimum() {
		return (Double) property.get("minimum");
	}

	public JSONProperty setMinimum(Double minimum) {
		property.put("minimum", minimum);
		return this;
	}

	public Double getMaximum() {
		return (Double) property.get("maximum");
	}

	public JSONProperty setMaximum(Double maximum) {
		property.put("maximum", maximum);
		return this;
	}
	
	public Integer getMinItems() {
		return (Integer) property.get("minItems");
	}

	public JSONProperty setMinItems(Integer minItems) {
		property.put("minItems", minItems);
		return this;
	}

	public Integer getMaxItems() {
		return (Integer) property.get("maxItems");
	}

	public JSONProperty setMaxItems(Integer maxItems) {
		property.put("maxItems", maxItems);
		return this;
	}
	
	public String getSubType() {
		return (String) property.get("subType");
	}

	public JSONProperty setSubType(String subType) {
		if(oasSchemaCompliance)
			return this;
		property.put("subType", subType);
		return this;
	}
	
	public String getRelation() {
		return (String) property.get("relation");
	}

	/**
	 * A null relation leaves any earlier value in place.
	 */
	public JSONProperty setRelation(String relation) {
		if(oasSchemaCompliance)
			return this;
		if (relation != null) {
			property.put("relation", relation);
		}
		return this;
	}
	
	public String getObjectName() {
		return (String) property.get("objectName");
	}

	public JSONProperty setObjectName(String objectName) {
		if(oasSchemaCompliance)
			return this;
		property.put("objectName", objectName);
		return this;
	}

	public Integer getMaxLength() {
		return (Integer) property.get("maxLength");
	}

	public JSONProperty setMaxLength(Integer maxLength) {
		property.put("maxLength", maxLength);
		return this;
	}
	
	public String getRepresentaionType() {
		return (String) property.get("representationType");
	}

	public JSONProperty setRepresentaionType(String representaionType) {
		if(oasSchemaCompliance)
			return this;
		property.put("representationType", representaionType);
		return this;
	}
	
	public Boolean getUserDefined() {
		return (Boolean) property.get("isUserDefined");
	}

	public JSONProperty setUserDefined(Boolean userDefined) {
		if(oasSchemaCompliance)
			return this;
		property.put("isUserDefined", userDefined);
		return this;
	}

	public Boolean getESigEnabled() {
		return (Boolean) property.get("isEsigEnabled");
	}

	public JSONProperty setESigEnabled(boolean esigEnabled) {
		if(oasSchemaCompliance)
			return this;
		
		property.put("isEsigEnabled", esigEnabled);
		return this;
	}

	/**
	 * Only true is stored; false removes the key, so absence means not persistent.
	 */
	public JSONProperty setPersistent(Boolean persistent) {
		if(oasSchemaCompliance)
			return this;
		
		if (persistent) {
			property.put("persistent", persistent);
		} else if(property.containsKey("persistent")){
			property.remove("persistent");
		}
		return this;

	}

	public String getSearchType() {
		return (String) property.get("searchType");
	}

	public JSONProperty setSearchType(String searchType) {
		if(oasSchemaCompliance)
			return this;
		property.put("searchType", searchType);
		return this;
	}
	
	/**
	 * Only true is written; false leaves any earlier true in place.
	 */
	public JSONProperty setHasList(boolean hasList) {
		if(oasSchemaCompliance)
			return this;
		if(hasList) {
			property.put("hasList", hasList);
		}
		return this;
	}
	
	
	public Boolean hasList() {
		return (Boolean) property.get("hasList");
	}
	
	public JSONArray getConstrainedValueList() {
		return (JSONArray) property.get("enum");
	}

	/**
	 * Appends members in the set's iteration order; there is no compliance check, so enum is
	 * written in both modes.
	 */
	public void setConstrainedValueList(Set<String> constrainedValueList) {
		JSONArray ja = (JSONArray) property.get("enum");
		if(ja == null) {
			ja = new JSONArray();
			property.put("enum",ja);
		}
		
		for(String s : constrainedValueList) {
			ja.add(s);
		}

	}
	
	/**
	 * Only true is stored; false removes the key so the output never carries "required": false.
	 */
	public JSONProperty setRequired(boolean required) {
		if(required) {
			property.put("required", required);
		}else if(property.containsKey("required")) {
			property.remove("required");
		}
		
		return this;
	}

	/**
	 * The type match ignores case. "boolean" gives true only for "true" in any case, so "yes"
	 * becomes false. "integer" throws NumberFormatException on non-numeric text except the
	 * "&AUTOKEY&" marker, which stays a string. Any other type, such as "number", writes nothing
	 * and keeps the earlier default.
	 */
	private void setDefaultValue(String valueType, Object defValue) {
		if (valueType.equalsIgnoreCase("string")) {
			property.put("default", String.valueOf(defValue));
		} else if (valueType.equalsIgnoreCase("boolean")) {
			property.put("default", Boolean.valueOf(defValue.toString()));

		} else if (valueType.equalsIgnoreCase("integer")) {
			if (defValue.equals("&AUTOKEY&")) {
				property.put("default", String.valueOf(defValue));
			} else {
				property.put("default", Integer.valueOf(defValue.toString()));
			}
		}
	}

	public JSONSchema getItemSchema() {
		return itemSchema;
	}
	
	/**
	 * Merges itemSchema on every call whatever its order flag, calling toJSON again each time. For
	 * "object" the returned map becomes the property field, so later setters change the merged
	 * schema's JSON.
	 */
	public JSONObject getJSON() {
		
		if ((itemSchema != null) ) {
			
			String type = getType();
			if ("object".equals(type)) {
				property = itemSchema.toJSON();
			} else if ("array".equals(type)) {
				property.put("items", itemSchema.toJSON());
			} 
		}
		
		return property;
	}

	public boolean isOasSchemaCompliance() {
		return oasSchemaCompliance;
	}

	/**
	 * Changing the flag later neither removes keys already written nor restores ones that were
	 * skipped.
	 */
	public void setOasSchemaCompliance(boolean oasSchemaCompliance) {
		this.oasSchemaCompliance = oasSchemaCompliance;
	}	
}
