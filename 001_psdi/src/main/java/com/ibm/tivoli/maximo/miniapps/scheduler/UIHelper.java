package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Layout helpers of the views' TreeGrid columns.
 */
public class UIHelper {

	UIHelper() {
	}

	/** The last visible column of the section takes the width left over. */
	public static void setAutoExpand(JSONArray cols, JSONObject header) {
		setAutoExpand(cols, header, null);
	}

	/**
	 * The named column (else the last visible one) of the section takes the width left over; it
	 * gets an empty caption in the header when it has none.
	 */
	public static void setAutoExpand(JSONArray cols, JSONObject header, String name) {
		JSONObject expand = null;
		for (Object o : cols) {
			JSONObject col = (JSONObject) o;
			if (name != null ? name.equals(col.get("Name")) : !Boolean.FALSE.equals(col.get("Visible"))) {
				expand = col;
			}
		}
		if (expand == null) {
			return;
		}
		expand.put("RelWidth", 1);
		Object colName = expand.get("Name");
		if (colName != null && header != null && !header.containsKey(colName)) {
			header.put(colName.toString(), "");
		}
	}
}
