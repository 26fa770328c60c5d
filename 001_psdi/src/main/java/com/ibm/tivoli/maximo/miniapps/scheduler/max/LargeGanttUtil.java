package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.Range;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import psdi.app.common.DateUtility;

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
			List<Range<Date>> breaks = shift == null || shift.length() == 0
					? duration.getNWDateRangeListBetweenDates(activity.getStartTime(), activity.getEndTime())
					: duration.getNWDateRangeListBetweenDatesForShift(shift, activity.getStartTime(), activity.getEndTime());
			StringBuilder parts = new StringBuilder();
			for (Range<Date> b : breaks) {
				Date start = DateUtility.getDate(b.getStart(), TimeZone.getDefault(), helper.getUserTimeZone());
				Date end = DateUtility.getDate(b.getEnd(), TimeZone.getDefault(), helper.getUserTimeZone());
				parts.append(TreeGridUtil.toTreeGridUTCDate(start)).append('~').append(TreeGridUtil.toTreeGridUTCDate(end)).append("#5;");
			}
			return parts.length() == 0 ? null : parts.toString();
		} catch (Exception e) {
			Log.error("Failed to read the breaks of activity " + activity.getID(), e);
			return null;
		}
	}

	/** Adds to the reply a change of the activity's row holding the named properties (see GanttUtil.encodeFields). */
	public static void encodeFields(IMXActivity activity, String[] fields, Schedule schedule, ReplyBuilder builder,
			TreeGridUtil.ITGSerializationHelper helper) throws IOException {
		GanttUtil.encodeFields(activity, fields, schedule, builder, helper);
	}
}
