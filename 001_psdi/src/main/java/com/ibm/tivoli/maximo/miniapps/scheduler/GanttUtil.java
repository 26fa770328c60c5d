package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.ActivityMaxDataManager;
import com.ibm.tivoli.maximo.skd.max.service.PagingManager;
import com.ibm.tivoli.maximo.miniapps.treegrid.ReplyBuilder;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IGanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.ISKDUIInfo;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.Log;

import com.ibm.tivoli.maximo.util.Range;

import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraint;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvReservation;
import ilog.views.gantt.IlvResource;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * Helpers between the scheduler's models and the TreeGrid views.
 */
public class GanttUtil {

    /**
     * Milliseconds in an hour.
     */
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

    /** The id of a resource of a work assignment schedule: its code (labor, crew, craft) and organization. */
    public static String buildResourceID(String code, String orgid) {
        // Example: code ELECT and orgid EAGLENA give ELECT_EAGLENA.
        return code + "_" + orgid;
    }

    /** The id of an activity's row in the grid (the id as the rows and their changes carry it). */
    public static String getTreeGridID(String id) {
        return getID(id);
    }

    public static String getID(IMXActivity activity) {
        return getID(activity.getID());
    }

    /** A duration in hours, fractions included. */
    public static double IlvDurationToDouble(IlvDuration duration, UserInfo userInfo) {
        // Example: 5,400,000 ms gives 1.5 hours.
        return duration.getMillis() / ONE_HOUR;
    }

    /** Whether the activity is a task of a work order (ISTASK). */
    public static boolean isTask(IMXActivity activity) {
        return MXPropertyUtil.getBoolean(activity.getProperty("ISTASK"));
    }

    /** Whether the activity is a work order that is not a task. */
    public static boolean isWorkorder(IMXActivity activity) {
        // A task is never counted as a work order, even when its object name is WORKORDER.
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
        // A null id or a null starting resource gives null without searching.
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

    /** The activity of a work assignment schedule with the id (its activities are kept by id); null if none. */
    public static IMXActivity findActivityById(String id, GWASchedule schedule) {
        return schedule.getActivityForId(id);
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
            // The target is compared by identity, and links that are not MXConstraints are passed
            // over. The first match wins.
            if (c.getToActivity() == to && c instanceof MXConstraint) {
                return (MXConstraint) c;
            }
        }
        return null;
    }

