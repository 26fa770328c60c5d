package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;

/**
 * The selection a view's page sends with a context menu request: the current row and its parent
 * row ({"currentRow": id, "currentRowParent": id, "rows": [ids]}).
 */
public class Selection {

	private final JSONObject selection;

	public Selection(JSONObject selection) {
		// A null selection is read as empty, so the getters give null instead of failing.
		this.selection = selection == null ? new JSONObject() : selection;
	}

	public String getCurrentRowId() {
		Object id = selection.get("currentRow");
		// An id may arrive as a number; it is always returned as text.
		return id == null ? null : id.toString();
	}

	/** The id of the parent row of the current row (a resource's row above its work rows). */
	public String getCurrentRowParentId() {
		Object id = selection.get("currentRowParent");
		return id == null ? null : id.toString();
	}

	public String toString() {
		return selection.toString();
	}
}
