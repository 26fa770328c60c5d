package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import java.util.ArrayList;

/** The working periods of one shift, in the order they were added. */
class ShiftData {

	/**
	 * Not sorted; sort with Shift's compareTo where time order is needed.
	 */
	ArrayList<Shift> shifts = new ArrayList<Shift>();
}
