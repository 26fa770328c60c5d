package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.ActivityMaxDataManager;
import com.ibm.tivoli.maximo.skd.max.service.PagingManager;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.Log;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraint;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvReservation;
import ilog.views.gantt.IlvResource;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.webclient.system.beans.DataBean;

/**
 * Helpers between the scheduler's models and the TreeGrid views.
 */
public class GanttUtil {

    private static final double ONE_HOUR = 3600000d;

    /** The height of a Gantt row, in pixels. */
    private static final int DEFAULT_ROW_HEIGHT = 20;

    /** {{name}} or {{name:key,text}}; in the text, [name] stands for the key's value. */
    private static final Pattern INFO_PART = Pattern.compile("\\{\\{(\\w+)(?::(\\w+),([^}]*))?\\}\\}");

    /**
     * The TreeGrid row id of an activity id (see GanttModelUtil.getID).
     */
    public static String getID(String id) {
        return GanttModelUtil.getID(id);
    }

    public static String getID(IMXActivity activity) {
        return getID(activity.getID());
    }

    /** A duration in hours, fractions included. */
    public static double IlvDurationToDouble(IlvDuration duration, UserInfo userInfo) {
        return duration.getMillis() / ONE_HOUR;
    }

    /** Whether the activity is a task of a work order (ISTASK). */
    public static boolean isTask(IMXActivity activity) {
        return MXPropertyUtil.getBoolean(activity.getProperty("ISTASK"));
    }

    /** Whether the activity is a work order that is not a task. */
    public static boolean isWorkorder(IMXActivity activity) {
        return "WORKORDER".equals(activity.getProperty("_OBJECTNAME")) && !isTask(activity);
    }

    public static int getDefaultRowHeight() {
        return DEFAULT_ROW_HEIGHT;
    }

    public static long toTreeGridDate(Date d, TimeZone tz) {
        return TreeGridUtil.toTreeGridDate(d, tz);
    }

    public static Date fromTreeGridDate(long ms, TimeZone tz) {
        return TreeGridUtil.fromTreeGridDate(ms, tz);
    }

    /** The resource of the model with the id, searched from the root resource down; null if none. */
    public static IlvResource findResourceById(String id, IlvGanttModel model) {
        return findResourceById(id, model.getRootResource(), model);
    }

