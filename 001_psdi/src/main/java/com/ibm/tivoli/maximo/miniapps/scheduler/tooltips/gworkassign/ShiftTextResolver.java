package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.gworkassign;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.GanttTextResolver;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import psdi.security.UserInfo;

/**
 * The values of a resource's shift on a day of a week view and of a change of its availability:
 * each value of the shift as shift_&lt;name&gt; (shift_start, shift_end, ...), each of the change as
 * modavail_&lt;name&gt;.
 */
public class ShiftTextResolver extends GanttTextResolver {

	public ShiftTextResolver(JSONObject shift, JSONObject modAvail, IMXGanttModel model, UserInfo userInfo) {
		super(model, userInfo);
		putAll("shift_", shift);
		putAll("modavail_", modAvail);
	}

	private void putAll(String prefix, JSONObject values) {
		if (values != null) {
			for (Object key : values.keySet()) {
				// Keys are lowercased after the prefix, so START and start both become
				// shift_start. With two such keys, the later one in iteration wins.
				put(prefix + key.toString().toLowerCase(), values.get(key));
			}
		}
	}
}
