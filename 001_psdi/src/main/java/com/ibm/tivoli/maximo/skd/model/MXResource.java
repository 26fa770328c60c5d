package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.model.general.IlvGeneralResource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource of a scheduler model (a craft, labor, crew, ... of an SKDRESOURCE record), with its
 * properties and data the views keep on it.
 */
public class MXResource extends IlvGeneralResource implements IMXResource {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: user data never survives serialization.
     */
    private transient Map<String, Object> userData = new HashMap<String, Object>();

    public MXResource(String id, String name) {
        super(id, name);
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserData(String key) {
        return (T) userData.get(key);
    }

    public <T> void setUserData(String key, T data) {
        userData.put(key, data);
    }

    /**
     * Field initializers do not run on deserialization, so without this the map would be null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        userData = new HashMap<String, Object>();
    }
}
