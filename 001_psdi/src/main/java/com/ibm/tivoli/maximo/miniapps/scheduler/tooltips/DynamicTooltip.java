package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.json.java.JSONObject;

/**
 * A tooltip that a view builds on request: its HTML, sent to the page as {"htmlTip": ...}.
 */
public class DynamicTooltip {

	public String htmlTip;

	/**
	 * This text is the message the page receives, so changing it changes what the page gets.
	 */
	public String toString() {
		JSONObject json = new JSONObject();
		json.put("htmlTip", htmlTip);
		return json.toString();
	}
}
