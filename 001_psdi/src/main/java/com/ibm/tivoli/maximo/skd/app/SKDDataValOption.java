package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The validation options of a scheduler project in the data manager (SKDDATAVALOPTION, owned by
 * the project): each tab's validation replaces the project's results of that tab's records in
 * SKDDATAVALRESULT (object, record, message, data):
 * <ul>
 * <li>calendar: the project's calendar has no work period between its start and end (NOWORKPERIOD
 * on the project);</li>
 * <li>queries: a query of the project that its object cannot run (INVALIDQUERY);</li>
 * <li>work: a work order without a duration (NODURATION) or without a scheduled or target start
 * (NOSTART);</li>
 * <li>constraints: a task relation on a loop of relations (CIRCULARDEPENDENCY, its data the work
 * orders of the loop, quoted, between commas, in as many results as its length takes);</li>
 * <li>resources: a craft the project's work is assigned to with no active labor (NOLABOR);</li>
 * <li>assignments: an assignment with no labor, crew, craft or crew type (NORESOURCE).</li>
 * </ul>
 */
public class SKDDataValOption extends Mbo implements SKDDataValOptionRemote {

    public SKDDataValOption(MboSet ms) throws RemoteException {
        super(ms);
    }

    private MboRemote project() throws MXException, RemoteException {
        return getOwner();
    }

    /** Drops the project's results of the object and gives the set to add the new ones to. */
    private MboSetRemote results(String objectName) throws MXException, RemoteException {
        // Only this project's results for the one object are replaced. Other tabs' results stay.
        SqlFormat sqf = new SqlFormat(getUserInfo(), "skdprojectid = :1 and objectname = :2");
        sqf.setLong(1, project().getUniqueIDValue());
        sqf.setObject(2, "SKDDATAVALRESULT", "OBJECTNAME", objectName);
        MboSetRemote results = getMboSet("$SKDDATAVALRESULT_" + objectName, "SKDDATAVALRESULT", sqf.format());
        // Earlier results go even when this run finds nothing, so a clean tab ends with no
        // results.
        results.deleteAll(NOACCESSCHECK);
        return results;
    }

    private void add(MboSetRemote results, String objectName, long objectId, String valmsg, String valdata) throws MXException, RemoteException {
        MboRemote r = results.add(NOACCESSCHECK);
        r.setValue("skdprojectid", project().getUniqueIDValue(), NOACCESSCHECK);
        r.setValue("objectname", objectName, NOACCESSCHECK);
        r.setValue("objectid", objectId, NOACCESSCHECK);
        r.setValue("valmsg", valmsg, NOACCESSCHECK);
        r.setValue("valdata", valdata, NOACCESSCHECK);
    }

    public void CalendarTabValidate() throws MXException, RemoteException {
        MboRemote project = project();
        MboSetRemote results = results("SKDPROJECT");
        // A project without work periods gets one NOWORKPERIOD result, with its calendar number as
        // the data.
        if (project.getMboSet("PROJECTWORKPERIOD").isEmpty()) {
            add(results, "SKDPROJECT", project.getUniqueIDValue(), "NOWORKPERIOD", project.getString("calnum"));
        }
    }

    public void QueryTabValidate() throws MXException, RemoteException {
        MboSetRemote results = results("SKDQUERY");
        MboSetRemote queries = project().getMboSet("SKDQUERY");
        for (int i = 0; queries.getMbo(i) != null; i++) {
            MboRemote q = queries.getMbo(i);
            try {
                // The set name carries the index, so each query runs in its own set. Any
                // exception, not only MXException, marks the query invalid, with the exception's
                // message as the data.
                MboSetRemote selected = getMboSet("$SKDQUERYCHECK" + i, q.getString("objectname"), q.getString("whereclause"));
                selected.count();
            } catch (Exception e) {
                add(results, "SKDQUERY", q.getUniqueIDValue(), "INVALIDQUERY", e.getMessage());
            }
        }
    }

    public void WorkTabValidate() throws MXException, RemoteException {
        MboSetRemote results = results("WORKORDER");
        MboSetRemote work = project().getMboSet("WORKORDER");
        for (int i = 0; work.getMbo(i) != null; i++) {
            MboRemote wo = work.getMbo(i);
            // A work order can get both NODURATION and NOSTART.
            if (wo.getDouble("estdur") <= 0) {
                add(results, "WORKORDER", wo.getUniqueIDValue(), "NODURATION", wo.getString("wonum"));
            }
            // Either start date is enough. Only a work order with neither is reported.
            if (wo.isNull("schedstart") && wo.isNull("targstartdate")) {
                add(results, "WORKORDER", wo.getUniqueIDValue(), "NOSTART", wo.getString("wonum"));
            }
        }
    }