    /** The resource with the id among from and the resources under it, depth first; null if none. */
    public static IlvResource findResourceById(String id, IlvResource from, IlvGanttModel model) {
        if (from == null || id == null) {
            return null;
        }
        if (id.equals(from.getID())) {
            return from;
        }
        for (int i = 0, n = model.getChildResourceCount(from); i < n; i++) {
            IlvResource found = findResourceById(id, model.getChildResource(from, i), model);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity of the model with the id, searched from the root activity down; null if none. */
    public static IlvActivity findActivityById(String id, IlvGanttModel model) {
        return findActivityById(id, model.getRootActivity(), model);
    }

    /** The link from the activity with the one id to the activity with the other; null if none. */
    public static MXConstraint findContrantFor(String fromId, String toId, MXGanttModel model) {
        IlvActivity from = findActivityById(fromId, model);
        IlvActivity to = findActivityById(toId, model);
        return from == null || to == null ? null : findContrantFor(from, to, model);
    }

    /** The link from one activity to the other; null if none. */
    public static MXConstraint findContrantFor(IlvActivity from, IlvActivity to, MXGanttModel model) {
        for (Iterator<IlvConstraint> it = model.constraintIteratorFromActivity(from); it.hasNext();) {
            IlvConstraint c = it.next();
            if (c.getToActivity() == to && c instanceof MXConstraint) {
                return (MXConstraint) c;
            }
        }
        return null;
    }

    /** The work order an activity is or belongs to: itself or its nearest work order parent; null if none. */
    public static IlvActivity getParentWorkorder(MXGanttModel model, IlvActivity activity) {
        for (IlvActivity a = activity; a != null; a = model.getParentActivity(a)) {
            if (a instanceof IMXActivity && isWorkorder((IMXActivity) a)) {
                return a;
            }
        }
        return null;
    }

    /** The activity with the id among from and the activities under it, depth first; null if none. */
    public static IlvActivity findActivityById(String id, IlvActivity from, IlvGanttModel model) {
        if (from == null || id == null) {
            return null;
        }
        if (id.equals(from.getID())) {
            return from;
        }
        for (Iterator<IlvActivity> it = model.childActivityIterator(from); it.hasNext();) {
            IlvActivity found = findActivityById(id, it.next(), model);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Holds for an activity whose property has the value (numbers compared by value). */
    public static class FieldPredicate {
        private final String field;
        private final Object value;

        public FieldPredicate(String field, Object value) {
            this.field = field;
            this.value = value;
        }

        public boolean matches(IMXActivity activity) {
            Object v = activity.getProperty(field);
            if (v instanceof Number && value instanceof Number) {
                return ((Number) v).longValue() == ((Number) value).longValue();
            }
            return value == null ? v == null : value.equals(v);
        }
    }

    /** The first activity, from and under the start activity depth first, that the predicate holds for; null if none. */
    public static MXActivity find(FieldPredicate predicate, IlvActivity start, IlvGanttModel model) {
        if (start == null) {
            return null;
        }
        if (start instanceof MXActivity && predicate.matches((MXActivity) start)) {
            return (MXActivity) start;
        }
        for (Iterator<IlvActivity> it = model.childActivityIterator(start); it.hasNext();) {
            MXActivity found = find(predicate, it.next(), model);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first activity, from and under the start activity depth first, that the predicate holds for; null if none. */
    public static IMXActivity find(FieldPredicate predicate, IMXActivity start, IMXGanttModel model) {
        if (start == null) {
            return null;
        }
        if (predicate.matches(start)) {
            return start;
        }
        int count = model.getChildNodeCount(start);
        for (int i = 0; i < count; i++) {
            IMXActivity found = find(predicate, model.getChildNode(start, i), model);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Adds to the reply a change of the activity's row holding the named properties, as the
     * TreeGrid client reads them; properties the helper does not serialize are left out.
     */
    public static void encodeFields(IMXActivity activity, String[] fields, MXGanttModel model, ReplyBuilder builder,
            TreeGridUtil.ITGSerializationHelper helper) throws IOException {
        JSONObject change = builder.addChange(getID(activity));
        for (String field : fields) {
            Object value = activity.getProperty(field);
            if (helper.isSerializable(field, value)) {
                change.put(field, TreeGridUtil.toSerializedValue(value, helper));
            }
        }
    }

    /** Which neighbour of an activity on a resource's row is asked for. */
    public enum NodeDirection { PREVIOUS, NEXT }

    /**
     * The activity reserved on the resource that starts right before (PREVIOUS) or right after
     * (NEXT) the given activity; null if none or no resource.
     */
    public static MXActivity getRelatedActivity(IlvGanttModel model, MXActivity activity, IlvResource resource,
            NodeDirection direction) {
        if (resource == null || activity == null) {
            return null;
        }
        long start = activity.getStartTime().getTime();
        MXActivity related = null;
        for (Iterator<IlvReservation> it = model.reservationIterator(resource); it.hasNext();) {
            IlvActivity other = it.next().getActivity();
            if (other == activity || !(other instanceof MXActivity)) {
                continue;
            }
            long otherStart = other.getStartTime().getTime();
            boolean before = direction == NodeDirection.PREVIOUS;
            if (before ? otherStart < start : otherStart > start) {
                if (related == null || (before ? otherStart > related.getStartTime().getTime()
                        : otherStart < related.getStartTime().getTime())) {
                    related = (MXActivity) other;
                }
            }
        }
        return related;
    }

    public static long toTreeGridUTCDate(Date d) {
        return TreeGridUtil.toTreeGridUTCDate(d);
    }

    /**
     * The text of the schedule's info row, from the options' template: {{start}} and {{end}} are
     * the project's dates, {{rows}}, {{pages}} and {{pagesize}} its top level rows, pages and rows
     * per page; a part {{name:key,text}} shows its text, [name] replaced by the key's value, only
     * when the key has one. Empty when the options have no info row.
     */
    public static String getInfoRowText(Schedule schedule, UIOptions options) {
        if (options == null || !options.infoRowEnbled || options.infoRowTextTemplate == null) {
            return "";
        }
        UserInfo user = schedule.getCurrentUserInfo();
        DateFormat format = user == null ? DateFormat.getDateInstance(DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.SHORT, user.getLocale());
        if (user != null) {
            format.setTimeZone(user.getTimeZone());
        }
        Map<String, String> values = new HashMap<String, String>();
        Date start = schedule.getProjectStartEnd().getStart();
        Date end = schedule.getProjectStartEnd().getEnd();
        values.put("start", start == null ? "" : format.format(start));
        values.put("end", end == null ? "" : format.format(end));
        PagingManager paging = schedule.getPagingManager();
        if (paging != null) {
            values.put("pages", String.valueOf(paging.getPageCount()));
            values.put("pagesize", String.valueOf(paging.getDataSpec().getPageSize()));
            if (paging.getDataManager() instanceof ActivityMaxDataManager) {
                try {
                    values.put("rows", String.valueOf(((ActivityMaxDataManager) paging.getDataManager()).getRowCount(schedule, paging.getDataSpec(), true)));
                } catch (Exception e) {
                    Log.error("Failed to count the rows of project " + schedule.getProjectId(), e);
                }
            }
        }
        Matcher m = INFO_PART.matcher(options.infoRowTextTemplate);
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            String replacement;
            if (m.group(2) == null) {
                replacement = values.containsKey(m.group(1)) ? values.get(m.group(1)) : "";
            } else {
                String value = values.get(m.group(2));
                replacement = value == null ? "" : m.group(3).replace("[" + m.group(1) + "]", value);
            }
            m.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(text);
        return text.toString().trim();
    }

    /**
     * Writes the schedule compliance of an activity: compliance starts by keeping the activities'
     * dates as their planned ones (EARLYSTART, EARLYFINISH); an activity complies (COMPLIANT 1)
     * while it starts and ends within them. The planned dates are written, in the item's own form,
     * as _PLANNEDSTART and _PLANNEDEND.
     */
    public static void addComplianceDetails(TGJsonWriter writer, Schedule schedule, JSONObject item, DataBean bean,
            TreeGridUtil.ITGSerializationHelper helper) throws IOException {
        Date plannedStart = date(item.get("EARLYSTART"));
        Date plannedEnd = date(item.get("EARLYFINISH"));
        Date start = date(item.get("startTime"));
        Date end = date(item.get("endTime"));
        if (plannedStart == null || plannedEnd == null || start == null) {
            return;
        }
        boolean complies = !start.before(plannedStart) && !(end == null ? start : end).after(plannedEnd);
        TreeGridUtil.write(writer, "_PLANNEDSTART", item.get("EARLYSTART"), helper);
        TreeGridUtil.write(writer, "_PLANNEDEND", item.get("EARLYFINISH"), helper);
        TreeGridUtil.write(writer, "COMPLIANT", complies ? 1 : 0, helper);
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        return value instanceof Number ? new Date(((Number) value).longValue()) : null;
    }
}
