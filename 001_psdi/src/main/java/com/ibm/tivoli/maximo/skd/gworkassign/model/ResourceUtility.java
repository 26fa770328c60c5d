package com.ibm.tivoli.maximo.skd.gworkassign.model;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import psdi.app.common.DateUtility;
import psdi.app.labor.LaborRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Resource helpers of the graphical work assignment: the primary craft (PRIMARYCRAFT, SKILLLEVEL)
 * and the secondary crafts (SECONDARYCRAFTS, craft to skill level) of a labor or crew resource.
 */
public class ResourceUtility implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The labor's default craft rate is its primary craft, its other craft rates the secondary ones. */
	public static void loadLaborPrimaryAndSecondaryCrafts(JSONObject resource, MboRemote labor) throws MXException, RemoteException {
		JSONObject secondary = new JSONObject();
		for (MboRemote rate : new IterableMboSet(labor.getMboSet("$GWALABORCRAFTS", "LABORCRAFTRATE", "laborcode = :laborcode and orgid = :orgid"))) {
			// If more than one rate is the default, the last one read wins. Secondary crafts are
			// keyed by craft, so two rates of one craft keep the last skill level.
			if (rate.getBoolean("DEFAULTCRAFT")) {
				resource.put(Resource.PROPERTY_PRIMARYCRAFT, rate.getString("CRAFT"));
				resource.put(Resource.PROPERTY_SKILL, rate.getString("SKILLLEVEL"));
			} else {
				secondary.put(rate.getString("CRAFT"), rate.getString("SKILLLEVEL"));
			}
		}
		// Always written, as an empty object when the labor has no secondary rates.
		resource.put(Resource.PROPERTY_SECONDARYCRAFTS, secondary);
	}

	/**
	 * The crafts of the labor positions (AMCREWLAB) of the crews of the crew type: the first read is
	 * the crew's primary craft, the others its secondary crafts. A crew without a crew type has none.
	 */
	public static void loadCrewPrimaryAndSecondaryCrafts(JSONObject resource, MboRemote crewType) throws MXException, RemoteException {
		JSONObject secondary = new JSONObject();
		if (crewType != null) {
			for (MboRemote position : new IterableMboSet(crewType.getMboSet("$GWACREWCRAFTS", "AMCREWLAB",
					"amcrew in (select amcrew from amcrew where amcrewtype = :amcrewtype and orgid = :orgid) and orgid = :orgid"))) {
				// A primary craft already on the resource is kept. Positions of the primary craft
				// are never listed as secondary.
				if (!resource.containsKey(Resource.PROPERTY_PRIMARYCRAFT)) {
					resource.put(Resource.PROPERTY_PRIMARYCRAFT, position.getString("CRAFT"));
					resource.put(Resource.PROPERTY_SKILL, position.getString("SKILLLEVEL"));
				} else if (!position.getString("CRAFT").equals(resource.get(Resource.PROPERTY_PRIMARYCRAFT))) {
					secondary.put(position.getString("CRAFT"), position.getString("SKILLLEVEL"));
				}
			}
		}
		// Written even without a crew type, as an empty object.
		resource.put(Resource.PROPERTY_SECONDARYCRAFTS, secondary);
	}

	/**
	 * The week's data of a labor: for each day d (1 to 7) of the week that starts at weekDate, the
	 * hours of the work periods of the labor's calendar shift (PERSONCAL) WORKHOURSDAYd, whether it
	 * has one HASWORKPERIODd, the hours of its assignments loadLaborHrsd, the hours still free DAYd
	 * (shift hours less the hours of its availability changes (MODAVAIL) and its load, negative when
	 * overbooked), FULLDAYd when the changes take the whole shift, SHIFTINFOd and MODAVAILINFOd.
	 * The values are kept under "WEEK" + week + "_" and, for the selected week, unprefixed too.
	 */
	public void calculateLaborWeekData(GWASchedule schedule, IMXResource resource, Date weekDate, LaborRemote labor,
			WeekUtility weekUtility, int week) throws MXException, RemoteException {
		// Nothing is written and the week is not marked loaded.
		if (resource == null || labor == null) {
			return;
		}
		// Only the first calendar row is used. With none, the labor has no work periods.
		MboRemote cal = labor.getMboSet("PERSONCAL").getMbo(0);
		// Parameters :1 and :2 are set to the week's bounds in calculateWeekData.
		SqlFormat modAvail = new SqlFormat(labor, "personid = :personid and workdate >= :1 and workdate < :2");
		calculateWeekData(schedule, resource, weekDate, labor.getString("LABORCODE"), labor, cal, "MODAVAIL", modAvail, weekUtility, week);
	}

	/** The week's data of a crew, as of a labor, from the crew's calendar shift and its AMCREWMODAVAIL rows. */
	public void calculateCrewWeekData(GWASchedule schedule, IMXResource resource, Date weekDate, AMCrewRemote crew,
			WeekUtility weekUtility, int week) throws MXException, RemoteException {
		if (resource == null || crew == null) {
			return;
		}
		SqlFormat modAvail = new SqlFormat(crew, "amcrew = :amcrew and orgid = :orgid and workdate >= :1 and workdate < :2");
		calculateWeekData(schedule, resource, weekDate, crew.getString("AMCREW"), crew, crew, "AMCREWMODAVAIL", modAvail, weekUtility, week);
	}

	/**
	 * The hours of the week's activities that wait on the resource (a craft or crew type: no labor
	 * or crew is assigned to them), for each day d of the week: UNASSIGNHOURSDAYd.
	 */
	public void calculateUnassignWeekData(GWASchedule schedule, IMXResource resource, Date weekDate, WeekUtility weekUtility, int week) {
		if (resource == null) {
			return;
		}
		// Unlike calculateWeekData, this does not mark the week loaded.
		Date weekStart = weekUtility.getWeekStart(weekDate);
		List<Activity> assigned = assignedTo(schedule, code(resource));
		for (int d = 1; d <= 7; d++) {
			Date day = DateUtility.addDays(weekStart, d - 1);
			put(schedule, resource, weekUtility, week, Resource.PROPERTY_UNASSIGNHOURSDAY + d, loadHours(assigned, day));
		}
	}

	private void calculateWeekData(GWASchedule schedule, IMXResource resource, Date weekDate, String code, MboRemote owner, MboRemote cal,
			String modAvailObject, SqlFormat modAvailWhere, WeekUtility weekUtility, int week) throws MXException, RemoteException {
		Date weekStart = weekUtility.getWeekStart(weekDate);
		// The end is exclusive: rows match workdate >= start and workdate < start + 7 days.
		Date weekEnd = DateUtility.addDays(weekStart, 7);
		List<MboRemote> periods = new ArrayList<MboRemote>();
		// Without a calendar or CALNUM there are no periods, so every day has zero work hours.
		if (cal != null && !cal.isNull("CALNUM")) {
			SqlFormat sqf = new SqlFormat(cal, "calnum = :calnum and shiftnum = :shiftnum and orgid = :orgid and workdate >= :1 and workdate < :2");
			sqf.setDate(1, weekStart);
			sqf.setDate(2, weekEnd);
			periods = rows("WORKPERIOD", sqf, cal);
		}
		modAvailWhere.setDate(1, weekStart);
		modAvailWhere.setDate(2, weekEnd);
		List<MboRemote> changes = rows(modAvailObject, modAvailWhere, owner);
		double allocation = 0;
		List<Activity> assigned = assignedTo(schedule, code);
		for (int d = 1; d <= 7; d++) {
			Date day = DateUtility.addDays(weekStart, d - 1);
			double workHours = 0;
			JSONObject shiftInfo = null;
			// Work hours add up over all periods of the day, but the shift info keeps only the
			// last period.
			for (MboRemote period : onDay(periods, day)) {
				workHours += hours(period);
				shiftInfo = new JSONObject();
				shiftInfo.put("calnum", period.getString("CALNUM"));
				shiftInfo.put("shiftnum", period.getString("SHIFTNUM"));
				shiftInfo.put("start", period.getDate("STARTTIME"));
				shiftInfo.put("end", period.getDate("ENDTIME"));
				shiftInfo.put("workhours", hours(period));
			}
			double offHours = 0;
			JSONObject modAvailInfo = null;
			// The hours add up over all changes of the day, but the info keeps only the last
			// change.
			for (MboRemote change : onDay(changes, day)) {
				offHours += hours(change);
				modAvailInfo = new JSONObject();
				modAvailInfo.put("reasoncode", change.getString("REASONCODE"));
				modAvailInfo.put("workhours", hours(change));
			}
			double load = loadHours(assigned, day);
			// The allocation is the sum of the load over all seven days.
			allocation += load;
			put(schedule, resource, weekUtility, week, Resource.PROPERTY_WORKHOURSDAY + d, workHours);
			put(schedule, resource, weekUtility, week, Resource.PROPERTY_HASWORKPERIOD + d, workHours > 0);
			put(schedule, resource, weekUtility, week, "loadLaborHrs" + d, load);
			// Changes larger than the shift floor at zero before the load is subtracted. A shift
			// of 8, changes of 2 and a load of 7 give -1; a shift of 8, changes of 10 and a load
			// of 3 give -3.
			put(schedule, resource, weekUtility, week, Resource.PROPERTY_DAY + d, Math.max(0, workHours - offHours) - load);
			// Needs at least one change. A day with no shift and any change is therefore a full
			// day.
			put(schedule, resource, weekUtility, week, Resource.PROPERTY_FULLDAY + d, modAvailInfo != null && offHours >= workHours);
			put(schedule, resource, weekUtility, week, Resource.PROPERTY_SHIFTINFO + d, shiftInfo);
			put(schedule, resource, weekUtility, week, Resource.PROPERTY_MODAVAILINFO + d, modAvailInfo);
		}
		put(schedule, resource, weekUtility, week, Resource.PROPERTY_ALLOCATION, allocation);
		// Called only after every key of the week has been written.
		weekUtility.markAsLoaded(week);
	}

	/** The rows of the object that the where clause selects, read afresh. */
	private List<MboRemote> rows(String objectName, SqlFormat where, MboRemote owner) throws MXException, RemoteException {
		List<MboRemote> list = new ArrayList<MboRemote>();
		MboSetRemote set = MXServer.getMXServer().getMboSet(objectName, owner.getUserInfo());
		try {
			set.setWhere(where.format());
			set.reset();
			for (MboRemote row : new IterableMboSet(set)) {
				list.add(row);
			}
		} finally {
			// The rows are copied out before the set is closed.
			set.close();
		}
		return list;
	}

	private List<MboRemote> onDay(List<MboRemote> rows, Date day) throws MXException, RemoteException {
		List<MboRemote> list = new ArrayList<MboRemote>();
		for (MboRemote row : rows) {
			// Dates are compared by day only. Rows without a WORKDATE never count.
			if (!row.isNull("WORKDATE") && DateUtility.getDate(row.getDate("WORKDATE")).equals(DateUtility.getDate(day))) {
				list.add(row);
			}
		}
		return list;
	}

	/** WORKHOURS, or the hours from STARTTIME to ENDTIME when none are given. */
	private double hours(MboRemote row) throws MXException, RemoteException {
		double hours = row.getDouble("WORKHOURS");
		// Objects without a STARTTIME attribute keep WORKHOURS as it is.
		if (hours == 0 && row.getThisMboSet().getMboSetInfo().getAttribute("STARTTIME") != null
				&& !row.isNull("STARTTIME") && !row.isNull("ENDTIME")) {
			hours = DateUtility.durationBetweenTwoDates(row.getDate("STARTTIME"), row.getDate("ENDTIME"));
			if (hours < 0) {
				// A span across midnight comes out negative: 22:00 to 06:00 gives -16 + 24 = 8
				// hours.
				hours += 24;
			}
		}
		return hours;
	}

	/**
	 * The activities given to the resource code now (their _Resources, which the assignment dialogs
	 * change after the schedule filed them by resource).
	 */
	private List<Activity> assignedTo(GWASchedule schedule, String code) {
		List<Activity> assigned = new ArrayList<Activity>();
		for (Activity activity : schedule.getActivities()) {
			// The code must equal the activity's _Resources exactly. A null code matches no
			// activity.
			if (code != null && code.equals(activity.getString("_Resources"))) {
				assigned.add(activity);
			}
		}
		return assigned;
	}

	/** The hours of the day covered by the activities. */
	private double loadHours(List<Activity> activities, Date day) {
		Date dayStart = DateUtility.getDate(day);
		Date dayEnd = DateUtility.addDays(dayStart, 1);
		double load = 0;
		for (Activity activity : activities) {
			Date start = activity.getStartTime();
			Date end = activity.getEndTime();
			// Each activity is clipped to the day, so one running from 20:00 to 04:00 counts 4
			// hours on each of the two days.
			if (start != null && end != null && start.before(dayEnd) && end.after(dayStart)) {
				load += DateUtility.durationBetweenTwoDates(DateUtility.getMaxDate(start, dayStart), DateUtility.getMinDate(end, dayEnd));
			}
		}
		return load;
	}

	/** The code the unassigned work of a craft or crew type resource is filed under. */
	private String code(IMXResource resource) {
		// Crew type resources are matched by AMCREWTYPE; every other resource by CRAFT.
		return "AMCREWT".equals(resource.getString("_OBJECTNAME")) ? resource.getString("AMCREWTYPE") : resource.getString("CRAFT");
	}

	private void put(GWASchedule schedule, IMXResource resource, WeekUtility weekUtility, int week, String key, Object value) {
		// For example, week 3, key "loadLaborHrs2" is stored as "WEEK3_loadLaborHrs2".
		resource.setProperty("WEEK" + week + "_" + key, value);
		Date selected = schedule.getSelectedFirstDayWeek();
		// Only the selected week writes the unprefixed keys; the other weeks leave them as they
		// are.
		if (selected != null && weekUtility.getWeekIndex(selected) == week) {
			resource.setProperty(key, value);
		}
	}
}
