package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.json.java.JSONObject;

/**
 * A resource named by the assignments of a graphical work assignment schedule (a craft, crew type,
 * crew or labor code): its id, display name, object and, for crews and labor, the crafts it works.
 */
public class MinimalResource extends JSONObject {

	private static final long serialVersionUID = 1L;

	public MinimalResource(String id, String name, String objectName) {
		// loadWeekData builds resources only for the objects CRAFT, AMCREWT, LABOR and AMCREW.
		put("id", id);
		put("name", name);
		put("_OBJECTNAME", objectName);
	}

	public String getID() {
		return (String) get("id");
	}
}
