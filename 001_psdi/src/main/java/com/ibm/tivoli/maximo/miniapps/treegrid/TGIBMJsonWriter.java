package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONObject;

/**
 * A TreeGrid row writer that puts each named value into a JSON object (a row being built).
 */
public class TGIBMJsonWriter implements TGJsonWriter {

    private final JSONObject target;
    private String name;

    public TGIBMJsonWriter(JSONObject target) {
        this.target = target;
    }

    public TGJsonWriter name(String name) {
        this.name = name;
        return this;
    }

    private TGJsonWriter put(Object value) {
        target.put(name, value);
        name = null;
        return this;
    }

    public TGJsonWriter value(String value) {
        return put(value);
    }

    public TGJsonWriter value(Number value) {
        return put(value);
    }

    public TGJsonWriter value(boolean value) {
        return put(Boolean.valueOf(value));
    }
}
