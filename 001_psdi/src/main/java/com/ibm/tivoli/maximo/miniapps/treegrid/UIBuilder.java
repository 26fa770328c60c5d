package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A TreeGrid layout or data message: its sections (Cfg, Cols, LeftCols, RightCols, Def, Head,
 * Header, Panel, Format, Zoom, Pager, Gantt, Actions, Body) are made on first use.
 */
public class UIBuilder extends JSONObject {

    private static final long serialVersionUID = 1L;

    public UIBuilder() {
    }

    /** A message read from the TreeGrid's JSON. */
    public UIBuilder(JSONObject source) {
        // Copies top-level entries only. Sections and lists stay shared with the source, so
        // building on them changes the source too.
        putAll(source);
    }

    protected JSONObject section(String name) {
        // A name that already holds a value of another type throws ClassCastException here.
        JSONObject o = (JSONObject) get(name);
        if (o == null) {
            o = new JSONObject();
            put(name, o);
        }
        return o;
    }

    protected JSONArray list(String name) {
        JSONArray a = (JSONArray) get(name);
        if (a == null) {
            a = new JSONArray();
            put(name, a);
        }
        return a;
    }

    public UIBuilder setValue(String name, Object value) {
        put(name, value);
        return this;
    }

    public JSONObject Cfg() {
        return section("Cfg");
    }

    public JSONObject Panel() {
        return section("Panel");
    }

    public JSONObject Format() {
        return section("Format");
    }

    public JSONArray Zoom() {
        return list("Zoom");
    }

    public JSONObject Pager() {
        return section("Pager");
    }

    public JSONObject Gantt() {
        return section("Gantt");
    }

    public JSONObject Actions() {
        return section("Actions");
    }

    public JSONObject Header() {
        return section("Header");
    }

    public JSONArray Cols() {
        return list("Cols");
    }

    public JSONArray RightCols() {
        return list("RightCols");
    }

    public JSONArray Def() {
        return list("Def");
    }

    public JSONArray Head() {
        return list("Head");
    }

    /** The data pages; the first one holds the rows a message sends. */
    public JSONArray Body() {
        return list("Body");
    }

    /** A new row of the first data page. */
    public DataRow addRow() {
        JSONArray body = Body();
        if (body.isEmpty()) {
            // Body here is a list of pages, each an array of rows; the first page is made when the
            // first row is added.
            body.add(new JSONArray());
        }
        DataRow row = new DataRow();
        ((JSONArray) body.get(0)).add(row);
        return row;
    }

    /** A new middle column of the name. */
    public JSONObject addCol(String name) {
        JSONObject c = new JSONObject();
        c.put("Name", name);
        Cols().add(c);
        return c;
    }

    /** A new middle column of the name, the title its header's label. */
    public JSONObject addCol(String name, String title) {
        JSONObject c = addCol(name);
        // The title goes into Header under the column's name, not into the column itself.
        Header().put(name, title);
        return c;
    }

    /** A new left (fixed) column. */
    public JSONObject addLeftCol() {
        JSONObject c = new JSONObject();
        list("LeftCols").add(c);
        return c;
    }

    /** A new row kind. */
    public JSONObject addDef() {
        JSONObject d = new JSONObject();
        Def().add(d);
        return d;
    }

    /** The Gantt column (a right column of type Gantt). */
    public JSONObject addGantt() {
        JSONObject g = new JSONObject();
        // Name G and Type Gantt are fixed, so a second call adds a second column with the same
        // name.
        g.put("Name", "G");
        g.put("Type", "Gantt");
        RightCols().add(g);
        return g;
    }
}
