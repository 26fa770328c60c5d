/*
 * Static helpers that turn scheduler activities and resources into TreeGrid JSON for a Gantt view,
 * and that change those activities when the user edits the chart. The encode methods write
 * property values, ID fields, icon classes, read-only flags and non-working periods into a row
 * writer or a change in a ReplyBuilder, and convert values through convert and getTGNWParts along
 * the way. The validation and conflict methods read activity properties, set or clear bits in
 * ERRVAL, and report them through an optional ReplyBuilder. mergeWork loads assignment records
 * through MBO sets, folds a chain of split child assignments back into their top parent, deletes
 * the children and returns the resulting row changes. Composite IDs are built by joining key
 * fields with underscores, so ID builders and lookups must stay in the same format.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import com.google.gson.Gson;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.TMenuItem;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.compare.max.CompareMaxModelTGEmitter;
import com.ibm.tivoli.maximo.miniapps.scheduler.constraint.ConstraintUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.miniapps.treegrid.DataRow;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Resource;
import com.ibm.tivoli.maximo.skd.model.Column;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.StringUtil;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import psdi.app.common.DateUtility;
import psdi.app.workorder.WMAssignment;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class GWAGanttUtil
{
  public static boolean isValid(Activity from, Activity to, UserInfo userInfo) throws RemoteException, MXException
  {
    // A null on either end can never form a valid pair, so both license branches are skipped.
    if ((from == null) ||
        (to == null)) {
      return false;
    }

    // if SCHD_PLUS license is present then we relax the rules
    if (SKDAppService.isLicensePresent("SCHEDULER_PLUS")) {
      // With the extra license present, the only check is the parent relationship between the two
      // activity ids; the object-type rules below are not applied.
      if (!ConstraintUtil.isValidParent((String) from.get("id"), (String) to.get("id"), userInfo)) {
        Log.debug("from is PARENT OF: A:{}, B:{}", new Object[] { toStringProps(from, "id", "_PARENTOBJID"), toStringProps(to,
          "id", "_PARENTOBJID") });
        return false;
      }
    } 
    else {
      // Rule #1 - both must be work orders or tasks
      if ((!isWorkorder(from)) &&
          (!isTask(from))) {
        Log.debug("From Not WO or TASK: {}", new Object[] { from });
        return false;
      }
      if ((!isWorkorder(to)) &&
          (!isTask(to))) {
        Log.debug("To Not WO or TASK: {}", new Object[] { to });
        return false;
      }
  
      // Rule #2 - same _OBJECTNAME
      if (!equals(from, to, "_OBJECTNAME")) {
        Log.debug("Not Same PROPERTY_OBJECTNAME: A:{}, B:{}", new Object[] { toStringProps(from, "id", "_OBJECTNAME"), toStringProps(to,
          "id", "_OBJECTNAME") });
        return false;
      }
  
      // Rule #3 - same _REFOBJECTNAME
      if (!equals(from, to, "_REFOBJECTNAME")) {
        Log.debug("Not Same PROPERTY_REFOBJECTNAME: A:{}, B:{}", new Object[] { toStringProps(from, "id", "_REFOBJECTNAME"), toStringProps(to,
          "id", "_REFOBJECTNAME") });
        return false;
      }
    }
    return true;
  }

  /**
   * Null-tolerant; the comparison is case-sensitive against the _OBJECTNAME property.
   */
  public static boolean isWorkorder(Activity mxa)
  {
    return (mxa != null) && ("WORKORDER".equals(mxa.get("_OBJECTNAME")));
  }

  /**
   * A task is a WORKORDER activity whose _ISTASK is Boolean true; a null or false flag, or any
   * other object type, returns false.
   */
  public static boolean isTask(Activity act)
  {
    if (isWorkorder(act)) {
      Boolean istask = (Boolean) act.get("_ISTASK");
      return (istask != null) && (istask.booleanValue());
    }
    return false;
  }

  /**
   * Builds a log string such as Activity:[id=7;_OBJECTNAME=WORKORDER;] from the class simple name
   * and each named property, with one name=value; pair per property in the order given.
   */
  public static String toStringProps(Activity from, String... props)
  {
    StringBuilder sb = new StringBuilder();
    if (from == null) {
      sb.append("NULL");
    } else {
      sb.append(from.getClass().getSimpleName());
    }
    sb.append(":[");

    if (props != null) {
      for (String p : props) {
        sb.append(p).append("=").append(from.get(p)).append(";");
      }
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Adds one change entry keyed by the activity ID and writes each requested field into it; a null
   * activity adds nothing to the reply.
   */
  public static void encodeFields(com.ibm.tivoli.maximo.skd.model.IMXActivity act, String[] fields, GWASchedule model, ReplyBuilder builder,
    TreeGridUtil.ITGSerializationHelper helper) throws IOException
  {
    if (act == null) {
      return;
    }
    JSONObject change = builder.addChange(act.getID());
    if (fields != null) {
      for (String key : fields) {
        // The calendar and non-working parts are written inside the loop, so they are written only
        // when at least one field is requested; non-interruptible activities get both cleared with
        // null.
        if (isInterruptable(model, (Activity) act)) {
          GanttUtil.write(change, "_GCAL", "ShiftsInclude", helper);
          String nwParts = getTGNWParts(model, (Activity) act, helper);
          if (nwParts != null) {
            GanttUtil.write(change, "_NWPARTS", nwParts, helper);
          }
        }
        else {
          GanttUtil.write(change, "_GCAL", null, helper);
          GanttUtil.write(change, "_NWPARTS", null, helper);
        }

        Object value = act.getProperty(key);

        // Start and end are stored as epoch milliseconds in a Long and are converted to TreeGrid
        // UTC dates; a missing value here would fail on the unboxing.
        if ((key.equals("startTime")) || (key.equals("endTime"))) {
          Long timestamp = (Long)value;
          value = TreeGridUtil.toTreeGridUTCDate(new Date(timestamp.longValue()));
        }
        // MXDURATION is a Double number of hours for objects that have an _OBJECTNAME, and is sent
        // in the duration display format from MXFormat.
        if ((act.getProperty("_OBJECTNAME") != null) && (key.equals("MXDURATION"))) {
          Double duration = (Double) value;
          value = MXFormat.doubleToDuration(duration);
        }
        GanttUtil.write(change, key, value, helper);
      }
    }
  }

  // we will only provide NWPARTS if activity, or one of its parents, is
  // interruptable
  public static boolean isInterruptable(GWASchedule model, Activity mxa)
  {
    // A null activity, or the root of the chain, counts as interruptible. A missing _INTERRUPTIBLE
    // value is inherited from the nearest ancestor that sets it. Only Boolean true, the string Y
    // or Integer 1 mean interruptible; any other value set on the activity means it is not.
    if (mxa == null) {
      return true;
    }
    Object inter = mxa.getProperty("_INTERRUPTIBLE");
    if (inter == null) {
      Activity p = (Activity) model.getParentForActivity(mxa);
      if (p == null) {
        return true;
      }
      return isInterruptable(model, p);
    }
    return (Boolean.TRUE.equals(inter)) || ("Y".equals(inter)) || (Integer.valueOf(1).equals(inter));
  }

  /**
   * Builds the TreeGrid non-working parts string for the span from the activity's start to its
   * end. For two non-working ranges it gives start1~end1#5;start2~end2#5; with each date in
   * TreeGrid UTC milliseconds.
   */
  public static String getTGNWParts(GWASchedule model, Activity mxa, TreeGridUtil.ITGSerializationHelper helper)
  {
    String nwparts = null;

    SKDActivityDuration dur = new SKDActivityDuration(helper.getUserInfo(), model);
    try {
      String shift = (String) mxa.getProperty("INTSHIFT");
      List<Range<Date>> dates;
      // An empty or missing INTSHIFT uses the default non-working calendar; otherwise the ranges
      // come from that shift.
      if ((shift == null) || ("".equals(shift))) {
        dates = dur.getNWDateRangeListBetweenDates(mxa.getStartTime(), mxa.getEndTime());
      }
      else
      {
        dates = dur.getNWDateRangeListBetweenDatesForShift(shift, mxa.getStartTime(), mxa.getEndTime());
      }

      if ((dates != null) && (dates.size() > 0)) {
        StringBuilder sb = new StringBuilder();
        for (Range<Date> d : dates) {
          // Ranges with no start or a start at or before the epoch are skipped, so no pair is
          // written for them.
          if ((d.getStart() != null) && (d.getStart().getTime() > 0L)) {
            // Each bound is shifted from the server default time zone to the user's time zone
            // before being converted to a TreeGrid date.
            Date dStart = DateUtility.getDate(d.getStart(), TimeZone.getDefault(), helper.getUserInfo().getTimeZone());
            Date dEnd = DateUtility.getDate(d.getEnd(), TimeZone.getDefault(), helper.getUserInfo().getTimeZone());

            long start = GanttUtil.toTreeGridUTCDate(dStart);
            long end = GanttUtil.toTreeGridUTCDate(dEnd);

            sb.append(start).append("~").append(end).append("#")
              .append(5).append(";");
          }
        }
        // If every range was skipped the builder is empty, and null is returned so callers leave
        // _NWPARTS unwritten.
        if (sb.toString().trim().length() > 0)
          nwparts = sb.toString();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return nwparts;
  }

  /**
   * True only when both activities exist and both carry a non-null, equal value for the property;
   * two nulls count as not equal.
   */
  public static boolean equals(Activity mx1, Activity mx2, String propName)
  {
    if ((mx1 != null) && (mx2 != null)) {
      Object on1 = mx1.get(propName);
      Object on2 = mx2.get(propName);
      if ((on1 != null) && (on2 != null) && (on1.equals(on2))) {
        return true;
      }
      return false;
    }
    return false;
  }

  protected static JSONArray createZooms(Range<Date> range, UIOptions options)
  {
    // The snap interval comes from the UI options in minutes and falls back to 15 when not set.
    int snapToGridInterval = options.getIntProperty("gantt.view.snap-to-interval-mins", 15);
    return GanttUtil.createZooms(range, snapToGridInterval);
  }

  /**
   * Resolves each id by its toString form, keeps the input order, and logs and drops any id the
   * model does not know, so the result can be shorter than the input. A null or empty input gives
   * an empty list.
   */
  public static List<Activity> resolveSelectedActivitiesById(GWASchedule model, List<Object> arr)
  {
    List<Activity> list = new ArrayList();
    if ((arr == null) || (arr.size() == 0)) {
      return list;
    }

    for (Object id : arr) {
      Log.debug("Searching for {}", new Object[] { id });
      Activity a = model.getActivityForId(id.toString());
      if (a == null) {
        Log.warn("DID NOT FIND Activity for {}", new Object[] { id });
      }
      else {
        list.add(a);
      }
    }
    return list; }

  public static boolean isHidden(com.ibm.tivoli.maximo.skd.model.IMXActivity mxa) {
    return Boolean.TRUE.equals(mxa.getProperty("_HIDDEN"));
  }

  public static boolean isDummy(com.ibm.tivoli.maximo.skd.model.IMXActivity next)
  {
    // A null activity is treated as a dummy as well as one whose _DUMMY is Boolean true.
    return (next == null) || (Boolean.TRUE.equals(next.getProperty("_DUMMY")));
  }

  public static boolean isAssignmentDummy(com.ibm.tivoli.maximo.skd.model.IMXActivity node) {
    // Any non-null _ASSIGNMENTDUMMY value marks a dummy, including false.
    return node.getProperty("_ASSIGNMENTDUMMY") != null;
  }

  private static final String YORN_COLS = "YORN_COLS";
  /**
   * Writes one TreeGrid row for an activity: the plain properties first, then start and end, the
   * ID fields, icon and lock settings, and finally the non-working parts. Parent rows (with
   * children) get no start, end or non-working parts from here.
   */
  public static void encodeActivityColumnValues(TGJsonWriter jsonWriter, IMXGanttModel model, com.ibm.tivoli.maximo.skd.model.IMXActivity mxa, boolean isRunBar, TreeGridUtil.ITGSerializationHelper helper, CompareMaxModelTGEmitter.ModelNumIDGenerator idGen)
    throws IOException
  {
    boolean hasCHILDREN = model.getChildNodeCount(mxa) > 0;
    for (String s : mxa.getPropertyNames())
    {
      // skip these fields, we handle them separately
      if (("startTime".equals(s)) || ("endTime".equals(s)) || ("_TG_DESENDANTS".equals(s)) || (GanttUtil.isIDField(s))) {
        continue;
      }
      Object val = mxa.getProperty(s);

      // dont set readonly for nodes that have children - it will override
      if ((hasCHILDREN) && ("_READONLY".equals(s)) && (Boolean.TRUE.equals(val))) {
        continue;
      }
      
	//ALL Needs to satisfy the condition
      if (( (mxa.getProperty("_OBJECTNAME")) != null) && (!(mxa.getProperty("_OBJECTNAME").equals("PM"))) && (s.equals("MXDURATION")))
      {
        Double duration = (Double) val;
        val = MXFormat.doubleToDuration(duration);
      }
      else if (( (mxa.getProperty("_OBJECTNAME")) != null) && ((mxa.getProperty("_OBJECTNAME").equals("PM"))) && (s.equals("MXDURATION")))
      	{
      	val=null;
      	}
      
      
      // The helper decides per property and value whether it goes out; values that pass are first
      // converted to TreeGrid-friendly types.
      if (helper.isSerializable(s, val)) {
        GanttUtil.write(jsonWriter, s, convert(model, s, val), helper);
      }
    }

    if (!hasCHILDREN)
    {
      GanttUtil.write(jsonWriter, "startTime", convert(model, "startTime", mxa.getStartTime()), helper);
      // End time is written only when start exists and differs from end; with a null start or a
      // start equal to end no endTime is sent.
      if ((mxa.getStartTime() != null) && (!mxa.getStartTime().equals(mxa.getEndTime()))) {
        GanttUtil.write(jsonWriter, "endTime", convert(model, "endTime", mxa.getEndTime()), helper);
      }

    }

    writeIDFields(jsonWriter, mxa, idGen);

    // A locked appointment gets the appointment icon, a fixed GGanttRunMove setting and read-only
    // start and end. The requirement icon is shown only when the activity is not locked.
    if (isLocked(mxa)) {
      GanttUtil.addLeftIconClass(jsonWriter, "skd-icon-appointment");

      GanttUtil.write(jsonWriter, "GGanttRunMove", "All,Move,Selected,Entire,Vert,Mouse", helper);

      GanttUtil.write(jsonWriter, "_READONLY_STARTEND", Boolean.valueOf(true), helper);
    } else if (showRequirementIcon(mxa)) {
      GanttUtil.addLeftIconClass(jsonWriter, "skd-icon-requirement");
    }
    // The worklog icon also wires its click to OnAddViewNotesClicked.
    if (showWorklogIcon(mxa)) {
      GanttUtil.addRightIconClass(jsonWriter, "skd-icon-worklog");

      GanttUtil.addRightIconClick(jsonWriter, "OnAddViewNotesClicked");
    }

    // Completed activities are marked read-only with Integer 1, regardless of the _READONLY value
    // written in the property loop.
    if (isCompleted(mxa)) {
      GanttUtil.write(jsonWriter, "_READONLY", Integer.valueOf(1), helper);
    }

    // Non-working parts are sent only for leaf rows that carry an object name and are
    // interruptible on themselves or through an ancestor.
    if ((!hasCHILDREN) && (!StringUtil.isEmptyString(mxa.getString("_OBJECTNAME"))) && 
      (isInterruptable(model, mxa)))
    {
      GanttUtil.write(jsonWriter, "_GCAL", "ShiftsInclude", helper);
      String nwParts = getTGNWParts(model, mxa, helper);
      if (nwParts != null)
        GanttUtil.write(jsonWriter, "_NWPARTS", nwParts, helper);
    }
  }

  /**
   * Converts a property value into a form TreeGrid can take; values of other types pass through
   * unchanged.
   */
  private static Object convert(IMXGanttModel model, String s, Object val)
  {
    // values of YORN columns are converted to true booleans
    if ((model.getUserData("YORN_COLS") != null) && (((List)model.getUserData("YORN_COLS")).contains(s))) {
      if ((val instanceof Boolean)) {
        return val;
      }
      if (val == null) {
        return Boolean.valueOf(false);
      }
      if ((val instanceof Number)) {
        return Boolean.valueOf(((Number)val).equals(Integer.valueOf(1)));
      }

      return Boolean.valueOf(("Y".equals(val)) || ("1".equals(val)) || ("TRUE".equals(val)));
    }

    // JSON objects and arrays are sent as their serialized text; if serializing fails the original
    // object is returned.
    if ((val instanceof JSONObject)) {
      try {
        return ((JSONObject)val).serialize();
      } catch (IOException e) {
        e.printStackTrace();
        return val;
      }
    }
    if ((val instanceof JSONArray)) {
      try {
        return ((JSONArray)val).serialize();
      } catch (IOException e) {
        e.printStackTrace();
        return val;
      }
    }
    // A duration is sent as its length in milliseconds.
    if ((val instanceof IlvDuration)) {
      return Long.valueOf(((IlvDuration)val).getMillis());
    }
    // A time interval becomes JSON text with start and end in epoch milliseconds, such as
    // {"start":1000,"end":5000}.
    if ((val instanceof IlvTimeInterval)) {
      JSONObject o = new JSONObject();
      o.put("start", Long.valueOf(((IlvTimeInterval)val).getStart().getTime()));
      o.put("end", Long.valueOf(((IlvTimeInterval)val).getEnd().getTime()));
      try {
        return o.serialize();
      } catch (IOException e) {
        e.printStackTrace();
        return val;
      }
    }
    return val;
  }

  /**
   * Same non-working parts string as the Activity overload, built for any IMXGanttModel activity;
   * this is the one the row encoder uses.
   */
  public static String getTGNWParts(IMXGanttModel model, com.ibm.tivoli.maximo.skd.model.IMXActivity mxa, TreeGridUtil.ITGSerializationHelper helper)
    throws IOException
  {
    String nwparts = null;

    SKDActivityDuration dur = new SKDActivityDuration(helper.getUserInfo(), model);
    try {
      String shift = (String) mxa.getProperty("INTSHIFT");
      List<Range<Date>> dates;
      if ((shift == null) || ("".equals(shift)))
        dates = dur.getNWDateRangeListBetweenDates(mxa.getStartTime(), mxa.getEndTime());
      else {
        dates = dur.getNWDateRangeListBetweenDatesForShift(shift, mxa.getStartTime(), mxa.getEndTime());
      }
      if ((dates != null) && (dates.size() > 0)) {
        StringBuilder sb = new StringBuilder();
        for (Range<Date> d : dates) {
          if ((d.getStart() != null) && (d.getStart().getTime() > 0L)) {
            Date dStart = DateUtility.getDate(d.getStart(), TimeZone.getDefault(), helper.getUserInfo().getTimeZone());
            Date dEnd = DateUtility.getDate(d.getEnd(), TimeZone.getDefault(), helper.getUserInfo().getTimeZone());

            long start = GanttUtil.toTreeGridUTCDate(dStart);
            long end = GanttUtil.toTreeGridUTCDate(dEnd);

            sb.append(start).append("~").append(end).append("#")
              .append(5).append(";");
          }
        }
        if (sb.toString().trim().length() > 0)
          nwparts = sb.toString();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return nwparts;
  }

  /**
   * Writes two identifiers: id is the number from the generator used for the TreeGrid row, and
   * _idx keeps the activity's own model ID so later requests can map the row back to the model.
   */
  public static void writeIDFields(TGJsonWriter jsonWriter, com.ibm.tivoli.maximo.skd.model.IMXActivity mxa, CompareMaxModelTGEmitter.ModelNumIDGenerator idGen)
    throws IOException
  {
    GanttUtil.write(jsonWriter, "id", idGen.generateId(mxa), null);
    
    GanttUtil.write(jsonWriter, "_idx", mxa.getID(), null);
  }

  /**
   * Same pair of identifiers for a resource row.
   */
  public static void writeIDFields(TGJsonWriter jsonWriter, IMXResource mxa, CompareMaxModelTGEmitter.ModelNumIDGenerator idGen) throws IOException {
    GanttUtil.write(jsonWriter, "id", idGen.generateId(mxa), null);

    GanttUtil.write(jsonWriter, "_idx", mxa.getID(), null);
  }

  /**
   * Only ASSIGNMENT and ASSIGNREPLOC activities, matched case-insensitively, can be locked; every
   * other object type returns false.
   */
  public static boolean isLocked(com.ibm.tivoli.maximo.skd.model.IMXActivity activity)
  {
    boolean locked = false;
    Boolean appt = Boolean.valueOf(false);
    String objectName = (String)activity.getProperty("_OBJECTNAME");

    if ((objectName != null) && ((objectName.equalsIgnoreCase("ASSIGNMENT")) || (objectName.equalsIgnoreCase("ASSIGNREPLOC"))))
    {
      // On the first call the APPOINTMENT value is copied into MODAPPOINTMENT on the activity, and
      // later calls read MODAPPOINTMENT, so this check changes the activity. If APPOINTMENT is
      // also null nothing is stored and the activity is not locked.
      if (activity.getProperty("MODAPPOINTMENT") == null)
      {
        if (activity.getProperty("APPOINTMENT") != null) {
          appt = GanttUtil.getBoolean(activity.getProperty("APPOINTMENT"));
          activity.setProperty("MODAPPOINTMENT", appt);
        }
      } else {
        appt = (Boolean)activity.getProperty("MODAPPOINTMENT");
      }

      if ((appt != null) && (appt.booleanValue()))
        locked = true;
      else {
        locked = false;
      }
    }
    return locked;
  }

  /**
   * The requirement flag APPTREQUIRED is read only for ASSIGNMENT and ASSIGNREPLOC activities.
   */
  public static boolean showRequirementIcon(com.ibm.tivoli.maximo.skd.model.IMXActivity mxa)
  {
    boolean showIcon = false;
    String objectName = (String)mxa.getProperty("_OBJECTNAME");

    if ((objectName != null) && ((objectName.equalsIgnoreCase("ASSIGNMENT")) || (objectName.equalsIgnoreCase("ASSIGNREPLOC")))) {
      showIcon = GanttUtil.getBoolean(mxa.getProperty("APPTREQUIRED"));
    }
    return showIcon;
  }

  /**
   * The WORKLOG flag is read for assignments and also for work orders.
   */
  public static boolean showWorklogIcon(com.ibm.tivoli.maximo.skd.model.IMXActivity mxa)
  {
    boolean showIcon = false;

    String objectName = (String)mxa.getProperty("_OBJECTNAME");
    if ((objectName != null) && ((objectName.equalsIgnoreCase("ASSIGNMENT")) || (objectName.equalsIgnoreCase("ASSIGNREPLOC")) || (objectName.equalsIgnoreCase("WORKORDER"))))
    {
      showIcon = GanttUtil.getBoolean(mxa.getProperty("WORKLOG"));
    }
    return showIcon;
  }

  /**
   * Both COMPLETE and COMP, in any case, count as completed; a missing _INTERNALSTATUS counts as
   * not completed.
   */
  public static boolean isCompleted(com.ibm.tivoli.maximo.skd.model.IMXActivity mxa)
  {
    String status = mxa.getString("_INTERNALSTATUS", null);
    if (status == null)
      return false;
    return ("COMPLETE".equalsIgnoreCase(status)) || ("COMP".equalsIgnoreCase(status));
  }

  /**
   * Same inheritance rule as the Activity overload: a missing flag is taken from the parent chain,
   * and the top of the chain defaults to interruptible.
   */
  public static boolean isInterruptable(IMXGanttModel model, com.ibm.tivoli.maximo.skd.model.IMXActivity mxa)
  {
    if (mxa == null) {
      return true;
    }
    Object inter = mxa.getProperty("_INTERRUPTIBLE");
    if (inter == null) {
      MXActivity p = (MXActivity) model.getParentForActivity(mxa);
      if (p == null) {
        return true;
      }
      return isInterruptable(model, p);
    }
    return (Boolean.TRUE.equals(inter)) || ("Y".equals(inter)) || (Integer.valueOf(1).equals(inter));
  }

  /**
   * Joins the key values with underscores, for example WO1, S1, O1 and 55 give WO1_S1_O1_55; a
   * null assignment ID appears as the text null.
   */
  public static String buildGWAAssignmentID(String woNum, String siteID, String orgID, Long assignmentID) throws MXException, RemoteException
  {
    return woNum + "_" + siteID + "_" + orgID + "_" + assignmentID;
  }

  public static String buildGWAAssignmentID(MboRemote wo, MboRemote assignment) throws MXException, RemoteException
  {
    // A null assignment leaves the ID part at 0. WMAssignment records use the ASSIGNMENTID column
    // and other records use their unique ID value.
    long assignmentId = 0L;
    if (assignment != null) {
      if ((assignment instanceof WMAssignment))
        assignmentId = assignment.getLong("ASSIGNMENTID");
      else {
        assignmentId = assignment.getUniqueIDValue();
      }
    }
    // Work order, site and org come from the work order when one is given, otherwise from the
    // assignment record itself, which mergeWork relies on by passing a null work order.
    if (wo != null) {
      return wo.getString("WONUM") + "_" + wo.getString("SITEID") + "_" + wo.getString("ORGID") + "_" + assignmentId;
    }
    return assignment.getString("WONUM") + "_" + assignment.getString("SITEID") + "_" + assignment.getString("ORGID") + "_" + assignmentId;
  }

  /**
   * A labor record wins over the crew, giving LABORCODE_ORGID; without labor the crew gives
   * AMCREW_ORGID.
   */
  public static String buildGWAResourceID(MboRemote labor, MboRemote crew) throws MXException, RemoteException
  {
    if (labor != null) {
      return labor.getString("LABORCODE") + "_" + labor.getString("ORGID");
    }
    return crew.getString("AMCREW") + "_" + crew.getString("ORGID");
  }

  public static String buildGWAResourceID(String resource, com.ibm.tivoli.maximo.skd.model.IMXActivity activity) throws MXException, RemoteException
  {
    // When both are set the craft prefix replaces the crew type prefix, so ELEC with a craft gives
    // CRAFT_ELEC_ plus the activity's ORGID; with neither set there is no prefix.
    String preffix = "";
    if (activity.getProperty("_ASSIGNMENTCREWTYPE") != null) {
      preffix = "AMCREWT_";
    }
    if (activity.getProperty("_ASSIGNMENTCRAFT") != null) {
      preffix = "CRAFT_";
    }
    return preffix + resource + "_" + activity.getString("ORGID");
  }

  /**
   * Writes the icon settings as extra columns named after the target column, for example
   * StatusIcon, StatusIconWidth and StatusIconAlign for column Status; the alignment defaults to
   * left.
   */
  public static void addCellIcon(DataRow row, String colName, String imageUrl, int iconWidth, String align, TMenuItem item)
  {
    if (align == null) {
      align = "left";
    }

    row.put(colName + "Icon", imageUrl);
    row.put(colName + "IconWidth", Integer.valueOf(iconWidth));
    row.put(colName + "IconAlign", align);

    // The menu item is sent as Gson JSON under the IconEventArgs column only when one is given.
    if (item != null) {
      Gson g = new Gson();
      row.put(colName + "IconEventArgs", g.toJson(item));
    }
  }

  /**
   * The schedule window is always checked; the skill check needs a resource and is skipped when no
   * resource ID is given.
   */
  public static void detectAllConflicts(Activity resv, GWASchedule model, String resourceID, ReplyBuilder reply)
  {
    detectScheduleWindowConflict(model, resv, reply);

    if (resourceID != null) {
      detectSkillMappingConflict(model, resv, resourceID, reply);
    }
  }

  public static void detectScheduleWindowConflict(GWASchedule model, Activity activity, ReplyBuilder reply)
  {
    // Bit 16 of ERRVAL is cleared first so that a move that no longer conflicts loses its flag;
    // the reply only gets ERRVAL when the bit is set again.
    MXPropertyUtil.clearBit(activity, "ERRVAL", 16L);

    boolean notValid = false;
    if (activity != null) {
      Date sne = activity.getDate("SNECONSTRAINT");
      Date fnl = activity.getDate("FNLCONSTRAINT");

      Date start = activity.getStartTime();
      Date end = activity.getEndTime();

      // Start earlier than the SNECONSTRAINT date, or end later than the FNLCONSTRAINT date, is a
      // conflict; a missing constraint date is not checked.
      if ((sne != null) && 
        (start.before(sne))) {
        notValid = true;
      }

      if ((fnl != null) && 
        (end.after(fnl))) {
        notValid = true;
      }

    }

    if (notValid)
    {
      MXPropertyUtil.setBit(activity, "ERRVAL", 16L);
      if (reply != null)
        reply.addChange(GanttUtil.getID(activity), "ERRVAL", activity.getProperty("ERRVAL"));
    }
  }

  public static void detectSkillMappingConflict(GWASchedule model, Activity activity, String resourceID, ReplyBuilder reply)
  {
    // Bit 4 of ERRVAL marks a skill or resource-type conflict and is cleared first; each conflict
    // case below sets it, reports it and returns, so later cases are not checked.
    MXPropertyUtil.clearBit(activity, "ERRVAL", 4L);

    if ((resourceID != null) && (activity != null)) {
      String craft = activity.getString("_ASSIGNMENTCRAFT");
      String crewType = activity.getString("_ASSIGNMENTCREWTYPE");
      String skillLevel = activity.getString("_ASSIGNMENTSKILL");

      Resource resource = (Resource) model.getResourceForId(resourceID);
      String resourceType = resource.getString("_OBJECTNAME");

      // An activity that asks for a crew type conflicts with any resource whose object name is not
      // AMCREW.
      if ((crewType != null) && (!resourceType.equals("AMCREW")))
      {
        MXPropertyUtil.setBit(activity, "ERRVAL", 4L);
        if (reply != null) {
          reply.addChange(GanttUtil.getID(activity), "ERRVAL", activity.getProperty("ERRVAL"));
        }
        return; }
      // With a craft but no crew type, a LABOR resource passes on to the skill checks and any
      // other resource type is a conflict.
      if ((craft != null) && (crewType == null))
        if (resourceType.equals("LABOR"));
      else {
        MXPropertyUtil.setBit(activity, "ERRVAL", 4L);
        if (reply != null) {
          reply.addChange(GanttUtil.getID(activity), "ERRVAL", activity.getProperty("ERRVAL"));
        }
        return;
      }

      Map craftSkillMap = (Map) resource.getUserData("_CRAFTSKILLMAP");
      String resourceCraft = resource.getString("PRIMARYCRAFT");
      String resourceSkill = resource.getString("SKILLLEVEL");

      // When the requested craft is the resource's primary craft, the resource's SKILLLEVEL is
      // ranked against the requested skill; a resource rank greater than the requested rank is a
      // conflict, and a missing skill or rank skips the check.
      if (craft != null)
        if (craft.equals(resourceCraft)) {
          if ((skillLevel != null) && (skillLevel.length() > 0)) {
            Integer rank = model.getCraftSkillRank(craft, skillLevel);
            if ((resourceSkill != null) && (resourceSkill.length() > 0)) {
              Integer resourceRank = model.getCraftSkillRank(resourceCraft, resourceSkill);
              if ((resourceRank != null) && (rank != null) && (resourceRank.intValue() > rank.intValue()))
              {
                MXPropertyUtil.setBit(activity, "ERRVAL", 4L);
                if (reply != null) {
                  reply.addChange(GanttUtil.getID(activity), "ERRVAL", activity.getProperty("ERRVAL"));
                }
                return;
              }
            }
          }
        } else
        {
          // For any other craft the skill comes from the resource's craft-to-skill map; a resource
          // without that craft in the map is a conflict.
          resourceSkill = (String)craftSkillMap.get(craft);

          if (resourceSkill == null)
          {
            MXPropertyUtil.setBit(activity, "ERRVAL", 4L);
            if (reply != null) {
              reply.addChange(GanttUtil.getID(activity), "ERRVAL", activity.getProperty("ERRVAL"));
            }
            return;
          }

          if ((skillLevel != null) && (skillLevel.length() > 0)) {
            Integer rank = model.getCraftSkillRank(craft, skillLevel);
            if ((resourceSkill != null) && (resourceSkill.length() > 0)) {
              // The rank is looked up with craft, matching the map entry resourceSkill came from.
              Integer resourceRank = model.getCraftSkillRank(craft, resourceSkill);
              if ((resourceRank != null) && (rank != null) && (resourceRank.intValue() > rank.intValue()))
              {
                MXPropertyUtil.setBit(activity, "ERRVAL", 4L);
                if (reply != null) {
                  reply.addChange(GanttUtil.getID(activity), "ERRVAL", activity.getProperty("ERRVAL"));
                }
                return;
              }
            }
          }
        }
    }
  }

  /**
   * Fills the display column Resources and the _WorkDay number from the activity's own data.
   */
  public static void setResources(GWASchedule schedule, Activity activity)
  {
    String resourceCol = activity.getString("_Resources");

    if (resourceCol != null) {
      // The _Resources value is first tried as a minimal resource key, then as a full resource ID
      // with the schedule org appended, such as ELEC_ORG1; the name of whichever is found becomes
      // the Resources display value.
      Object minimalResource = schedule.getMinimalResource(resourceCol);
      if (minimalResource == null)
      {
        String resourceID = resourceCol + "_" + schedule.getOrgId();
        minimalResource = (JSONObject) schedule.getResourceForId(resourceID);
      }
      if (minimalResource != null) {
        String description = (String)((JSONObject)minimalResource).get("name");
        if (description != null) {
          activity.setProperty("Resources", description);
        }
      }
    }

    // _WorkDay is the number of days between the activity's start date and the schedule's selected
    // first day of the week; it is left unchanged when either date is missing.
    Date activityDate = DateUtility.getDate(activity.getStartTime());

    if ((activityDate != null) && (schedule.getSelectedFirstDayWeek() != null)) {
      int workDay = DateUtility.timeDiffInDays(activityDate, schedule.getSelectedFirstDayWeek());
      activity.setProperty("_WorkDay", Integer.valueOf(workDay));
    }
  }

  /**
   * Only numeric values are treated as epoch milliseconds and turned into TreeGrid dates in the
   * user's time zone; other values, including already formatted dates, are left as they are.
   */
  public static void setDateColumns(List<Column> dateCols, JSONObject activity, TimeZone userTimeZone)
  {
    for (Column c : dateCols) {
      Object value = activity.get(c.getId());
      if ((value != null) && ((value instanceof Number))) {
        Number number = (Number)value;
        Date date = new Date(number.longValue());
        activity.put(c.getId(), TreeGridUtil.toTreeGridDate(date, userTimeZone));
      }
    }
  }

  /**
   * Folds the split assignments below an activity's top parent assignment back into that parent.
   * The child hours are added to the parent, and with unassign its labor and crew are cleared; the
   * children are deleted and dropped from the schedule, and the parent is refreshed. The returned
   * reply holds the deleted rows and the updated parent rows.
   */
  public static ReplyBuilder mergeWork(GWASchedule schedule, Activity activity, MboRemote skdProject, UserInfo userInfo, boolean unassign)
    throws RemoteException, MXException
  {
    ReplyBuilder reply = new ReplyBuilder();
    SKDAppService skdService = (SKDAppService)MXServer.getMXServer().lookup("SCHEDULER");

    List<IMXActivity> selectedActivities = new ArrayList<>();
    List<IMXActivity> parentActivities = new ArrayList<>();

    StringBuilder deleteAssignIDs = new StringBuilder();

    Activity parentActivity = null;
    Long parentAssignmentID = activity.getParentAssignmentId();

    // An activity with a non-zero parent assignment ID is itself a split; the loop climbs through
    // parents loaded in the schedule and keeps the last one found, whose assignment ID becomes the
    // merge target.
    if ((parentAssignmentID != null) && (parentAssignmentID.longValue() != 0L)) {
      // walk up to the top-most parent assignment
      for (Activity parent = activity; parent != null; parent = getParentAssignment(schedule, parent)) {
        parentActivity = parent;
      }

      parentAssignmentID = parentActivity.getAssignmentId();
    } else {
      parentActivity = activity;
      parentAssignmentID = activity.getAssignmentId();
    }

    MboSetRemote assignmentSet = MXServer.getMXServer().getMboSet("ASSIGNMENT", userInfo);
    SqlFormat sqf = new SqlFormat("assignmentid = :1");
    sqf.setLong(1, parentAssignmentID.longValue());
    assignmentSet.setWhere(sqf.format());
    // The parent record is read before the child chain is walked; if it is missing, the chain is
    // still walked but nothing is saved or deleted.
    MboRemote parentAssignment = assignmentSet.getMbo(0);
    double allDuration = 0.0D;

    MboSetRemote childrenAssignSet = MXServer.getMXServer().getMboSet("ASSIGNMENT", userInfo);
    sqf = new SqlFormat("parentassignid = :1");
    sqf.setLong(1, parentAssignmentID.longValue());
    childrenAssignSet.setWhere(sqf.format());
    childrenAssignSet.reset();

    // follow the chain of split child assignments
    while (childrenAssignSet.count() > 0) {
      MboRemote assign = childrenAssignSet.getMbo(0);
      String activityIDX = buildGWAAssignmentID(null, assign);
      String activityID = GanttUtil.getID(activityIDX);
      // Hours are counted for every child record, whether or not it is loaded in the schedule.
      allDuration += assign.getDouble("LABORHRS");

      // The child may not be loaded in the schedule; the chain still follows the assignment
      // record itself.
      Activity child = schedule.getActivityForId(activityID);
      long childAssignID = assign.getLong("ASSIGNMENTID");

      if (child != null) {
        selectedActivities.add(child);
      }

      deleteAssignIDs.append(childAssignID);
      deleteAssignIDs.append(",");

      sqf.setLong(1, childAssignID);
      childrenAssignSet.setWhere(sqf.format());
      childrenAssignSet.reset();
    }

    childrenAssignSet.cleanup();
    childrenAssignSet.close();

    if (parentAssignment == null) {
      return reply;
    }

    // The parent takes the summed hours of all children; with unassign it also loses LABORCODE and
    // AMCREW so it goes back to having no resource.
    parentAssignment.setValue("LABORHRS", parentAssignment.getDouble("LABORHRS") + allDuration);
    if (unassign) {
      if (!parentAssignment.isNull("LABORCODE")) {
        parentAssignment.setValueNull("LABORCODE");
      }
      if (!parentAssignment.isNull("AMCREW")) {
        parentAssignment.setValueNull("AMCREW");
      }
    }
    // The parent is saved before the children are deleted, so the hours are stored even if the
    // delete step fails.
    assignmentSet.save();

    if (deleteAssignIDs.length() > 0) {
      // The trailing comma is cut off, so IDs 101 and 102 give the list 101,102 for the in clause;
      // children are deleted without access checks.
      String deleteAssignIDList = deleteAssignIDs.substring(0, deleteAssignIDs.length() - 1);
      sqf = new SqlFormat("assignmentid in (" + deleteAssignIDList + ")");
      assignmentSet.setWhere(sqf.format());
      assignmentSet.deleteAll(MboConstants.NOACCESSCHECK);
      assignmentSet.save();
    }

    assignmentSet.cleanup();
    assignmentSet.close();

    // Each merged child is removed from the schedule and sent to the grid as a deleted, hidden
    // row.
    for (com.ibm.tivoli.maximo.skd.model.IMXActivity selectedActivity : selectedActivities) {
      schedule.removeActivity((Activity)selectedActivity);
      JSONObject row = reply.addDeleted(GanttUtil.getID(selectedActivity.getID()), true);
      row.put("Visible", Integer.valueOf(0));
    }

    parentActivities.add(parentActivity);

    // Only the top parent is refreshed from the database, and each refreshed activity becomes a
    // changed row that carries its status.
    List<IMXActivity> updatedActivities = skdService.refreshSelectedActivities(schedule, userInfo, skdProject, parentActivities, true);
    for (com.ibm.tivoli.maximo.skd.model.IMXActivity updatedActivity : updatedActivities) {
      JSONObject row = reply.addChange(updatedActivity.getID(), (JSONObject)updatedActivity);
      row.put("Changed", Integer.valueOf(1));
      row.put("STATUS", updatedActivity.getProperty("STATUS"));
      row.put("_INTERNALSTATUS", updatedActivity.getProperty("_INTERNALSTATUS"));
      // With unassign the row shows WAITASGN, and the requested craft, or crew type when no craft
      // is set, is put back as the resource to display.
      if (unassign)
      {
        row.put("STATUS", "WAITASGN");
        row.put("_INTERNALSTATUS", "WAITASGN");
        String resource = null;
        if (activity.getProperty("_ASSIGNMENTCREWTYPE") != null) {
          resource = (String)activity.getProperty("_ASSIGNMENTCREWTYPE");
        }
        if (activity.getProperty("_ASSIGNMENTCRAFT") != null) {
          resource = (String)activity.getProperty("_ASSIGNMENTCRAFT");
        }
        if (resource != null) {
          updatedActivity.setProperty("_Resources", resource);
          setResources(schedule, (Activity)updatedActivity);
        }
      }

      // Duration stays 0 when the parent has no LABORHRS; otherwise the parent's hours are sent
      // both as a number and in duration text format.
      double duration = 0.0D;
      if (!parentAssignment.isNull("LABORHRS")) {
        duration = parentAssignment.getDouble("LABORHRS");
        ((Activity)updatedActivity).put("duration", Double.valueOf(duration));

        ((Activity)updatedActivity).put("MXDURATION", MXFormat.doubleToDuration(duration));
        row.put("duration", Double.valueOf(duration));
        row.put("MXDURATION", MXFormat.doubleToDuration(duration));
      }

      Date startTime = null;
      if (!parentAssignment.isNull("SCHEDULEDATE")) {
        startTime = parentAssignment.getDate("SCHEDULEDATE");
        // The start and end dates are set on the activity passed in, not on the refreshed row
        // object.
        activity.setStartTime(startTime);
        row.put("startTime", GanttUtil.toTreeGridDate(startTime, userInfo.getTimeZone()));
      }

      if (!parentAssignment.isNull("FINISHDATE")) {
        Date endTime = parentAssignment.getDate("FINISHDATE");
        // When the finish date equals the start date, the end is pushed out by the duration in
        // hours, for example a start of 08:00 with 2.5 hours gives an end of 10:30.
        if ((startTime != null) && (startTime.compareTo(endTime) == 0)) {
          endTime = DateUtility.addHours(endTime, duration);
        }
        activity.setEndTime(endTime);
        row.put("endTime", GanttUtil.toTreeGridDate(endTime, userInfo.getTimeZone()));
      }
    }

    // Week data is reloaded after all rows are built so that views grouped by week reflect the
    // merged hours and removed children.
    schedule.reloadWeekData();

    return reply;
  }

  /**
   * Builds the parent's ID in the same WONUM_SITEID_ORGID_ASSIGNMENTID format as
   * buildGWAAssignmentID, using the activity's parent assignment ID, and looks it up in the
   * schedule; returns null when the parent is not loaded.
   */
  private static Activity getParentAssignment(GWASchedule schedule, Activity activity) { String workOrderNumber = activity.getString("_WONUM");
    Long assignId = activity.getParentAssignmentId();
    String parentAsssignID = workOrderNumber + "_" + activity.getString("SITEID") + "_" + activity.getString("ORGID") + "_" + assignId;
    parentAsssignID = GanttModelUtil.getID(parentAsssignID);
    return schedule.getActivityForId(parentAsssignID);
  }
}
