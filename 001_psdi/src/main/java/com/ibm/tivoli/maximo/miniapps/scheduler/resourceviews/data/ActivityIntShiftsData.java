package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import java.util.HashMap;

/** An activity of a resource: whether it is interruptible, its own shift, and the periods of each shift by name. */
class ActivityIntShiftsData {

	String label;
	boolean interruptible;
	String intShiftName;
	/**
	 * Keyed by shift name. Each ShiftData keeps that shift's periods in the order they were added.
	 */
	HashMap<String, ShiftData> shifts = new HashMap<String, ShiftData>();

	ActivityIntShiftsData(String label, boolean interruptible, String intShiftName) {
		this.label = label;
		this.interruptible = interruptible;
		this.intShiftName = intShiftName;
	}
}
