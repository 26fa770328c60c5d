package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a TreeGrid menu: its text, the value (action) it sends when chosen and the further
 * values that go with it; an item with Menu 1 opens the sub-items added to it.
 */
public class TMenuItem {
	public String Text;
	public String Value;
	/**
	 * Values starts empty, so every item sends a Values object unless the field is set to null.
	 */
	public JSONObject Values = new JSONObject();
	public int Menu;
	private final List<TMenuItem> items = new ArrayList<TMenuItem>();

	/** Adds a sub-item. */
	public TMenuItem newItem(String text, String value) {
		return add(items, text, value);
	}

	static TMenuItem add(List<TMenuItem> items, String text, String value) {
		TMenuItem item = new TMenuItem();
		item.Text = text;
		item.Value = value;
		items.add(item);
		return item;
	}

	/** The items as the page reads them, with the fields as they are now. */
	static JSONArray toJSON(List<TMenuItem> items) {
		JSONArray array = new JSONArray();
		for (TMenuItem item : items) {
			JSONObject json = new JSONObject();
			json.put("Text", item.Text);
			if (item.Value != null) {
				json.put("Value", item.Value);
			}
			if (item.Values != null) {
				json.put("Values", item.Values);
			}
			// Sub-items are sent only when Menu is nonzero; an item with Menu 0 sends none of its
			// sub-items.
			if (item.Menu != 0) {
				json.put("Menu", item.Menu);
				json.put("Items", toJSON(item.items));
			}
			array.add(json);
		}
		return array;
	}
}
