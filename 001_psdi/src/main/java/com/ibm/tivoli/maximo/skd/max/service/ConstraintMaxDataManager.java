package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.miniapps.treegrid.Dependency;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Constraint;
import com.ibm.tivoli.maximo.skd.max.model.ConstraintBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.service.ConstraintDataManager;
import com.ibm.tivoli.maximo.skd.service.DataManagerContext;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import ilog.views.gantt.IlvConstraintType;
import ilog.views.gantt.model.general.IlvGeneralConstraint;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Reads the constraints (SKDCONSTRAINT) between the activities of a large schedule and saves
 * the ones the user added, changed or removed. As the data manager of the work orders' task
 * relations (SKDOBJECT SKDCONSTRAINT/WOTASKRELATION) it fills a project's constraints from them.
 */
public class ConstraintMaxDataManager implements ConstraintDataManager {

    /** The SKDCONSTRAINT type of a task relation r's type (FS, SS, FF, SF). */
    private static final String RELTYPE = "case r.reltype when 'SS' then 'START_START' when 'FF' then 'END_END' when 'SF' then 'START_END' else 'END_START' end";

    private final MXServer mxServer;
    private DataManagerContext context;

    public ConstraintMaxDataManager(MXServer mxServer) {
        this.mxServer = mxServer;
    }

    public void setDataManagerContext(DataManagerContext context) {
        this.context = context;
    }

    /**
     * Makes a constraint of each task relation between two work orders of the project that has
     * none yet: its predecessor (PREDREFWONUM) to its work order, of its type (FS, SS, FF, SF)
     * and lead/lag hours. A relation to a work order outside the project makes none; the
     * constraint of a relation that is no more goes; one not changed in a view (MODIFIED 0) takes
     * its relation's type and lead/lag hours as they are now.
     */
    public void populateConstraints() throws MXException {
        try {
            Long projectId = Long.valueOf(context.getProjectMbo().getUniqueIDValue());
            // The order matters. Orphans go first, then the surviving rows are refreshed, then the
            // missing ones are inserted. Because of the insert's "not exists", running this again
            // adds no duplicates.
            DBManager.server().update("delete from skdconstraint where skdprojectid = ? and objectname = ? and objectid not in "
                    + "(select wotaskrelationid from wotaskrelation)", projectId, context.getObjectName());
            // Only rows with MODIFIED null or 0 are refreshed, so edits made in a view survive.
            // The "objectid in" clause ensures the correlated subquery always finds a relation, so
            // TYPE is never set to null.
            DBManager.server().update("update skdconstraint c set (type, leadlaghours) = (select " + RELTYPE + ", r.leadlaghours from wotaskrelation r "
                    + "where r.wotaskrelationid = c.objectid) where c.skdprojectid = ? and c.objectname = ? and coalesce(c.modified, 0) = 0 and c.objectid in "
                    + "(select wotaskrelationid from wotaskrelation)", projectId, context.getObjectName());
            // The joins keep only relations whose two work orders both have a WORKORDER activity
            // in this project. A deleted constraint row still counts in "not exists", so its
            // relation is not inserted again. Binds: object name, ref name, project id, object
            // name.
            DBManager.server().update("insert into skdconstraint (skdprojectid, fromactivityid, toactivityid, type, leadlaghours, optimize, optsplit, "
                    + "objectname, refobjname, objectid, initialized) select f.skdprojectid, f.id, t.id, " + RELTYPE + ", r.leadlaghours, r.optimize, r.optsplit, ?, ?, "
                    + "r.wotaskrelationid, 1 from wotaskrelation r, workorder p, workorder w, skdactivity f, skdactivity t where p.wonum = r.predrefwonum "
                    + "and p.siteid = r.siteid and w.wonum = r.wonum and w.siteid = r.siteid and f.objectid = p.workorderid and t.objectid = w.workorderid "
                    + "and f.objectname = 'WORKORDER' and t.objectname = 'WORKORDER' and f.skdprojectid = ? and t.skdprojectid = f.skdprojectid "
                    + "and not exists (select 1 from skdconstraint c where c.skdprojectid = f.skdprojectid and c.objectname = ? and c.objectid = r.wotaskrelationid)",
                    context.getObjectName(), context.getObjectName(), projectId, context.getObjectName());
        } catch (SQLException | RemoteException e) {
            throw new SchedulerException("failedtopopulateconstraints", e);
        }
    }

    /** A constraint saved from a view: the service bean writes its SKDCONSTRAINT record itself. */
    public void saveConstraints(IlvGeneralConstraint constraint) throws MXException {
    }

