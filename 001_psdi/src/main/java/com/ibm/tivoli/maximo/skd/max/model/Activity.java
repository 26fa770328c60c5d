package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.util.DateRange;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An activity of a large schedule: the JSON row the views show (an SKDACTIVITY record joined to
 * its work order), its properties kept as the row's values. Dates are kept as milliseconds;
 * "id", "name", "startTime" and "endTime" are the TreeGrid's own columns, the other properties
 * carry the SKDACTIVITY column names. The constraints to and from it are kept beside the row.
 */
public class Activity extends JSONObject implements IMXActivity, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constraint lists and the applink map are transient. They are rebuilt empty in
     * readObject, so a deserialized activity starts with no constraints and no applinks.
     */
    private transient List<Constraint> fromConstraints = new ArrayList<Constraint>();
    private transient List<Constraint> toConstraints = new ArrayList<Constraint>();
    private transient HashMap<String, HashMap<String, String>> applinkMap = new HashMap<String, HashMap<String, String>>();

    public Activity() {
    }

    /** An activity of the id (an SKDACTIVITY ID). */
    public Activity(String id) {
        setID(id);
        // At creation, _idx holds the same value as id.
        put("_idx", id);
    }

    public String getID() {
        return getString("id");
    }

    public String getId() {
        return getID();
    }

    public void setID(String id) {
        put("id", id);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public Date getStartTime() {
        return getDate("startTime");
    }

    public void setStartTime(Date start) {
        // Dates are stored as milliseconds. A null date stores a null value rather than removing
        // the key.
        put("startTime", start == null ? null : start.getTime());
    }

    public Date getEndTime() {
        return getDate("endTime");
    }

    public void setEndTime(Date end) {
        put("endTime", end == null ? null : end.getTime());
    }

    public void setTimeInterval(Date start, Date end) {
        setStartTime(start);
        setEndTime(end);
    }

    public DateRange getTimeInterval() {
        return new DateRange(getStartTime(), getEndTime());
    }

    /** The duration in hours. */
    public Double getDuration() {
        return getDouble("MXDURATION");
    }

    public void setDuration(Double hours) {
        put("MXDURATION", hours);
    }

    public String getObjectName() {
        return getString("_OBJECTNAME");
    }

    public void setObjectName(String objectName) {
        put("_OBJECTNAME", objectName);
    }

    public Long getObjectID() {
        Object id = get("_OBJECTID");
        // Null when _OBJECTID is absent or holds null.
        return id == null ? null : Long.valueOf(MXPropertyUtil.getLong(this, "_OBJECTID"));
    }

    public void setObjectID(Long objectId) {
        put("_OBJECTID", objectId);
    }

    /** The child rows of the activity sent with it (made empty on first use). */
    public JSONArray Items() {
        // "Items" must hold a JSONArray if it is set.
        JSONArray items = (JSONArray) get("Items");
        if (items == null) {
            items = new JSONArray();
            put("Items", items);
        }
        return items;
    }

    public List<Constraint> getFromConstraints() {
        return fromConstraints;
    }

    public List<Constraint> getToConstraints() {
        return toConstraints;
    }

    /** By property, the applications (name to description) its value links to. */
    public HashMap<String, HashMap<String, String>> getApplinkMap() {
        return applinkMap;
    }

    public void setApplinkMap(HashMap<String, HashMap<String, String>> applinkMap) {
        this.applinkMap = applinkMap;
    }

    public Object getProperty(String prop) {
        return get(prop);
    }

    public Object setProperty(String prop, Object value) {
        // A null value removes the property, whereas the typed setters store nulls. A name can
        // therefore be listed by getPropertyNames with a null value.
        return value == null ? remove(prop) : put(prop, value);
    }

    public Object setProperty(String prop, Object value, boolean ignoreChangeTracking) {
        // The change tracking flag is ignored.
        return setProperty(prop, value);
    }

    public Collection<String> getPropertyNames() {
        List<String> names = new ArrayList<String>();
        for (Object k : keySet()) {
            // Every key is cast to a String.
            names.add((String) k);
        }
        return names;
    }

    /** Changed by the user and not yet committed (_UNCOMMITTED). */
    public boolean isModified() {
        return getBoolean("_UNCOMMITTED");
    }

    public void setModified(boolean modified) {
        put("_UNCOMMITTED", modified);
    }

    public Date getEarlyStart() {
        return getDate("EARLYSTART");
    }

    public Date getEarlyFinish() {
        return getDate("EARLYFINISH");
    }

    public Date getLateStart() {
        return getDate("LATESTART");
    }

    public Date getLateFinish() {
        return getDate("LATEFINISH");
    }

    public Double getFloat() {
        // Null tells an unset float apart from zero.
        return containsKey("FLOATVAL") ? Double.valueOf(getDouble("FLOATVAL")) : null;
    }

    public Boolean isCritical() {
        // Null tells an unset mark apart from false.
        return containsKey("CRITICAL") ? Boolean.valueOf(getBoolean("CRITICAL")) : null;
    }

    public void setEarlyStart(Date earlyStart) {
        putDate("EARLYSTART", earlyStart);
    }

    public void setEarlyFinish(Date earlyFinish) {
        putDate("EARLYFINISH", earlyFinish);
    }

    public void setLateStart(Date lateStart) {
        putDate("LATESTART", lateStart);
    }

    public void setLateFinish(Date lateFinish) {
        putDate("LATEFINISH", lateFinish);
    }

    /** Sets the float and marks the activity modified, so that its save writes it. */
    public void setFloat(Double floatValue) {
        // Unlike the early and late date setters, this marks the activity modified.
        put("FLOATVAL", floatValue);
        setModified(true);
    }

    /** Sets the critical mark and marks the activity modified, so that its save writes it. */
    public void setCritical(Boolean critical) {
        put("CRITICAL", critical);
        setModified(true);
    }

    private void putDate(String prop, Date date) {
        put(prop, date == null ? null : date.getTime());
    }

    /**
     * An activity is itself alone: it is kept in maps and lists while its values change.
     */
    public boolean equals(Object o) {
        // The map's own equality compares values, and its hash would change whenever a value
        // changes. That would lose the activity in hashed collections, so identity is used
        // instead.
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    /** A copy of the row, with its own constraint lists holding the same constraints. */
    public Object clone() {
        // HashMap's clone is shallow: Items and other mutable values, and the applink map, are
        // shared with the original. The copy never equals the original.
        Activity copy = (Activity) super.clone();
        copy.fromConstraints = new ArrayList<Constraint>(fromConstraints);
        copy.toConstraints = new ArrayList<Constraint>(toConstraints);
        return copy;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Transient fields are null after the default read, so they are recreated here.
        in.defaultReadObject();
        fromConstraints = new ArrayList<Constraint>();
        toConstraints = new ArrayList<Constraint>();
        applinkMap = new HashMap<String, HashMap<String, String>>();
    }
}
