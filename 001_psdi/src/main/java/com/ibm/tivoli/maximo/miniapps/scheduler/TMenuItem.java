package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;

/**
 * An item of a TreeGrid menu: its text, the value (action) it sends when chosen and the further
 * values that go with it.
 */
public class TMenuItem {

	public String Text;
	public String Value;
	public JSONObject Values = new JSONObject();
}
