package com.ibm.tivoli.maximo.skd.max.model;

import com.ibm.tivoli.maximo.skd.util.SchedulerException;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Builds the resources of a large schedule's resource views from the rows the resource manager
 * reads (RESOURCEKEY, DESCRIPTION, SETID, OBJECTNAME, OBJECTID), with the availability of crafts
 * and crew types on the project's calendar.
 */
public class ResourceBuilder {

    private final boolean bucketBased;

    /**
     * The server is not kept; only the bucket flag is copied onto each resource.
     */
    public ResourceBuilder(MXServer mxServer, boolean bucketBased) {
        this.bucketBased = bucketBased;
    }

    /**
     * The resource of the current row; its id is its object name and key joined by "_" (e.g.
     * CRAFT_ELECT). The work order query the resources were read for is kept on it (_WOQUERY).
     */
    public Resource build(MboRemote projectMbo, ResultSet resultSet, String woQuery) throws SchedulerException {
        try {
            Resource resource = new Resource();
            String objectName = resultSet.getString("OBJECTNAME");
            String key = resultSet.getString("RESOURCEKEY");
            resource.put("id", objectName + "_" + key);
            // With no DESCRIPTION, the name falls back to the key.
            resource.put("name", resultSet.getString("DESCRIPTION") == null ? key : resultSet.getString("DESCRIPTION"));
            resource.put("CRAFT", key);
            resource.put("_OBJECTNAME", objectName);
            // getLong gives 0 for a NULL OBJECTID.
            resource.put("_OBJECTID", Long.valueOf(resultSet.getLong("OBJECTID")));
            // Tools and zones keep their set under ITEMSETID, crafts and crew types under ORGID,
            // whatever SETID holds.
            resource.put("TOOLITEM".equals(objectName) || "PLUSAZONE".equals(objectName) ? "ITEMSETID" : "ORGID", resultSet.getString("SETID"));
            resource.put("_BUCKETBASED", Boolean.valueOf(bucketBased));
            resource.put("_WOQUERY", woQuery);
            // Only crafts and crew types get availability. A tool or zone has no
            // _RESOURCEAVAILABILITY.
            if ("CRAFT".equals(objectName) || "AMCREWT".equals(objectName)) {
                putAvailability(projectMbo, resource, objectName, key, resultSet.getLong("OBJECTID"));
            }
            return resource;
        } catch (SQLException | MXException | RemoteException e) {
            throw new SchedulerException("failedtoloadresource", e);
        }
    }

    /**
     * The availability that ResourceData reads: _RESOURCEAVAILABILITY, the active labor of the
     * craft (their default craft) or the active crews of the crew type on the project's calendar,
     * counted by shift; for a craft also _WORKHRS and _NONWORKHRS, the hours its labor's modified
     * availability (MODAVAIL, by the RSNCODE value WORK or NON-WORK of its reason) adds or takes
     * off, by "yyyy-MM-dd/shift" and the craft's id.
     */
    private void putAvailability(MboRemote projectMbo, Resource resource, String objectName, String key, long objectId)
            throws SQLException, MXException, RemoteException {
        // The calendar and organization are the project's, not the resource's.
        String calnum = projectMbo.getString("CALNUM");
        String orgid = projectMbo.getString("ORGID");
        boolean craft = "CRAFT".equals(objectName);
        // the craft's active labor on the calendar (after "from", the tables and their conditions)
        String labor = "labor l, laborcraftrate r, personcal pc where r.craft = ? and r.orgid = ? and r.defaultcraft = 1 and l.laborcode = r.laborcode"
                + " and l.orgid = r.orgid and l.status in (select value from synonymdomain where domainid = 'LABORSTATUS' and maxvalue = 'ACTIVE')"
                + " and pc.personid = l.personid and pc.orgid = l.orgid and pc.calnum = ?";
        HashMap<String, Integer> byShift = new HashMap<String, Integer>();
        for (Object[] r : DBManager.query(craft ? "select pc.shiftnum, count(distinct l.laborcode) from " + labor + " group by pc.shiftnum"
                : "select shiftnum, count(distinct amcrew) from amcrew where amcrewtype = ? and orgid = ? and calnum = ? and status in "
                        + "(select value from synonymdomain where domainid = 'CREWSTATUS' and maxvalue = 'ACTIVE') group by shiftnum", key, orgid, calnum)) {
            // A shift with no active labor or crews has no entry, rather than a zero count.
            byShift.put((String) r[0], Integer.valueOf(((Number) r[1]).intValue()));
        }
        resource.put("_RESOURCEAVAILABILITY", byShift);
        if (craft) {
            // Made per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            HashMap<String, HashMap<String, HashMap<Long, Double>>> hours = new HashMap<String, HashMap<String, HashMap<Long, Double>>>();
            // The extra conditions add no "?", so the parameters stay key, orgid, calnum.
            for (Object[] r : DBManager.query("select m.workdate, pc.shiftnum, s.maxvalue, sum(m.workhours) from modavail m, synonymdomain s, "
                    + labor + " and m.personid = l.personid and s.domainid = 'RSNCODE' and s.value = m.reasoncode"
                    + " group by m.workdate, pc.shiftnum, s.maxvalue", key, orgid, calnum)) {
                // The nesting is RSNCODE maxvalue, then "yyyy-MM-dd/shift" (e.g. "yyyy-MM-dd/1"),
                // then the craft's OBJECTID, then the summed hours. The inner map only ever holds
                // this craft's id.
                hours.computeIfAbsent((String) r[2], k -> new HashMap<String, HashMap<Long, Double>>())
                        .computeIfAbsent(day.format((Date) r[0]) + "/" + r[1], k -> new HashMap<Long, Double>())
                        .put(Long.valueOf(objectId), Double.valueOf(((Number) r[3]).doubleValue()));
            }
            // A craft with no WORK or no NON-WORK modified availability gets null here, not an
            // empty map.
            resource.put("_WORKHRS", hours.get("WORK"));
            resource.put("_NONWORKHRS", hours.get("NON-WORK"));
        }
    }
}
