package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.model.IMXResource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource of a large schedule's resource views (a craft, crew type, rotating tool or zone),
 * its properties kept as JSON values: id (object name and key), name, CRAFT (the key, whatever
 * the kind), _OBJECTNAME, _OBJECTID and its set (ORGID or ITEMSETID).
 */
public class Resource extends JSONObject implements IMXResource {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so user data is never serialized; readObject rebuilds this map because field
     * initializers do not run when an object is deserialized.
     */
    private transient Map<String, Object> userData = new HashMap<String, Object>();

    public String getID() {
        return getString("id");
    }

    public Collection<String> getPropertyNames() {
        return keySet();
    }

    public Object getProperty(String prop) {
        return get(prop);
    }

    public Object setProperty(String prop, Object value) {
        return put(prop, value);
    }

    /**
     * Unchecked cast: a value of another type fails only where the caller assigns it. A missing
     * key gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getUserData(String key) {
        return (T) userData.get(key);
    }

    public <T> void setUserData(String key, T data) {
        userData.put(key, data);
    }

    /**
     * Without this the transient map would be null after deserialization; it always comes back
     * empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        userData = new HashMap<String, Object>();
    }
}
