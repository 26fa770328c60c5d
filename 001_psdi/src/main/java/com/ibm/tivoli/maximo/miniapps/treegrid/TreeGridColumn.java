package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.json.java.JSONObject;

/**
 * A TreeGrid column that a view adds on its own: its id, its header label and its column model
 * (the TreeGrid attributes of the column, its Name included).
 */
public class TreeGridColumn {

	private final String id;
	private final String label;
	private final JSONObject columnModel = new JSONObject();

	public TreeGridColumn(String id, String label) {
		this.id = id;
		this.label = label;
		// Name is set from the id so the model always names its column. A later put of Name on the
		// model replaces it.
		columnModel.put("Name", id);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public JSONObject getColumnModel() {
		return columnModel;
	}
}
