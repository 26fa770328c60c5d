package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;

import java.util.Date;

/**
 * The load an activity of a large schedule puts on a resource: labor hours and quantity
 * (loadLaborHrs, loadDataValue), tool hours and quantity (loadToolHrs, loadToolQty) or zone
 * capacity (loadZoneCapacity), kept as JSON values.
 */
public class Reservation extends JSONObject implements IMXReservation {

    private static final long serialVersionUID = 1L;

    private transient IMXActivity activity;
    private transient IMXResource resource;

    public Reservation() {
    }

    public Reservation(IMXResource resource, IMXActivity activity) {
        this.resource = resource;
        this.activity = activity;
    }

    public IMXActivity getMXActivity() {
        return activity;
    }

    public IMXResource getMXResource() {
        return resource;
    }

    public Object getProperty(String prop) {
        return get(prop);
    }

    public Object setProperty(String prop, Object value) {
        return put(prop, value);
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
}
