package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Constraint;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import psdi.app.common.DateUtility;
import psdi.security.UserInfo;

/**
 * Helpers of the large schedule's Gantt.
 */
public class LargeGanttUtil {

	/** Whether the activity stops in the calendar's breaks (INTERRUPTIBLE). */
	public static boolean isInterruptable(Schedule schedule, JSONObject item) {
		return MXPropertyUtil.getBoolean(item.get("INTERRUPTIBLE"));
	}

	/**
	 * The non-working parts of the activity's bar, in TreeGrid's run form ("start~end#5;" for each
	 * break, dates in the user's time zone), or null when it has none.
	 */
	public static String getTGNWParts(Schedule schedule, Activity activity, TreeGridUtil.ITGSerializationHelper helper) {
		try {
			SKDActivityDuration duration = new SKDActivityDuration(helper.getUserInfo(), schedule);
			String shift = activity.getString("INTSHIFT");
			// Without an interruption shift (null or empty), the breaks come from the schedule's
			// calendar; with one, from that shift's hours.
			List<Range<Date>> breaks = shift == null || shift.length() == 0
					? duration.getNWDateRangeListBetweenDates(activity.getStartTime(), activity.getEndTime())
					: duration.getNWDateRangeListBetweenDatesForShift(shift, activity.getStartTime(), activity.getEndTime());
			StringBuilder parts = new StringBuilder();
			for (Range<Date> b : breaks) {
				// The breaks are in the server's default zone. Moving them to the user's zone
				// means TreeGrid, which reads them as UTC, shows the user's wall-clock times.
				Date start = DateUtility.getDate(b.getStart(), TimeZone.getDefault(), helper.getUserTimeZone());
				Date end = DateUtility.getDate(b.getEnd(), TimeZone.getDefault(), helper.getUserTimeZone());
				parts.append(TreeGridUtil.toTreeGridUTCDate(start)).append('~').append(TreeGridUtil.toTreeGridUTCDate(end)).append("#5;");
			}
			// No breaks gives null, not an empty string.
			return parts.length() == 0 ? null : parts.toString();
		} catch (Exception e) {
			// On failure the bar is drawn without breaks instead of failing the whole row.
			Log.error("Failed to read the breaks of activity " + activity.getID(), e);
			return null;
		}
	}

	/** Adds to the reply a change of the activity's row holding the named properties (see GanttUtil.encodeFields). */
	public static void encodeFields(IMXActivity activity, String[] fields, Schedule schedule, ReplyBuilder builder,
			TreeGridUtil.ITGSerializationHelper helper) throws IOException {
		GanttUtil.encodeFields(activity, fields, schedule, builder, helper);
	}

	/** The link from one activity to the other among the links of the first; null if none. */
	public static Constraint findConstraintFor(Activity from, Activity to) {
		for (Constraint c : from.getFromConstraints()) {
			// Matches the same instance or an equal ID, so a separately loaded copy of the target
			// is found too. The first matching link wins.
			if (c.getToActivity() == to || (c.getToActivity() != null && c.getToActivity().getID().equals(to.getID()))) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Whether a link from one activity to the other may be made: never between an activity and
	 * its parent; without the scheduler plus licence, only between work orders or tasks of the
	 * same object and reference object.
	 */
	public static boolean isValid(Activity from, Activity to, UserInfo userInfo) throws java.rmi.RemoteException, psdi.util.MXException {
		// No link to a missing activity or to itself.
		if (from == null || to == null || from.getID().equals(to.getID())) {
			return false;
		}
		// The parent is read from _PARENTID of either side, so both directions are refused.
		if (to.getID().equals(from.getString("_PARENTID")) || from.getID().equals(to.getString("_PARENTID"))) {
			return false;
		}
		// With the licence, any other pair is allowed, whatever the kinds.
		if (SKDAppService.isLicensePresent("SCHEDULER_PLUS")) {
			return true;
		}
		// Both must be work orders or tasks with equal object and reference object names. Two
		// nulls count as equal.
		return (GanttUtil.isWorkorder(from) || GanttUtil.isTask(from)) && (GanttUtil.isWorkorder(to) || GanttUtil.isTask(to))
				&& Objects.equals(from.get("_OBJECTNAME"), to.get("_OBJECTNAME")) && Objects.equals(from.get("_REFOBJECTNAME"), to.get("_REFOBJECTNAME"));
	}

	/** The activities of the schedule with the ids (or {"id": ...} items) of the list, those found. */
	public static List<Activity> resolveSelectedActivitiesById(Schedule schedule, JSONArray ids) {
		List<Activity> activities = new ArrayList<Activity>();
		if (ids == null) {
			return activities;
		}
		for (Object o : ids) {
			// Takes plain ids or objects with an "id" entry. Non-strings go through toString, so
			// 42 looks up "42". Null and unknown ids are skipped, and list order is kept.
			Object id = o instanceof JSONObject ? ((JSONObject) o).get("id") : o;
			Activity a = id == null ? null : schedule.getPagingManager().getItemById(id.toString());
			if (a != null) {
				activities.add(a);
			}
		}
		return activities;
	}
}
