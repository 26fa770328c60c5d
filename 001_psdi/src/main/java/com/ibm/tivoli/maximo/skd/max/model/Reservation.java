package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.skd.model.IMXResource;

/**
 * The load an activity of a large schedule puts on a resource: labor hours and quantity
 * (loadLaborHrs, loadDataValue), tool hours and quantity (loadToolHrs, loadToolQty) or zone
 * capacity (loadZoneCapacity), kept as JSON values.
 */
public class Reservation extends JSONObject implements IMXReservation {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a serialized copy keeps only the JSON values and comes back with no activity
     * or resource.
     */
    private transient IMXActivity activity;
    private transient IMXResource resource;

    /**
     * Leaves the activity and resource null; only the JSON values are set.
     */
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

}
