package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * A TreeGrid menu as the views send it to the page: its Items, each with Text, Value and the
 * Values that go with it.
 */
public class TMenu extends JSONObject {

	private static final long serialVersionUID = 1L;

	private final JSONArray items = new JSONArray();

	public TMenu() {
		put("Items", items);
	}

	/** Adds an item; the Values of the item it gives are those the menu sends. */
	public TMenuItem newItem(String text, String value) {
		TMenuItem item = new TMenuItem();
		item.Text = text;
		item.Value = value;
		JSONObject json = new JSONObject();
		json.put("Text", text);
		json.put("Value", value);
		json.put("Values", item.Values);
		items.add(json);
		return item;
	}
}
