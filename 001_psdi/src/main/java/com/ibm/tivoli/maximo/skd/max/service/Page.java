package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.json.java.JSONArray;

/**
 * A page of a large schedule's top level activities.
 */
public class Page {

    /**
     * 0 for a page built from a list of ids, which is not part of the paging order.
     */
    private final int number;
    private final JSONArray items;

    public Page(int number, JSONArray items) {
        this.number = number;
        this.items = items;
    }

    public int getNumber() {
        return number;
    }

    public JSONArray getItems() {
        return items;
    }
}
