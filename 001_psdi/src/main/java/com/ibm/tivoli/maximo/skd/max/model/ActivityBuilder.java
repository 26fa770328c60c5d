/*
 * Turns each row of a schedule query into an Activity, one build call per row. When time
 * adjustment is on and a row's INITIALIZED column is present and zero, the dates come from the
 * work order and the activity is queued in the builder. The queue stays across build calls until
 * saveInitializedActivityChanges writes every queued activity in one commit and empties it. Each
 * optional column is read only when the query's upper-cased column labels include it.
 */
package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.util.DataManagerUtil;
import com.ibm.tivoli.maximo.skd.util.GanttModelUtil;
import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Builds the activities of a large schedule from the rows the data managers read: an
 * SKDACTIVITY record (A.*) joined to its work order (OBJ.*), with its child count and task
 * level. An activity whose record was not initialized yet takes the work order's scheduled
 * dates and estimated duration; saveInitializedActivityChanges then writes them to its record.
 */
public class ActivityBuilder {

    private final MXServer mxServer;
    /**
     * When false, uninitialized rows keep their own STARTTIME, ENDTIME and DURATION and are never
     * queued.
     */
    private final boolean adjustActivityTimes;
    /**
     * Activities queued by build and not yet written; saveInitializedActivityChanges empties it
     * only after a successful commit.
     */
    private final List<Activity> initialized = new ArrayList<Activity>();

    public ActivityBuilder(MXServer mxServer, boolean adjustActivityTimes) {
        this.mxServer = mxServer;
        this.adjustActivityTimes = adjustActivityTimes;
    }

    /**
     * The activity of the current row. Its id is the record's ID made safe for the TreeGrid,
     * _idx and _PARENTID the record's own ID and PARENTID; the dates are milliseconds, the
     * duration (MXDURATION) hours; the columns of the map (property to column) are copied as
     * the attributes' types.
     */
    public Activity build(MboRemote projectMbo, Schedule schedule, ResultSet resultSet, Map<String, String> columnNamesMap, int dbType)
            throws MXException, RemoteException {
        try {
            // Read anew for every row, so each row is matched against the labels of its own result
            // set.
            Set<String> columns = columnsOf(resultSet);
            Activity activity = new Activity();
            String id = resultSet.getString("ID");
            activity.setID(GanttModelUtil.getID(id));
            activity.put("_idx", id);
            activity.setName(resultSet.getString("NAME"));
            activity.put("_PARENTID", resultSet.getString("PARENTID"));
            activity.setObjectName(resultSet.getString("OBJECTNAME"));
            activity.put("_REFOBJECTNAME", resultSet.getString("REFOBJNAME"));
            activity.setObjectID(Long.valueOf(resultSet.getLong("OBJECTID")));
            Date start = resultSet.getTimestamp("STARTTIME");
            Date end = resultSet.getTimestamp("ENDTIME");
            double duration = resultSet.getDouble("DURATION");
            // A query without an INITIALIZED column counts every row as initialized, so no row is
            // adjusted or queued.
            boolean isInitialized = !columns.contains("INITIALIZED") || resultSet.getInt("INITIALIZED") != 0;
            if (!isInitialized && adjustActivityTimes) {
                Date schedStart = timestamp(resultSet, columns, "SCHEDSTART");
                Date schedFinish = timestamp(resultSet, columns, "SCHEDFINISH");
                if (schedStart != null) {
                    start = schedStart;
                }
                // The finish is checked against the start chosen just above: start 08:00 with
                // SCHEDFINISH 07:00 keeps the record's ENDTIME, which the step below may then
                // replace.
                if (schedFinish != null && (start == null || !schedFinish.before(start))) {
                    end = schedFinish;
                }
                if (columns.contains("ESTDUR")) {
                    // JDBC getDouble yields 0 for SQL NULL, so a null ESTDUR sets the duration to
                    // 0 hours.
                    duration = resultSet.getDouble("ESTDUR");
                }
                // The end is derived from the duration in hours: start 08:00 and 2.5 hours give
                // 8:00 plus 9,000,000 ms, so 10:30.
                if (start != null && (end == null || end.before(start))) {
                    end = new Date(start.getTime() + Math.round(duration * 3600000d));
                }
                // Queued even when no date changed, so its record is still marked initialized on
                // save.
                initialized.add(activity);
            }
            activity.setTimeInterval(start, end);
            activity.setDuration(Double.valueOf(duration));
            // Each group of fixed columns goes to populatePropertyValue with one shared type code,
            // and only when the query selected the column.
            for (String c : new String[] { "PCPHYS", "PCTASKCOMP", "PCACTHRS", "WOPRIORITY" }) {
                copy(activity, resultSet, columns, c, 6);
            }
            for (String c : new String[] { "EARLYSTART", "EARLYFINISH", "LATESTART", "LATEFINISH", "SNECONSTRAINT", "FNLCONSTRAINT", "TARGSTARTDATE",
                    "TARGCOMPDATE" }) {
                copy(activity, resultSet, columns, c, 4);
            }
            copy(activity, resultSet, columns, "FLOATVAL", 8);
            for (String c : new String[] { "CRITICAL", "INTERRUPTIBLE", "MILESTONE", "MODIFIED", "ISTASK" }) {
                copy(activity, resultSet, columns, c, 12);
            }
            for (String c : new String[] { "INTSHIFT", "SUPERVISOR", "WONUM", "STATUS", "WOCLASS", "PARENT" }) {
                copy(activity, resultSet, columns, c, 0);
            }
            // Runs after the copy loops, so the uncommitted flag follows the record's own MODIFIED
            // value.
            activity.setModified(activity.getBoolean("MODIFIED"));
            activity.put("_INTERRUPTIBLE", Boolean.valueOf(activity.getBoolean("INTERRUPTIBLE")));
            activity.put("_WONUM", activity.get("WONUM"));
            // Count and Level are 0 when the query has no CHILDCOUNT or TASKLEVEL column.
            activity.put("Count", Long.valueOf(columns.contains("CHILDCOUNT") ? resultSet.getLong("CHILDCOUNT") : 0));
            activity.put("Level", Long.valueOf(columns.contains("TASKLEVEL") ? resultSet.getLong("TASKLEVEL") : 0));
            // Null when the data dictionary has no such object; the mapped columns are then copied
            // with type 0.
            MboSetInfo objectInfo = mxServer.getMaximoDD().getMboSetInfo(activity.getObjectName());
            for (Map.Entry<String, String> e : columnNamesMap.entrySet()) {
                String column = e.getValue().toUpperCase();
                // The map may name columns the query did not select; those properties are simply
                // left unset.
                if (!columns.contains(column)) {
                    continue;
                }
                MboValueInfo mvi = objectInfo == null ? null : objectInfo.getAttribute(column);
                DataManagerUtil.populatePropertyValue(activity, e.getKey(), mvi == null ? 0 : mvi.getTypeAsInt(), resultSet, column);
            }
            return activity;
        } catch (SQLException e) {
            // Any SQL error while reading the row ends the build with this scheduler error.
            throw new SchedulerException("failedtoinitactivity", e);
        }
    }

