package com.ibm.tivoli.maximo.miniapps.scheduler.constraint;

import com.ibm.tivoli.maximo.miniapps.treegrid.Dependency;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Constraint;
import com.ibm.tivoli.maximo.skd.max.model.ConstraintBuilder;
import com.ibm.tivoli.maximo.skd.max.model.MaxActivityModelProcessor;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import ilog.views.gantt.IlvConstraintType;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The critical path events of the large schedule's view and the constraints between its rows:
 * the TreeGrid's dependencies (see Dependency) read as constraint types and lags, and the
 * changes between two dependency lists of a row.
 */
public class ConstraintUtil {

    /**
     * Runs the critical path method over all the schedule's activities, within the project's
     * dates (an activity it would move past the project's end stops it). The activities it
     * moved are kept in the schedule's changes and the project record is marked changed.
     * Returns whether some activity is critical.
     */
    public static boolean performCPMALL(Schedule schedule, IProjectManagerCallback view, DataBean appBean) throws Exception {
        MaxActivityModelProcessor cpm = newCPM(schedule);
        boolean critical = cpm.computeSchedule();
        markChanged(cpm, appBean);
        return critical;
    }

    /**
     * Runs the critical path method from the activities of the ids; returns the activities it
     * moved.
     */
    public static IMXActivity[] performCPMSelected(Schedule schedule, IProjectManagerCallback view, List<String> ids, DataBean appBean) throws Exception {
        MaxActivityModelProcessor cpm = newCPM(schedule);
        List<IMXActivity> selected = new ArrayList<IMXActivity>();
        for (String id : ids) {
            // An id with no activity in the paging manager is skipped silently.
            Activity a = schedule.getPagingManager().getItemById(id);
            if (a != null) {
                selected.add(a);
            }
        }
        IMXActivity[] modified = cpm.computeSchedule(selected.toArray(new IMXActivity[selected.size()]));
        markChanged(cpm, appBean);
        return modified;
    }

    /** The method over the schedule, within the project's dates. */
    private static MaxActivityModelProcessor newCPM(Schedule schedule) {
        MaxActivityModelProcessor cpm = new MaxActivityModelProcessor(schedule);
        // Bounds the method by the project's dates, so no activity is moved past the project's
        // end.
        cpm.setProjectStart(schedule.getProjectStartEnd().getStart());
        cpm.setProjectEnd(schedule.getProjectStartEnd().getEnd());
        return cpm;
    }

    private static void markChanged(MaxActivityModelProcessor cpm, DataBean appBean) throws MXException, RemoteException {
        // The record is marked only when the method moved an activity and the bean has a record,
        // so a run that moved nothing leaves it unchanged.
        if (appBean != null && appBean.getMbo() != null && !cpm.getModifiedActivities().isEmpty()) {
            appBean.getMbo().setModified(true);
        }
    }

    /**
     * Links the activities of the ids one after the other (each finishes before the next
     * starts), where no constraint links them yet; the new constraints are kept in the schedule's
     * changes.
     */
    public static void createLinkedConstraints(Schedule schedule, IProjectManagerCallback view, List<String> ids, String projectId) {
        ConstraintBuilder builder = new ConstraintBuilder(MXServer.getMXServer());
        Activity previous = null;
        for (String id : ids) {
            // A missing id is skipped without breaking the chain: for ids A, X (missing), B, the
            // link made is A to B.
            Activity a = schedule.getPagingManager().getItemById(id);
            if (a == null) {
                continue;
            }
            // Only links from previous to a are looked for, so an existing link from a back to
            // previous does not stop a new one from previous to a.
            if (previous != null && !linked(previous, a)) {
                Constraint c = builder.build(schedule, previous, a, IlvConstraintType.END_START);
                c.put("OPERATION", "CONSTRAINTINSERTED");
                // Marks the link as made in this session, beside its OPERATION.
                c.put("_NEWCONSTRAINT", Boolean.TRUE);
                schedule.mergeChangedConstraint(c);
            }
            previous = a;
        }
    }

    private static boolean linked(Activity from, Activity to) {
        for (Constraint c : from.getFromConstraints()) {
            if (c.getToActivity() == to) {
                return true;
            }
        }
        return false;
    }

    /** The constraint type of a dependency's type (ss, sf, ff, else finish to start). */
    public static IlvConstraintType getConstraintType(Dependency dep) {
        // Types are compared case-sensitively; "SS", an unknown type or null gives finish to
        // start.
        if ("ss".equals(dep.getType())) {
            return IlvConstraintType.START_START;
        } else if ("sf".equals(dep.getType())) {
            return IlvConstraintType.START_END;
        } else if ("ff".equals(dep.getType())) {
            return IlvConstraintType.END_END;
        }
        return IlvConstraintType.END_START;
    }

