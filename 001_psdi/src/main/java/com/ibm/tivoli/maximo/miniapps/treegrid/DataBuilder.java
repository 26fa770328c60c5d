package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A TreeGrid data message: the rows of the page asked for (Body) and changes to rows shown
 * (Changes).
 */
public class DataBuilder extends UIBuilder {

    private static final long serialVersionUID = 1L;

    public DataBuilder() {
    }

    public DataBuilder(JSONObject source) {
        super(source);
    }

    /** The rows of the message (one page: Body is a list of row objects). */
    public JSONArray Body() {
        // Here Body holds rows directly, unlike UIBuilder.Body, whose rows sit inside a first page
        // array.
        return list("Body");
    }

    public DataRow addRow() {
        DataRow row = new DataRow();
        Body().add(row);
        return row;
    }

    /** A change of the row of the id. */
    public JSONObject addChange(String id) {
        JSONObject change = new JSONObject();
        change.put("id", id);
        // Each call adds a new entry, even for an id that was already changed.
        list("Changes").add(change);
        return change;
    }
}
