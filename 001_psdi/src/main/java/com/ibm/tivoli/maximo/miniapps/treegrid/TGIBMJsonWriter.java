package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A TreeGrid row writer that puts each named value into a JSON object (a row being built), or,
 * over a list of rows (a reply's Changes), into a new row of the list for each id written.
 */
public class TGIBMJsonWriter implements TGJsonWriter {

    private JSONObject target;
    private final JSONArray rows;
    private String name;

    public TGIBMJsonWriter(JSONObject target) {
        this.target = target;
        this.rows = null;
    }

    public TGIBMJsonWriter(JSONArray rows) {
        this.rows = rows;
    }

    public TGJsonWriter name(String name) {
        this.name = name;
        return this;
    }

    private TGJsonWriter put(Object value) {
        // Over a list, a new row starts on the first value and on each "id". id must therefore be
        // the first name written for a row, and later values go into that row until the next id.
        if (rows != null && (target == null || "id".equals(name))) {
            target = new JSONObject();
            rows.add(target);
        }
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
