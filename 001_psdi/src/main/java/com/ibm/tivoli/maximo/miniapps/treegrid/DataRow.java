package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A row of TreeGrid data: its cell values, and its child rows (Items).
 */
public class DataRow extends JSONObject {

    private static final long serialVersionUID = 1L;

    public DataRow setValue(String name, Object value) {
        put(name, value);
        return this;
    }

    /** The child rows (made empty on first use). */
    public JSONArray Items() {
        // Made only when asked. A row never asked for children sends no Items, while one asked and
        // left empty sends an empty list.
        JSONArray items = (JSONArray) get("Items");
        if (items == null) {
            items = new JSONArray();
            put("Items", items);
        }
        return items;
    }

    /** A new child row. */
    public DataRow addRow() {
        DataRow row = new DataRow();
        Items().add(row);
        return row;
    }
}
