package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.general.IlvGeneralResource;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource of a scheduler model (a craft, labor, crew, ... of an SKDRESOURCE record), with its
 * properties and data the views keep on it.
 */
public class MXResource extends IlvGeneralResource implements IMXResource {

    private static final long serialVersionUID = 1L;

    private transient Map<String, Object> userData = new HashMap<String, Object>();

    public MXResource(String id, String name) {
        super(id, name);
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

    @SuppressWarnings("unchecked")
    public <T> T getUserData(String key) {
        return (T) userData.get(key);
    }

    public <T> void setUserData(String key, T data) {
        userData.put(key, data);
    }
}
