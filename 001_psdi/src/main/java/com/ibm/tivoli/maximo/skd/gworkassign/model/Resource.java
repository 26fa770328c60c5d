/*
 * Holds one scheduling resource as a JSON property map, with string key constants for its
 * properties and typed getters that delegate to MXPropertyUtil. Each key added through put and
 * dropped through remove is mirrored in a sorted set of property names, so getPropertyNames tracks
 * what those two paths have stored. User data lives in a separate transient map that is not
 * serialized and is recreated empty when the object is read back. Object and reference-object
 * names are kept as ordinary properties under underscore-prefixed keys.
 */
package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

public class Resource extends JSONObject implements Serializable, IMXResource{

	public static final String PROPERTY_ALLOCATION = "ALLOCATION";
	public static final String PROPERTY_SKILL = "SKILLLEVEL";
	public static final String PROPERTY_DAY = "DAY";
	public static final String PROPERTY_UNASSIGNHOURSDAY = "UNASSIGNHOURSDAY";
	public static final String PROPERTY_WORKHOURSDAY = "WORKHOURSDAY";
	public static final String PROPERTY_CREWWORKGROUP = "CREWWORKGROUP";
	public static final String PROPERTY_HASWORKPERIOD = "HASWORKPERIOD";
	public static final String PROPERTY_FULLDAY = "FULLDAY";
	public static final String PROPERTY_EXTERNALASSIGNMENTS = "EXTERNALASSIGNMENTS";

	public static final String PROPERTY_PRIMARYCRAFT = "PRIMARYCRAFT";
	public static final String PROPERTY_SECONDARYCRAFTS = "SECONDARYCRAFTS";
	public static final String PROPERTY_MODAVAILFONTCOLOR = "MODAVAILFONTCOLOR";

	public static final String PROPERTY_MODAVAILCOLOR = "MODAVAILCOLOR";

	// shift information of a resource
	public static final String PROPERTY_SHIFTINFO = "SHIFTINFO";
	public static final String PROPERTY_STATICSHIFTINFO = "STATICSHIFTINFO";
	public static final String PROPERTY_MODAVAILINFO = "MODAVAILINFO";
	public static final String PROPERTY_NAME = "RESOURCENAME";

	public static final String PROPERTY_PATTERNDAYNAME = "PATTERNDAYNAME";
	public static final String PROPERTY_PATTERNDAYDESC = "PATTERNDAYDESC";
	public static final String PROPERTY_WORKLOCATION = "WORKLOCATION";
	public static final String PROPERTY_CREWASSIGNMENT = "CREWASSIGNMENT";

	public static class Status {
		public static final String AVAIL = "AVAIL";
	    public static final String FULLYBOOKED = "FULLYBOOKED";
	    public static final String OVERBOOKED = "OVERBOOKED";
	    public static final String NONWORKTIME = "NONWORKTIME";
	}

	/**
	 * Transient, so user data never travels with a serialized resource. The name set beside it
	 * keeps names in natural string order and rejects null, so put and remove need a non-null
	 * String key.
	 */
	private transient Map<String, Object> transientProperties = new HashMap<String, Object>();
	private ConcurrentSkipListSet<String> propertyNames = new ConcurrentSkipListSet<String>();

	/**
	 * Field initializers of a Serializable class are not rerun on deserialization, so without this
	 * the transient map would be null and getUserData or setUserData would throw
	 * NullPointerException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		transientProperties = new HashMap<String, Object>();
	}

	@Override
	public Object getProperty(String prop) {
		return get(prop);
	}

	public int getInt(String prop) {
		return MXPropertyUtil.getInt(this, prop);
	}
	public long getLong(String prop) {
		return MXPropertyUtil.getLong(this, prop);
	}
	public float getFloat(String prop) {
		return MXPropertyUtil.getFloat(this, prop);
	}
	public double getDouble(String prop) {
		return MXPropertyUtil.getDouble(this, prop);
	}
	public boolean getBoolean(String prop) {
		return MXPropertyUtil.getBoolean(this, prop);
	}
	public String getString(String prop) {
		return MXPropertyUtil.getString(this, prop);
	}
	public String getString(String prop, String defValue) {
		return MXPropertyUtil.getString(this, prop, defValue);
	}
	public Date getDate(String prop) {
		return MXPropertyUtil.getDate(this, prop);
	}

	@Override
	public Object setProperty(String prop, Object value) {
		return put(prop, value);
	}

	/**
	 * The tracking flag has no effect here; the call behaves exactly like the two-argument
	 * setProperty.
	 */
	public Object setProperty(String prop, Object value, boolean ignoreChangeTracking) {
		return setProperty(prop, value);
	}

	@Override
	public String getID() {
		// The identifier is whatever is stored under the lower-case "id" key, read through the
		// same string conversion as getString.
		return getString("id");
	}

	/**
	 * The cast is unchecked, so asking for the wrong type surfaces as a ClassCastException at the
	 * caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getUserData(String key) {
		return (T)transientProperties.get(key);
	}

	@Override
	public <T> void setUserData(String key, T data) {
		transientProperties.put(key, data);
	}

	public float getQuantity() {
		return getFloat("quantity");
	}

	/**
	 * Returns the live set, not a copy: later puts and removes show up in it, and iterating while
	 * it changes is weakly consistent rather than failing.
	 */
	public Collection<String> getPropertyNames() {
		return propertyNames;
	}

	public void setObjectName(String objectName) {
		put("_OBJECTNAME", objectName);
	}

	public void setRefObjectName(String refObjectName) {
		put("_REFOBJECTNAME", refObjectName);
	}

	/**
	 * String.valueOf turns a missing key into the text "null", so callers get a non-null string
	 * even when no object name was set.
	 */
	public String getObjectName(){
		return String.valueOf(get("_OBJECTNAME"));
	}

	public String getRefObjectName(){
		return String.valueOf(get("_REFOBJECTNAME"));
	}

	/**
	 * The name is recorded before the value is stored; a non-String key fails the cast and a null
	 * key is rejected by the set, so in both cases the map is left unchanged.
	 */
	public Object put(Object key, Object value){
		propertyNames.add((String)key);
		return super.put(key, value);
	}

	/**
	 * The name is dropped from the set first, then the previous value, or null, is returned from
	 * the underlying map.
	 */
	public Object remove(Object key){
		propertyNames.remove(key);
		return super.remove(key);
	}

}
