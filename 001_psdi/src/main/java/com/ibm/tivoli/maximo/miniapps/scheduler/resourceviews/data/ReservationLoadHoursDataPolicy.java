package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXReservation;
import com.ibm.tivoli.maximo.util.buckets.ShiftDataSet;

import psdi.security.UserInfo;

/**
 * The load a reservation puts on its resource: its labor (or tool) hours over its activity's
 * interval.
 */
class ReservationLoadHoursDataPolicy {

	/** The reservation's load, or null when it carries no hours. */
	ShiftDataSet getLoadDataSet(IMXGanttModel model, IMXReservation reservation, UserInfo userInfo) {
		// Labor hours win when both are set; tool hours are read only when there are no labor
		// hours.
		Double hours = (Double) reservation.getProperty("loadLaborHrs");
		if (hours == null) {
			hours = (Double) reservation.getProperty("loadToolHrs");
		}
		IMXActivity activity = reservation.getMXActivity();
		// An activity with no start or no end gives no load, even when hours are set.
		if (hours == null || activity.getStartTime() == null || activity.getEndTime() == null) {
			return null;
		}
		ShiftDataSet load = new ShiftDataSet(reservation.getMXResource().getID());
		load.addData(activity.getStartTime(), activity.getEndTime(), hours);
		return load;
	}
}
