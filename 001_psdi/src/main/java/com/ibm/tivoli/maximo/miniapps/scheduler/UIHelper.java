package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.util.MaxType;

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
			// The last match wins: the last column of that name, else the last whose Visible is
			// not false (a column without Visible counts as visible).
			if (name != null ? name.equals(col.get("Name")) : !Boolean.FALSE.equals(col.get("Visible"))) {
				expand = col;
			}
		}
		if (expand == null) {
			// With no such column, cols and header stay unchanged.
			return;
		}
		expand.put("RelWidth", 1);
		Object colName = expand.get("Name");
		if (colName != null && header != null && !header.containsKey(colName)) {
			header.put(colName.toString(), "");
		}
	}

	/**
	 * The filter operators the grid offers for a column of the attribute type (a MaxType), as the
	 * text of its filter menu: off, equal and not equal for all; less and greater for numbers and
	 * dates; begins, ends and contains (and their negations) for text.
	 */
	public static String getTGFilterMenuForTypeAsString(int dataType) {
		// Every type outside these five text types gets the number and date operators.
		boolean text = dataType == MaxType.ALN || dataType == MaxType.UPPER || dataType == MaxType.LOWER || dataType == MaxType.LONGALN
				|| dataType == MaxType.GL;
		int[] operators = text ? new int[] { 0, 1, 2, 7, 8, 9, 10, 11, 12 } : new int[] { 0, 1, 2, 3, 4, 5, 6 };
		JSONArray items = new JSONArray();
		for (int op : operators) {
			JSONObject item = new JSONObject();
			item.put("Value", op);
			items.add(item);
		}
		JSONObject menu = new JSONObject();
		menu.put("Items", items);
		return menu.toString();
	}
}