    /**
     * The lead (negative) or lag of a dependency in hours: a number of hours ("2h" or "2"), of
     * days ("1d") or of minutes ("30m"); none is 0.
     */
    public static Double parseLeadLagHrs(String lag) {
        if (lag == null || lag.length() == 0) {
            return Double.valueOf(0);
        }
        // Strips a trailing lowercase unit: "1.5d" gives 1.5 * 24 = 36, "30m" gives 0.5, "-2h"
        // gives -2; an unstripped unit such as "2H" makes parseDouble throw.
        String number = lag.replaceAll("[a-z]+$", "");
        double value = Double.parseDouble(number);
        if (lag.endsWith("d")) {
            value = value * 24;
        } else if (lag.endsWith("m")) {
            value = value / 60;
        }
        return Double.valueOf(value);
    }

    private static Map<String, Dependency> byRow(List<Dependency> deps) {
        Map<String, Dependency> map = new HashMap<String, Dependency>();
        for (Dependency d : deps) {
            // One dependency a row: a later one on the same row replaces an earlier.
            map.put(d.getRow(), d);
        }
        return map;
    }

    /** The dependencies of the old list whose row the new list no longer has. */
    public static List<Dependency> getDeletedDependencies(List<Dependency> oldDeps, List<Dependency> newDeps) {
        Map<String, Dependency> current = byRow(newDeps);
        List<Dependency> deleted = new ArrayList<Dependency>();
        for (Dependency d : oldDeps) {
            // Compared by row only, so a dependency whose type or lag changed on the same row does
            // not count as deleted.
            if (!current.containsKey(d.getRow())) {
                deleted.add(d);
            }
        }
        return deleted;
    }

    /** The dependencies of the new list whose row the old list did not have. */
    public static List<Dependency> getInsertedDependencies(List<Dependency> oldDeps, List<Dependency> newDeps) {
        // With the lists swapped, "deleted" gives what the new list has and the old lacks.
        return getDeletedDependencies(newDeps, oldDeps);
    }

    /** The dependencies of the new list on a row of the old list, with another type or lag. */
    public static List<Dependency> getModifiedDependencies(List<Dependency> oldDeps, List<Dependency> newDeps) {
        Map<String, Dependency> previous = byRow(oldDeps);
        List<Dependency> modified = new ArrayList<Dependency>();
        for (Dependency d : newDeps) {
            Dependency old = previous.get(d.getRow());
            // The dependency's equals decides what counts as changed.
            if (old != null && !old.equals(d)) {
                modified.add(d);
            }
        }
        return modified;
    }

    /**
     * Whether a link from one activity to the other may be made on the Gantt model: never between an
     * activity and itself or its parent; without the scheduler plus licence, only between work orders
     * or tasks of the same object and reference object.
     */
    public static boolean isValid(MXActivity from, MXActivity to, MXGanttModel model, UserInfo userInfo) throws MXException, RemoteException {
        if (from == null || to == null || from.getID().equals(to.getID())) {
            return false;
        }
        // Only direct parents are checked here; deeper ancestry is left to isValidParent.
        if (model.getParentActivity(from) == to || model.getParentActivity(to) == from) {
            return false;
        }
        // With the licence, any pair passing the checks above is allowed.
        if (SKDAppService.isLicensePresent("SCHEDULER_PLUS")) {
            return true;
        }
        return (GanttUtil.isWorkorder(from) || GanttUtil.isTask(from)) && (GanttUtil.isWorkorder(to) || GanttUtil.isTask(to))
                && Objects.equals(from.getProperty("_OBJECTNAME"), to.getProperty("_OBJECTNAME"))
                && Objects.equals(from.getProperty("_REFOBJECTNAME"), to.getProperty("_REFOBJECTNAME"));
    }

    /**
     * Whether a link between the activities may be made as far as their hierarchy goes: neither is
     * an ancestor of the other among the scheduler's activities (SKDACTIVITY parents).
     */
    public static boolean isValidParent(String fromId, String toId, UserInfo userInfo) throws MXException {
        // Both directions are checked, so neither activity may be above the other.
        return !isAncestor(toId, fromId) && !isAncestor(fromId, toId);
    }

    private static boolean isAncestor(String ancestorId, String id) throws MXException {
        try {
            String parent = id;
            // The walk stops after 100 levels, so a cycle of parents cannot loop forever; an
            // ancestor further up is not found.
            for (int depth = 0; parent != null && depth < 100; depth++) {
                List<Object[]> rows = DBManager.query("select parentid from skdactivity where id = ?", parent);
                // An id without a row, or a row without a parent, ends the walk.
                parent = rows.isEmpty() ? null : (String) rows.get(0)[0];
                if (ancestorId.equals(parent)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            // A database failure is reported as a scheduler error instead of a plain false.
            throw new SchedulerException("failedtoinitactivity", e);
        }
    }
}
