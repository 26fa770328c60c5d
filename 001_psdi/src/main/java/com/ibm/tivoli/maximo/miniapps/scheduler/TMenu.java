package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A TreeGrid menu as the views send it to the page: its Items, each with Text, Value and the
 * Values that go with it (and the sub-items of an item with Menu 1), as they are when it is sent.
 */
public class TMenu extends JSONObject {

	private static final long serialVersionUID = 1L;

	private final List<TMenuItem> items = new ArrayList<TMenuItem>();

	public TMenu() {
		// Items is put at once, so an empty menu still serializes with an empty list.
		put("Items", TMenuItem.toJSON(items));
	}

	/** Adds an item; its fields may still be changed until the menu is sent. */
	public TMenuItem newItem(String text, String value) {
		return TMenuItem.add(items, text, value);
	}

	private TMenu update() {
		put("Items", TMenuItem.toJSON(items));
		return this;
	}

	public String serialize() throws IOException {
		// Items is rebuilt before every serialization, so changes made to items after newItem are
		// sent.
		update();
		return super.serialize();
	}

	public String serialize(boolean verbose) throws IOException {
		update();
		return super.serialize(verbose);
	}

	public String toString() {
		update();
		return super.toString();
	}
}