    /**
     * Follows each relation from its predecessor to its work order; a relation whose work order
     * leads back to its predecessor is on a loop.
     */
    public void ConstraintsTabValidate() throws MXException, RemoteException {
        MboSetRemote results = results("WOTASKRELATION");
        MboSetRemote relations = project().getMboSet("WOTASKRELATION");
        Map<String, List<String>> successors = new HashMap<String, List<String>>();
        for (int i = 0; relations.getMbo(i) != null; i++) {
            MboRemote r = relations.getMbo(i);
            // Maps each predecessor to its successors. Duplicate relations add the same successor
            // twice.
            successors.computeIfAbsent(r.getString("predwonum"), k -> new ArrayList<String>()).add(r.getString("wonum"));
        }
        for (int i = 0; relations.getMbo(i) != null; i++) {
            MboRemote r = relations.getMbo(i);
            // Searches from the relation's work order back to its predecessor. With A before B and
            // B before A, the relation of work order B gives [B, A].
            List<String> loop = path(r.getString("wonum"), r.getString("predwonum"), successors, new LinkedHashSet<String>());
            if (loop != null) {
                // For that loop the data is 'A','B','A': the predecessor, then the path back to
                // it.
                StringBuilder data = new StringBuilder("'" + r.getString("predwonum") + "'");
                for (String wonum : loop) {
                    data.append(",'").append(wonum).append("'");
                }
                // a loop longer than a result holds takes several, of whole work orders, read one after the other
                int length = results.getMboValueInfoStatic("VALDATA").getLength();
                for (int start = 0; start < data.length(); ) {
                    // Each piece breaks after a comma. With a length of 10, "'A1','B2','A1'"
                    // becomes "'A1','B2'," and "'A1'".
                    int end = data.length() - start <= length ? data.length() : data.lastIndexOf(",", start + length - 1) + 1;
                    add(results, "WOTASKRELATION", r.getUniqueIDValue(), "CIRCULARDEPENDENCY", data.substring(start, end));
                    start = end;
                }
            }
        }
    }

    /** The work orders from one to the other along the relations, or null when none leads there. */
    private List<String> path(String from, String to, Map<String, List<String>> successors, LinkedHashSet<String> seen) {
        // "seen" is the current path. A work order already on it ends that branch, so a loop that
        // does not reach "to" cannot recurse forever.
        if (!seen.add(from)) {
            return null;
        }
        if (from.equals(to)) {
            return new ArrayList<String>(seen);
        }
        for (String next : successors.getOrDefault(from, new ArrayList<String>())) {
            List<String> found = path(next, to, successors, seen);
            if (found != null) {
                return found;
            }
        }
        // Taken off the path when backtracking so that other branches may pass through it.
        seen.remove(from);
        return null;
    }

    public void ResourceTabValidate() throws MXException, RemoteException {
        MboSetRemote results = results("CRAFT");
        MboSetRemote crafts = project().getMboSet("SKDPROJECTRESOURCE");
        for (int i = 0; crafts.getMbo(i) != null; i++) {
            MboRemote craft = crafts.getMbo(i);
            // A craft with no active labor gets one NOLABOR result, with the craft as the data.
            if (craft.getMboSet("ACTIVECRAFTLABOR").isEmpty()) {
                add(results, "CRAFT", craft.getUniqueIDValue(), "NOLABOR", craft.getString("craft"));
            }
        }
    }

    public void AssignTabValidate() throws MXException, RemoteException {
        MboSetRemote results = results("ASSIGNMENT");
        MboSetRemote assignments = project().getMboSet("ASSIGNMENT");
        for (int i = 0; assignments.getMbo(i) != null; i++) {
            MboRemote a = assignments.getMbo(i);
            // Reported only when all four resource fields are empty. Any one of them is enough.
            if (a.isNull("laborcode") && a.isNull("amcrew") && a.isNull("craft") && a.isNull("amcrewtype")) {
                add(results, "ASSIGNMENT", a.getUniqueIDValue(), "NORESOURCE", a.getString("wonum"));
            }
        }
    }
}