    private static Set<String> columnsOf(ResultSet resultSet) throws SQLException {
        Set<String> columns = new HashSet<String>();
        ResultSetMetaData md = resultSet.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // The label is the column's alias when the query gives one, so lookups use the alias.
            columns.add(md.getColumnLabel(i).toUpperCase());
        }
        return columns;
    }

    private static Date timestamp(ResultSet resultSet, Set<String> columns, String column) throws SQLException {
        // An absent column reads as null, just as an SQL NULL does.
        return columns.contains(column) ? resultSet.getTimestamp(column) : null;
    }

    private static void copy(Activity activity, ResultSet resultSet, Set<String> columns, String column, int maxType) throws SQLException {
        if (columns.contains(column)) {
            DataManagerUtil.populatePropertyValue(activity, column, maxType, resultSet, column);
        }
    }

    /**
     * Writes the dates and duration of the activities this builder initialized to their
     * SKDACTIVITY records, which are initialized from then on.
     */
    public void saveInitializedActivityChanges(UserInfo userInfo, MboRemote projectMbo, JSONArray activities) throws MXException, RemoteException {
        // With nothing queued no connection is taken.
        if (initialized.isEmpty()) {
            return;
        }
        DBManager dbManager = mxServer.getDBManager();
        java.sql.Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
        try {
            java.sql.PreparedStatement stmt = connection.prepareStatement(
                    "update skdactivity set initialized = 1, starttime = ?, endtime = ?, duration = ? where skdprojectid = ? and id = ?");
            for (Activity a : initialized) {
                // A missing start or end is written as SQL NULL.
                stmt.setTimestamp(1, a.getStartTime() == null ? null : new Timestamp(a.getStartTime().getTime()));
                stmt.setTimestamp(2, a.getEndTime() == null ? null : new Timestamp(a.getEndTime().getTime()));
                stmt.setDouble(3, a.getDuration());
                stmt.setLong(4, projectMbo.getUniqueIDValue());
                // _idx holds the record's raw ID, not the TreeGrid id, so the update matches the
                // stored row.
                stmt.setString(5, a.getString("_idx"));
                stmt.executeUpdate();
            }
            stmt.close();
            // All updates commit together; the queue is cleared only after the commit, so an SQL
            // error leaves every activity queued.
            connection.commit();
            initialized.clear();
        } catch (SQLException e) {
            throw new SchedulerException("failedtosaveactivities", e);
        } finally {
            // The connection is freed whether the save succeeds or fails.
            dbManager.freeConnection(userInfo.getConnectionKey());
        }
    }
}
