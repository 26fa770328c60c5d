package com.ibm.tivoli.maximo.util;

import com.ibm.json.java.JSONObject;

/** Typed reads of JSON objects: a missing or non-numeric value reads as 0. */
public class JSON {

    public static long getLong(JSONObject o, String key) {
        Object v = o.get(key);
        // A decimal such as 2.7 reads as 2.
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public static int getInt(JSONObject o, String key) {
        // The long is cast down, so a value outside the int range wraps.
        return (int) getLong(o, key);
    }
}
