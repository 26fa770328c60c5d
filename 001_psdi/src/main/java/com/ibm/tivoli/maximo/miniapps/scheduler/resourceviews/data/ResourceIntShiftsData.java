/*
 * Package-private holder that pairs a resource name with a mutable map of ActivityIntShiftsData
 * entries.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import java.util.HashMap;

/** A resource's activities by label. */
class ResourceIntShiftsData {

	String resource;
	/**
	 * Starts empty; putting a key already present replaces its earlier entry.
	 */
	HashMap<String, ActivityIntShiftsData> activities = new HashMap<String, ActivityIntShiftsData>();

	ResourceIntShiftsData(String resource) {
		this.resource = resource;
	}
}