    /**
     * Links the constraints from and to the activities (those not yet linked) to both their
     * activities, reading the other activity when it was not read, and writes each activity's
     * successors in its TreeGrid descendants column (_TG_DESENDANTS).
     */
    public void loadConstraints(Schedule schedule, Collection<Activity> activities) throws SQLException, RemoteException, MXException {
        // An empty list would give "in ()", which is invalid SQL.
        if (activities.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        values.add(Long.valueOf(schedule.getProjectMbo().getUniqueIDValue()));
        for (Activity a : activities) {
            in.append(in.length() == 0 ? "?" : ", ?");
            values.add(a.getString("_idx"));
        }
        // The ids are bound twice, once per IN list. For activities a and b the binds are
        // [project, a, b, a, b], matching "skdprojectid = ? ... from in (?, ?) or to in (?, ?)".
        List<Object> params = new ArrayList<Object>(values);
        params.addAll(values.subList(1, values.size()));
        Set<Activity> changed = new LinkedHashSet<Activity>();
        ConstraintBuilder builder = new ConstraintBuilder(mxServer);
        for (Object[] r : DBManager.query("select fromactivityid, toactivityid, type, leadlaghours, optimize, optsplit, objectname, refobjname, objectid "
                + "from skdconstraint where skdprojectid = ? and (deleted is null or deleted = 0) and (fromactivityid in (" + in + ") or toactivityid in ("
                + in + "))", params.toArray())) {
            Activity from = schedule.getPagingManager().getItemById(GanttModelUtil.getID((String) r[0]));
            Activity to = schedule.getPagingManager().getItemById(GanttModelUtil.getID((String) r[1]));
            // A constraint is skipped when either end is not found. A pair that is already linked
            // (for example, both ends were in the list) is also skipped, so a pair never gets two
            // constraints.
            if (from == null || to == null || findConstraint(from, to) != null) {
                continue;
            }
            Constraint c = builder.build(schedule, from, to, Constraint.fromPersistence((String) r[2]));
            // A null lead/lag reads as 0. A null or 0 OPTIMIZE or OPTSPLIT reads as false.
            c.put("LEADLAGHOURS", Double.valueOf(r[3] == null ? 0 : ((Number) r[3]).doubleValue()));
            c.put("OPTIMIZE", Boolean.valueOf(r[4] != null && ((Number) r[4]).intValue() != 0));
            c.put("OPTSPLIT", Boolean.valueOf(r[5] != null && ((Number) r[5]).intValue() != 0));
            c.put("_OBJECTNAME", r[6]);
            c.put("_REFOBJECTNAME", r[7]);
            c.put("_OBJECTID", r[8] == null ? null : Long.valueOf(((Number) r[8]).longValue()));
            c.put("_SAVEDCONSTRAINTTYPE", r[2]);
            // Only the from activity's descendants change. The set recomputes each activity once,
            // in first-seen order.
            changed.add(from);
        }
        for (Activity a : changed) {
            a.put("_TG_DESENDANTS", toTreeGridDescendants(a));
        }
    }

    private static Constraint findConstraint(Activity from, Activity to) {
        for (Constraint c : from.getFromConstraints()) {
            // Compared by identity, so both ends must be the same instances the paging manager
            // returns.
            if (c.getToActivity() == to) {
                return c;
            }
        }
        return null;
    }

    /**
     * The activity's successors as TreeGrid dependencies: the successor's row, the type (fs,
     * ss, ff, sf) and the lead or lag in hours (e.g. "WORKORDER_1002_S_Ofs;WORKORDER_1003_S_Oss2h").
     */
    public static String toTreeGridDescendants(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (Constraint c : activity.getFromConstraints()) {
            double lag = c.get("LEADLAGHOURS") == null ? 0 : ((Number) c.get("LEADLAGHOURS")).doubleValue();
            String lagText = null;
            if (lag != 0) {
                // Whole hours print without a fraction: 2.0 gives "2h" and 1.5 gives "1.5h". A lag
                // of 0 adds no lag part.
                lagText = (lag == Math.rint(lag) ? String.valueOf((long) lag) : String.valueOf(lag)) + "h";
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(new Dependency(c.getToActivity().getID(), toTreeGridType(c.getType()), lagText));
        }
        return sb.toString();
    }

    /**
     * Any other type, END_START or null, maps to "fs".
     */
    public static String toTreeGridType(IlvConstraintType type) {
        if (type == IlvConstraintType.START_START) {
            return "ss";
        } else if (type == IlvConstraintType.END_END) {
            return "ff";
        } else if (type == IlvConstraintType.START_END) {
            return "sf";
        }
        return "fs";
    }

    /**
     * Saves the constraints by their OPERATION: CONSTRAINTINSERTED adds an SKDCONSTRAINT
     * record (a work order task relation), CONSTRAINTCHANGED updates the type, lag and options of
     * the record, CONSTRAINTREMOVED marks it deleted (and deletes it when it came from no
     * object).
     */
    public void processChanges(MboRemote projectMbo, List<Constraint> changes) throws RemoteException, MXException {
        String projectId = String.valueOf(projectMbo.getUniqueIDValue());
        for (Constraint c : changes) {
            String operation = (String) c.get("OPERATION");
            String fromId = c.getFromActivity().getString("_idx");
            String toId = c.getToActivity().getString("_idx");
            // Each change opens its own set and saves it on its own. The finally block closes the
            // set, even on continue or throw.
            MboSetRemote set = mxServer.getMboSet("SKDCONSTRAINT", projectMbo.getUserInfo());
            try {
            MboRemote record = null;
            if (!"CONSTRAINTINSERTED".equals(operation)) {
                set.setQbeExactMatch(true);
                set.setQbe("SKDPROJECTID", projectId);
                set.setQbe("FROMACTIVITYID", fromId);
                set.setQbe("TOACTIVITYID", toId);
                // Only the first record for the project and the from/to pair is used. When none
                // exists the change is skipped and its OPERATION is kept.
                record = set.getMbo(0);
                if (record == null) {
                    continue;
                }
            }
            if ("CONSTRAINTREMOVED".equals(operation)) {
                // The row is kept, marked DELETED and MODIFIED, so loadConstraints skips it and
                // populateConstraints neither refreshes it nor inserts its relation again. A row
                // with no OBJECTID has no relation to come back from, so it is deleted.
                record.setValue("MODIFIED", true, MboConstants.NOACCESSCHECK);
                record.setValue("DELETED", true, MboConstants.NOACCESSCHECK);
                if (record.isNull("OBJECTID")) {
                    record.delete(MboConstants.NOACCESSCHECK);
                }
            } else if ("CONSTRAINTINSERTED".equals(operation) || "CONSTRAINTCHANGED".equals(operation)) {
                // Only CONSTRAINTINSERTED reaches here with no record.
                if (record == null) {
                    record = set.add();
                    record.setValue("SKDPROJECTID", projectId, MboConstants.NOACCESSCHECK);
                    record.setValue("OBJECTNAME", "WOTASKRELATION", MboConstants.NOACCESSCHECK);
                    record.setValue("REFOBJNAME", "WOTASKRELATION", MboConstants.NOACCESSCHECK);
                    record.setValue("FROMACTIVITYID", fromId, MboConstants.NOACCESSCHECK);
                    record.setValue("TOACTIVITYID", toId, MboConstants.NOACCESSCHECK);
                    record.setValue("INITIALIZED", true, MboConstants.NOACCESSCHECK);
                }
                record.setValue("TYPE", c.getTypeForPersistence(), MboConstants.NOACCESSCHECK);
                Object lag = c.get("LEADLAGHOURS");
                record.setValue("LEADLAGHOURS", lag == null ? 0 : ((Number) lag).doubleValue(), MboConstants.NOACCESSCHECK);
                record.setValue("OPTIMIZE", Boolean.TRUE.equals(c.get("OPTIMIZE")), MboConstants.NOACCESSCHECK);
                record.setValue("OPTSPLIT", Boolean.TRUE.equals(c.get("OPTSPLIT")), MboConstants.NOACCESSCHECK);
                // MODIFIED stops populateConstraints from overwriting this type and lag with the
                // relation's.
                record.setValue("MODIFIED", true, MboConstants.NOACCESSCHECK);
                c.put("_SAVEDCONSTRAINTTYPE", c.getTypeForPersistence());
            } else {
                // Changes earlier in the list are already saved when this throws.
                throw new SchedulerException("invalidconstraintoperation", new Object[] { operation });
            }
            set.save();
            c.remove("OPERATION");
            } finally {
                set.close();
            }
        }
        // Runs after all saves. An activity with several changes is recomputed once per change.
        for (Constraint c : changes) {
            c.getFromActivity().put("_TG_DESENDANTS", toTreeGridDescendants(c.getFromActivity()));
        }
    }
}
