package com.ibm.tivoli.maximo.miniapps.scheduler.pm;

import com.ibm.tivoli.maximo.skd.model.MXActivity;

/**
 * The reforecast action of a PM activity of a schedule: offered for PM activities that the view
 * lets the user change.
 */
public class PMReforecastModelAction {

	/**
	 * Only PM activities qualify. A missing _READONLY counts as writable; only Boolean TRUE
	 * disables the action.
	 */
	public boolean isEnabled(MXActivity activity) {
		return "PM".equals(activity.getProperty("_OBJECTNAME")) && !Boolean.TRUE.equals(activity.getProperty("_READONLY"));
	}
}