    /** The work order an activity is or belongs to: itself or its nearest work order parent; null if none. */
    public static IlvActivity getParentWorkorder(MXGanttModel model, IlvActivity activity) {
        // The walk starts at the activity itself, so a work order returns itself.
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
            // Numbers are compared after cutting to long, so Integer 5, Long 5 and Double 5.7 all
            // match 5.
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
        // A node that is not an MXActivity is not tested itself, but its children are still
        // searched.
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

    /**
     * The id of the activity of a record as the project's activities are stored (SKDACTIVITY.ID):
     * the object name, the record's key attribute, its site and its organization joined by "_",
     * for example WORKORDER_1001_BEDFORD_EAGLENA.
     */
    public static String buildActivityID(MboRemote mbo, String objectName, String keyAttribute) throws MXException, RemoteException {
        return objectName + "_" + mbo.getString(keyAttribute) + "_" + mbo.getString("siteid") + "_" + mbo.getString("orgid");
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
        // The change is added even if no field turns out serializable, leaving an empty change for
        // the row.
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
        // Comparisons are strict, so an activity starting at the same moment is neither previous
        // nor next. Among candidates with equal starts, the first one found is kept.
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
        // Without a user, the JVM's default locale and zone are used.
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
                    // If the count fails, {{rows}} stays unset, so parts keyed on rows disappear
                    // from the text.
                    values.put("rows", String.valueOf(((ActivityMaxDataManager) paging.getDataManager()).getRowCount(schedule, paging.getDataSpec(), true)));
                } catch (Exception e) {
                    Log.error("Failed to count the rows of project " + schedule.getProjectId(), e);
                }
            }
        }
        return fillInfoTemplate(options.infoRowTextTemplate, values);
    }

    private static String fillInfoTemplate(String template, Map<String, String> values) {
        Matcher m = INFO_PART.matcher(template);
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            String replacement;
            // {{name}} gives the value, or "" if it is unknown. {{rows:rows,([rows] rows)}} with
            // rows=12 gives "(12 rows)", and without a rows value gives nothing.
            if (m.group(2) == null) {
                replacement = values.containsKey(m.group(1)) ? values.get(m.group(1)) : "";
            } else {
                String value = values.get(m.group(2));
                replacement = value == null ? "" : m.group(3).replace("[" + m.group(1) + "]", value);
            }
            // quoteReplacement makes "$" and "\" in values literal instead of group references.
            m.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(text);
        // trim removes spaces left at the ends by parts that disappeared.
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
        // If either planned date or the start is missing, nothing is written, COMPLIANT included.
        if (plannedStart == null || plannedEnd == null || start == null) {
            return;
        }
        // The edges count as compliant. A missing end is judged by the start alone.
        boolean complies = !start.before(plannedStart) && !(end == null ? start : end).after(plannedEnd);
        // The raw item values are written, so the planned dates keep the item's own form.
        TreeGridUtil.write(writer, "_PLANNEDSTART", item.get("EARLYSTART"), helper);
        TreeGridUtil.write(writer, "_PLANNEDEND", item.get("EARLYFINISH"), helper);
        TreeGridUtil.write(writer, "COMPLIANT", complies ? 1 : 0, helper);
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // Numbers are taken as epoch milliseconds. Text and other types give null, which skips
        // compliance.
        return value instanceof Number ? new Date(((Number) value).longValue()) : null;
    }

    /** A value of a row as the grid reads it (dates in the user's zone, nulls empty). */
    public static void write(JSONObject row, String name, Object value, TreeGridUtil.ITGSerializationHelper helper) throws IOException {
        row.put(name, TreeGridUtil.toSerializedValue(value, helper));
    }

    /** A value of a row as the grid reads it, written to the row's writer (see TreeGridUtil.write). */
    public static void write(TGJsonWriter writer, String name, Object value, TreeGridUtil.ITGSerializationHelper helper) throws IOException {
        TreeGridUtil.write(writer, name, value, helper);
    }

    /** Whether the property is one of the row's ids (id, _idx), which are written apart from its values. */
    public static boolean isIDField(String name) {
        return "id".equals(name) || "_idx".equals(name);
    }

    /** A flag as the scheduler keeps them (Boolean, Y/N, 1/0). */
    public static boolean getBoolean(Object value) {
        return MXPropertyUtil.getBoolean(value);
    }

    /** The icon (a style class) at the left of an activity's name. */
    public static void addLeftIconClass(TGJsonWriter writer, String cssClass) throws IOException {
        writer.name("nameIconClass").value(cssClass);
    }

    /** The icon (a style class) at the right of an activity's name. */
    public static void addRightIconClass(TGJsonWriter writer, String cssClass) throws IOException {
        writer.name("nameButtonClass").value(cssClass);
    }

    /** The page's handler called when the right icon of an activity's name is clicked. */
    public static void addRightIconClick(TGJsonWriter writer, String handler) throws IOException {
        writer.name("nameOnClickSideButton").value(handler);
    }

    /**
     * The zoom levels of a Gantt over the range (days by hours, weeks by days, months by weeks),
     * bars moved in steps of snapMinutes.
     */
    public static JSONArray createZooms(Range<Date> range, int snapMinutes) {
        JSONArray zooms = new JSONArray();
        // Each level lists a name, the bar units, and the unit of the top header. The lower header
        // uses the bar units.
        String[][] levels = { { "Day", "h", "d" }, { "Week", "d", "w" }, { "Month", "w", "M" } };
        for (String[] level : levels) {
            JSONObject z = new JSONObject();
            z.put("Name", level[0]);
            z.put("GanttUnits", level[1]);
            z.put("GanttHeader1", level[2]);
            z.put("GanttHeader2", level[1]);
            // Example: 15 gives "15mi", so bars snap to 15 minutes.
            z.put("GanttDataUnits", snapMinutes + "mi");
            if (range != null && range.getStart() != null && range.getEnd() != null) {
                z.put("GanttChartMinStart", TreeGridUtil.toTreeGridUTCDate(range.getStart()));
                z.put("GanttChartMaxEnd", TreeGridUtil.toTreeGridUTCDate(range.getEnd()));
            }
            zooms.add(z);
        }
        return zooms;
    }

    // ---- the TreeGrid layout common to the views

    /** The grid's actions: a click focuses the cell, and selects its row where the view selects rows. */
    public static void addCommonActions(UIBuilder builder, UIOptions options) {
        // A selectionMode of 0 means the view selects no rows.
        builder.Actions().put("OnClickCell", options.selectionMode == 0 ? "Focus" : "Focus,SelectRow");
    }

    /** The grid's settings from the view's options: where it keeps the user's state, syncing, sorting, grouping and selection. */
    public static void addCommonCFG(WebClientSession sess, JSONObject cfg, UIOptions options, AbstractTreeGridMiniAppBean bean) {
        if (options.cfgId != null) {
            cfg.put("id", options.cfgId);
        }
        // SuppressCfg is inverted: saveState false writes 1, and the grid then keeps no user
        // settings.
        cfg.put("SuppressCfg", options.saveState ? 0 : 1);
        cfg.put("SaveExpanded", options.saveExpanded ? 1 : 0);
        cfg.put("SaveSelected", options.saveSelected ? 1 : 0);
        cfg.put("SaveFilters", options.saveFilters ? 1 : 0);
        cfg.put("ScrollTopLap", options.saveScrollTop ? 1 : 0);
        cfg.put("ScrollLeftLap", options.saveScrollLeft ? 1 : 0);
        if (options.syncEnabled) {
            cfg.put("Sync", 1);
            cfg.put("SyncId", options.syncId == null ? "" : options.syncId);
        }
        // Mode 0 means no selection, mode 1 a single row, and any other value several rows; for
        // example, 2 gives Selecting 1 and SelectingSingle 0.
        cfg.put("SelectingSingle", options.selectionMode == 1 ? 1 : 0);
        cfg.put("Selecting", options.selectionMode == 0 ? 0 : 1);
        // A value of 0 or less leaves the grid's own sort limit.
        if (options.maxSortColumns > 0) {
            cfg.put("MaxSort", options.maxSortColumns);
        }
        if (options.defaultSort != null) {
            cfg.put("Sort", options.defaultSort);
        }
        if (options.groupCol != null) {
            cfg.put("Group", options.groupCol);
        }
        cfg.put("ResizingMain", options.resizeOptions);
        cfg.put("ExportType", options.printExpanded ? "Expanded" : "");
        cfg.put("Debug", sess != null && sess.getDebug() ? 1 : 0);
    }

    /** The grid's texts and formats in the user's language, with the user's date and time pattern. */
    public static void addCommonLangCFG(JSONObject root, UserInfo userInfo, ISKDUIInfo skdUIInfo) {
        TreeGridUtil.addCommonLangCFG(root, userInfo);
        // Lang.Format must exist after the call above, or this cast chain throws.
        JSONObject format = (JSONObject) ((JSONObject) root.get("Lang")).get("Format");
        if (skdUIInfo != null) {
            format.put("DateTimeFormat", sanitizeDateTimeFormatForTreeGrid(skdUIInfo.getSKDUserLocaleData().getDisplayDateTimePattern()));
        }
    }

    /** The locale formats of the grid (day and month names, separators, first day of the week) and the user's date and time pattern. */
    public static void updateFormatForLocale(JSONObject format, UserInfo userInfo, ISKDUIInfo skdUIInfo) {
        TreeGridUtil.updateTreeGridLangFormatForLocale(format, userInfo);
        if (skdUIInfo != null) {
            format.put("DateTimeFormat", sanitizeDateTimeFormatForTreeGrid(skdUIInfo.getSKDUserLocaleData().getDisplayDateTimePattern()));
        }
    }

    /**
     * A Java date pattern as the grid writes dates: the grid knows d, M, y, H, h, m, s and t (AM/PM)
     * and no era, week or zone letters.
     */
    public static String sanitizeDateTimeFormatForTreeGrid(String pattern) {
        if (pattern == null) {
            return null;
        }
        // Every "a" becomes "tt", unsupported letters are dropped, and spaces are collapsed:
        // "dd/MM/yyyy hh:mm a z" gives "dd/MM/yyyy hh:mm tt". "t" is not among the dropped
        // letters, so the inserted tt survives.
        return pattern.replace("a", "tt").replaceAll("[GwWzZXkKEu]", "").replaceAll("\\s+", " ").trim();
    }

    /** Print in landscape and export to a workbook. */
    public static void setCommonPrintExportMenuOptions(UIBuilder builder, UserInfo userInfo) {
        builder.Cfg().put("PrintPageOrientation", 1);
        builder.Cfg().put("ExportFormat", "xlsx");
    }

    /** The row definition of a row that has children: collapsed, and expandable. */
    public static void addTreeDef(JSONArray def) {
        JSONObject node = new JSONObject();
        node.put("Name", "Node");
        node.put("Expanded", 0);
        node.put("CanExpand", 1);
        def.add(node);
    }

    /** The toolbar of the view: its items in order, each cell's type, tip, icon and handlers. */
    public static void createAndAddToolbar(UIBuilder builder, UIOptions options) {
        JSONObject toolbar = new JSONObject();
        builder.put("Toolbar", toolbar);
        toolbar.put("Visible", options.toolbarVisible ? 1 : 0);
        StringBuilder cells = new StringBuilder();
        for (UIOptions.ToolbarOptions.ToolBarItem ti : options.toolbar.getItems()) {
            if (!ti.visible) {
                continue;
            }
            // Cells is the comma list of visible items in toolbar order. Hidden items are left out
            // entirely.
            cells.append(cells.length() == 0 ? "" : ",").append(ti.name);
            putCell(toolbar, ti.name, "Type", ti.type);
            // The empty attribute stores the cell's value under the cell's bare name.
            putCell(toolbar, ti.name, "", ti.value);
            putCell(toolbar, ti.name, "Tip", ti.tooltip);
            putCell(toolbar, ti.name, "Icon", ti.icon);
            putCell(toolbar, ti.name, "IconChecked", ti.iconChecked);
            putCell(toolbar, ti.name, "IconAlign", ti.iconAlign);
            putCell(toolbar, ti.name, "OnClick", ti.onclick);
            putCell(toolbar, ti.name, "OnChange", ti.onChange);
            putCell(toolbar, ti.name, "OnCheck", ti.onCheck);
            putCell(toolbar, ti.name, "OnUnCheck", ti.onUnCheck);
            putCell(toolbar, ti.name, "EmptyValue", ti.emptyValue);
            putCell(toolbar, ti.name, "Enum", ti.Enum);
            putCell(toolbar, ti.name, "EnumKeys", ti.EnumKeys);
            putCell(toolbar, ti.name, "VAlign", ti.VAlign);
            // Zero sizes and switches are not written, so the grid's defaults apply.
            if (ti.Height > 0) {
                putCell(toolbar, ti.name, "Height", ti.Height);
            }
            if (ti.width > 0) {
                putCell(toolbar, ti.name, "Width", ti.width);
            }
            if (ti.Switch > 0) {
                putCell(toolbar, ti.name, "Switch", ti.Switch);
            }
            // Extra props are written last, so they override any same-named attribute set above.
            for (Object key : ti.props.keySet()) {
                putCell(toolbar, ti.name, key.toString(), ti.props.get(key));
            }
        }
        toolbar.put("Cells", cells.toString());
        // ganttOptions must not be null here.
        if (options.ganttOptions.toolbarName != null) {
            toolbar.put("Name", options.ganttOptions.toolbarName);
        }
    }

    private static void putCell(JSONObject toolbar, String cell, String attribute, Object value) {
        if (value != null) {
            // Null values are skipped, so the grid keeps its defaults for them.
            toolbar.put(cell + attribute, value);
        }
    }

    /** The left panel shows the row selection boxes where the view selects rows. */
    public static void setLeftPanelOptions(JSONObject panel, UIOptions options) {
        panel.put("Visible", options.selectionMode == 0 ? 0 : 1);
        panel.put("Select", options.selectionMode == 0 ? 0 : 1);
        panel.put("Delete", 0);
        panel.put("Copy", 0);
    }

    /** The column can be moved only within its section (left, middle or right). */
    public static JSONObject ColMoveInSectionOnly(JSONObject col) {
        col.put("CanMove", 1);
        return col;
    }

    /** The Gantt column can be hidden where the view allows it. */
    public static void addCommonGantt(JSONObject gantt, UIOptions options) {
        gantt.put("CanHide", options.ganttCanHide ? 1 : 0);
    }

    public static void addCommonGanttStartEnd(JSONObject gantt, IMXGanttModel model, TimeZone tz) {
        addCommonGanttStartEnd(gantt, model, tz, false);
    }

    /**
     * The first and last dates of the Gantt's chart (GanttChartMinStart, GanttChartMaxEnd): the
     * project's, in the user's zone; with withActivities, widened to the activities' dates.
     */
    public static void addCommonGanttStartEnd(JSONObject gantt, IMXGanttModel model, TimeZone tz, boolean withActivities) {
        Date start = model.getProjectStartEnd() == null ? null : model.getProjectStartEnd().getStart();
        Date end = model.getProjectStartEnd() == null ? null : model.getProjectStartEnd().getEnd();
        if (withActivities && model.getActualStartEnd() != null) {
            Date as = model.getActualStartEnd().getStart();
            Date ae = model.getActualStartEnd().getEnd();
            // The chart is only widened. A missing project date is replaced by the activities'
            // date.
            start = start == null || (as != null && as.before(start)) ? as : start;
            end = end == null || (ae != null && ae.after(end)) ? ae : end;
        }
        if (start != null) {
            gantt.put("GanttChartMinStart", toTreeGridDate(start, tz));
        }
        if (end != null) {
            gantt.put("GanttChartMaxEnd", toTreeGridDate(end, tz));
        }
    }

    /**
     * The non-working times of the project's calendar shaded in the Gantt (GanttBackground: the
     * times between the merged work periods, in TreeGrid's "start~end" form). With the property
     * skd.gantt.showshifts set to 0 the calendar is not shown.
     */
    public static void addWorkPeriodInfo(JSONObject gantt, IMXGanttModel model, Properties props, List<String> shifts) {
        // Only the exact value "0" hides the calendar; an absent property shows it.
        if (props != null && "0".equals(props.getProperty("skd.gantt.showshifts"))) {
            return;
        }
        List<Date> nonWork = model.getMergedNonWorkPeriod();
        if (nonWork == null) {
            return;
        }
        StringBuilder b = new StringBuilder();
        // The list holds start and end pairs: [s1,e1,s2,e2] gives "s1~e1;s2~e2". An unpaired last
        // date is ignored.
        for (int i = 0; i + 1 < nonWork.size(); i += 2) {
            b.append(b.length() == 0 ? "" : ";").append(TreeGridUtil.toTreeGridUTCDate(nonWork.get(i))).append('~')
                    .append(TreeGridUtil.toTreeGridUTCDate(nonWork.get(i + 1)));
        }
        gantt.put("GanttBackground", b.toString());
        // Shift names are joined with commas; null gives "".
        gantt.put("GanttShifts", shifts == null ? "" : String.join(",", shifts));
    }

    /** The zoom levels of the Gantt (hours, days, weeks, months), named by the views' labels, starting at days. */
    public static void addGanttZooms(UIBuilder builder, ISKDUIInfo skdUIInfo, UIOptions options, AbstractTreeGridMiniAppBean bean, JSONObject gantt) {
        JSONArray zoom = new JSONArray();
        builder.put("Zoom", zoom);
        // weeks2 and weeks5: the spans of a week and of a month that the work assignment views select by name
        String[][] levels = { { "zoom_hours", "h", "d" }, { "zoom_days", "d", "w" }, { "zoom_weeks", "w", "M" }, { "zoom_months", "M", "y" },
                { "weeks2", "d", "w" }, { "weeks5", "w", "M" } };
        for (String[] level : levels) {
            JSONObject z = new JSONObject();
            z.put("Name", bean.label(level[0]));
            z.put("GanttUnits", level[1]);
            z.put("GanttHeader1", level[2]);
            z.put("GanttHeader2", level[1]);
            zoom.add(z);
        }
        // The same label call produces the zoom's Name, so the default matches the days level in
        // any language.
        gantt.put("GanttZoom", bean.label("zoom_days"));
    }

    /** The resource objects a resource view lists: 0 labor (crafts and crew types), 1 tools. */
    public static List<String> getResourceObjectNames(int kind) {
        // Any kind other than 1 gives the labor objects.
        return kind == 1 ? Arrays.asList("TOOLITEM") : Arrays.asList("CRAFT", "AMCREWT");
    }

    // ---- the classic work view (WorkViewBean) over the Gantt model

    /** Holds for the activity of the id (its own id, not a property). */
    public static class IDPredicate extends FieldPredicate {
        private final String id;

        public IDPredicate(String id) {
            super("_ID", id);
            this.id = id;
        }

        @Override
        public boolean matches(IMXActivity activity) {
            // This matches the activity's own id, not a property. A null id never matches.
            return id != null && id.equals(activity.getID());
        }
    }

    /** Whether the activity keeps its times: a locked appointment (see GWAGanttUtil.isLocked). */
    public static boolean isLocked(MXActivity activity) {
        return com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAGanttUtil.isLocked(activity);
    }

    /** Whether the activity stops in the calendar's breaks (INTERRUPTIBLE). */
    public static boolean isInterruptable(MXGanttModel model, MXActivity activity) {
        return MXPropertyUtil.getBoolean(activity.getProperty("INTERRUPTIBLE"));
    }

    /**
     * The non-working parts of the activity's bar, in TreeGrid's run form ("start~end#5;" for each
     * break of its shift or of the project's calendars, in the user's time zone), or null when it has none.
     */
    public static String getTGNWParts(MXGanttModel model, MXActivity activity, TreeGridUtil.ITGSerializationHelper helper) {
        try {
            com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration duration =
                    new com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration(helper.getUserInfo(), model);
            String shift = (String) activity.getProperty("INTSHIFT");
            // An absent or empty INTSHIFT uses the project's calendars instead of one shift.
            List<Range<Date>> breaks = shift == null || shift.length() == 0
                    ? duration.getNWDateRangeListBetweenDates(activity.getStartTime(), activity.getEndTime())
                    : duration.getNWDateRangeListBetweenDatesForShift(shift, activity.getStartTime(), activity.getEndTime());
            StringBuilder parts = new StringBuilder();
            for (Range<Date> b : breaks) {
                // Breaks are shifted from the server's zone to the user's before being written as
                // UTC grid dates, so the grid shows the user's wall-clock times.
                Date start = psdi.app.common.DateUtility.getDate(b.getStart(), TimeZone.getDefault(), helper.getUserTimeZone());
                Date end = psdi.app.common.DateUtility.getDate(b.getEnd(), TimeZone.getDefault(), helper.getUserTimeZone());
                parts.append(TreeGridUtil.toTreeGridUTCDate(start)).append('~').append(TreeGridUtil.toTreeGridUTCDate(end)).append("#5;");
            }
            // No breaks gives null. Any failure is logged and also gives null, so the bar is drawn
            // without breaks.
            return parts.length() == 0 ? null : parts.toString();
        } catch (Exception e) {
            Log.error("Failed to read the breaks of activity " + activity.getID(), e);
            return null;
        }
    }

    /** The resource the activity is reserved on (its first reservation), null when it has none. */
    public static IlvResource findAssignedResource(MXGanttModel model, MXActivity activity) {
        Iterator<IlvReservation> it = model.reservationIterator(activity);
        // Only the first reservation counts; further ones are ignored.
        return it.hasNext() ? it.next().getResource() : null;
    }

    /** The other assignments under the assignment's parent (its work order), empty when it is no assignment. */
    private static List<MXActivity> getSecondaryAssignments(MXGanttModel model, MXActivity activity) {
        List<MXActivity> others = new java.util.ArrayList<MXActivity>();
        IlvActivity parent = model.getParentActivity(activity);
        // An activity that is not an assignment, or has no parent, has no partners.
        if (parent == null || !"ASSIGNMENT".equals(activity.getProperty("_OBJECTNAME"))) {
            return others;
        }
        for (Iterator<IlvActivity> it = model.childActivityIterator(parent); it.hasNext();) {
            IlvActivity a = it.next();
            if (a != activity && a instanceof MXActivity && "ASSIGNMENT".equals(((MXActivity) a).getProperty("_OBJECTNAME"))) {
                others.add((MXActivity) a);
            }
        }
        return others;
    }

    /** Whether a moved assignment has other assignments of its work order to move with it. */
    public static boolean canProcessUpdateSecondaryAssignments(MXGanttModel model, MXActivity activity) {
        return !getSecondaryAssignments(model, activity).isEmpty();
    }

    /** Gives the other assignments of the work order the assignment's times, and their rows the new times. */
    public static void updateSecondarAssignments(MXGanttModel model, MXActivity activity, ReplyBuilder reply, TreeGridUtil.ITGSerializationHelper helper) {
        for (MXActivity a : getSecondaryAssignments(model, activity)) {
            a.setStartTime(activity.getStartTime());
            a.setEndTime(activity.getEndTime());
            // The reply carries each partner's new times, so the grid moves their rows too.
            reply.addChange(getTreeGridID(a.getID()), "startTime", toTreeGridDate(a.getStartTime(), helper.getUserTimeZone()));
            reply.addChange(getTreeGridID(a.getID()), "endTime", toTreeGridDate(a.getEndTime(), helper.getUserTimeZone()));
        }
    }

    /** The activities of the model whose rows (ids or {"id": ...} items) the list names, those found. */
    public static List<IlvActivity> resolveSelectedActivitiesByUniqueIds(MXGanttModel model, JSONArray ids) {
        List<IlvActivity> activities = new java.util.ArrayList<IlvActivity>();
        if (ids == null) {
            return activities;
        }
        for (Object o : ids) {
            // Plain ids and {"id": ...} items are both accepted. Unknown ids are skipped, and a
            // repeated id adds the activity again.
            Object id = o instanceof JSONObject ? ((JSONObject) o).get("id") : o;
            IlvActivity a = id == null ? null : findByRowId(id.toString(), model.getRootActivity(), model);
            if (a != null) {
                activities.add(a);
            }
        }
        return activities;
    }

    private static IlvActivity findByRowId(String rowId, IlvActivity from, IlvGanttModel model) {
        if (from == null) {
            return null;
        }
        // The match is on the grid's row id (getID), not on the raw activity id.
        if (from instanceof IMXActivity && rowId.equals(getID((IMXActivity) from))) {
            return from;
        }
        for (Iterator<IlvActivity> it = model.childActivityIterator(from); it.hasNext();) {
            IlvActivity found = findByRowId(rowId, it.next(), model);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Writes the activity's successors as TreeGrid dependencies (_TG_DESENDANTS: row, type and lag in
     * hours, ";" between them) into the row and keeps them on the activity, whose next change is read against them.
     */
    public static void writeJsonActivityContraints(JSONObject row, MXGanttModel model, MXActivity activity, UserInfo userInfo) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<IlvConstraint> it = model.constraintIteratorFromActivity(activity); it.hasNext();) {
            IlvConstraint c = it.next();
            Object lagValue = c instanceof MXConstraint ? ((MXConstraint) c).getProperty("LEADLAGHOURS") : null;
            double lag = lagValue instanceof Number ? ((Number) lagValue).doubleValue() : 0;
            // A lag that is not a number counts as 0. 0 writes no lag, 8.0 writes "8h" and 1.5
            // writes "1.5h".
            String lagText = lag == 0 ? null : (lag == Math.rint(lag) ? String.valueOf((long) lag) : String.valueOf(lag)) + "h";
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(new com.ibm.tivoli.maximo.miniapps.treegrid.Dependency(c.getToActivity().getID(),
                    com.ibm.tivoli.maximo.skd.max.service.ConstraintMaxDataManager.toTreeGridType(c.getType()), lagText));
        }
        // This is kept on the activity so that its next change is read against the dependencies
        // last sent.
        activity.setProperty("_TG_DESENDANTS", sb.toString());
        row.put("_TG_DESENDANTS", sb.toString());
    }

    /** The project's dates, else (none set) the earliest start and latest end of its activities. */
    public static Range<Date> getProjectStartEnd(MXGanttModel model) {
        Range<Date> dates = model.getProjectStartEnd();
        // If either date is missing, both are taken from the calculated range.
        if (dates.getStart() == null || dates.getEnd() == null) {
            return model.getCalculatedProjectMinMax();
        }
        return dates;
    }

    /**
     * The non-working time of the project's merged shifts, as the grid's calendar excludes it
     * ("start~end;" each, dates as the grid reads them in the user's zone): the bars then show the shifts alone.
     */
    public static String getMergedShiftsAsInclude(MXGanttModel model, UserInfo userInfo) {
        List<Date> nonWork = model.getMergedNonWorkPeriod();
        StringBuilder sb = new StringBuilder();
        // Without a user the server's zone is used, unlike addWorkPeriodInfo, which writes UTC
        // grid dates.
        TimeZone tz = userInfo == null ? TimeZone.getDefault() : userInfo.getTimeZone();
        for (int i = 0; nonWork != null && i + 1 < nonWork.size(); i += 2) {
            sb.append(toTreeGridDate(nonWork.get(i), tz)).append('~').append(toTreeGridDate(nonWork.get(i + 1), tz)).append(';');
        }
        return sb.toString();
    }

    /** The user's short date pattern as the grid writes dates. */
    public static String getShortDateFormat(ISKDUIInfo skdUIInfo) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, skdUIInfo.getSKDUserLocaleData().getLocale());
        // A locale without a pattern-based format falls back to "M/d/yy".
        String pattern = format instanceof java.text.SimpleDateFormat ? ((java.text.SimpleDateFormat) format).toPattern() : "M/d/yy";
        return sanitizeDateTimeFormatForTreeGrid(pattern);
    }

    /** Whether the project's percent complete is the one the user enters (PCPHYS). */
    public static boolean isPhysicalPercentComplete(MXGanttModel model) {
        return model.getPercentCompleteType() == IMXGanttModel.PercentCompleteType.PHYSICAL;
    }

    /** The column whose percent the bars show as done: that of the project's percent complete type, none for NONE. */
    public static String getGanttComplete(MXGanttModel model) {
        IMXGanttModel.PercentCompleteType type = model.getPercentCompleteType();
        if (type == IMXGanttModel.PercentCompleteType.PHYSICAL) {
            return "PCPHYS";
        } else if (type == IMXGanttModel.PercentCompleteType.ACTUAL) {
            return "PCACTHRS";
        } else if (type == IMXGanttModel.PercentCompleteType.TASK) {
            return "PCTASKCOMP";
        }
        // NONE or an unknown type gives "", so the bars show no completion.
        return "";
    }

    /** The info text of the work view (see getInfoRowText): the project's dates and its number of rows. */
    public static String getInfoRowText(MXGanttModel model, UIOptions options) {
        if (options == null || !options.infoRowEnbled || options.infoRowTextTemplate == null) {
            return "";
        }
        UserInfo user = model.getCreatedUserInfo();
        DateFormat format = user == null ? DateFormat.getDateInstance(DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.SHORT, user.getLocale());
        if (user != null) {
            format.setTimeZone(user.getTimeZone());
        }
        Range<Date> dates = getProjectStartEnd(model);
        Map<String, String> values = new HashMap<String, String>();
        values.put("start", dates.getStart() == null ? "" : format.format(dates.getStart()));
        values.put("end", dates.getEnd() == null ? "" : format.format(dates.getEnd()));
        values.put("rows", String.valueOf(countActivities(model, model.getRootActivity())));
        return fillInfoTemplate(options.infoRowTextTemplate, values);
    }

    private static int countActivities(MXGanttModel model, IlvActivity parent) {
        int count = 0;
        for (Iterator<IlvActivity> it = model.childActivityIterator(parent); parent != null && it.hasNext();) {
            // Every descendant is counted, but not the root: a root with 2 work orders of 3 tasks
            // each gives 8.
            count += 1 + countActivities(model, it.next());
        }
        return count;
    }

    /** The info row of the work view's head (shown when the options turn it on). */
    public static void buildInfoRow(UIBuilder root, MXGanttModel model, UIOptions options) {
        if (!options.infoRowEnbled) {
            return;
        }
        JSONObject info = new JSONObject();
        info.put("Kind", "Space");
        info.put("id", "INFO");
        info.put("Cells", "INFO");
        // The Html type lets markup in the info text render.
        info.put("INFOType", "Html");
        info.put("INFO", getInfoRowText(model, options));
        root.Head().add(info);
    }

    /** The activity properties of the configuration in their display order. */
    public static List<IMXGanttPropertyInfo> getActivityColumns(IGanttConfigInfo info) {
        List<IMXGanttPropertyInfo> columns = new java.util.ArrayList<IMXGanttPropertyInfo>();
        // The order follows the configuration's own iterator.
        for (Iterator<String> it = info.getActivityPropertyNames(); it.hasNext();) {
            columns.add(info.getActivityPropertyInfo(it.next()));
        }
        return columns;
    }

    /** The resource properties of the configuration in their display order. */
    public static List<IMXGanttPropertyInfo> getResourceColumns(IGanttConfigInfo info) {
        List<IMXGanttPropertyInfo> columns = new java.util.ArrayList<IMXGanttPropertyInfo>();
        for (Iterator<String> it = info.getResourcePropertyNames(); it.hasNext();) {
            columns.add(info.getResourcePropertyInfo(it.next()));
        }
        return columns;
    }
}
