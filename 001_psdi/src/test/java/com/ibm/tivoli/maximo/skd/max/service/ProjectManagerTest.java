/*
 * Builds one scheduler project from three work orders and loads it as a large schedule. It checks
 * the schedule's title, merged calendar, paging, parent and child tree, and constraint text. The
 * shared setup runs once for the class. It inserts work orders, their ancestor rows and two
 * calendar days, creates the project and populates its activities from a WORKORDER where clause.
 * It then adds a constraint whose from and to ids use the populated activities'
 * WORKORDER_wonum_site_org form. Both tests load the project afresh with ProjectManager, then read
 * through its PagingManager or call ActivityMaxDataManager directly.
 */
package com.ibm.tivoli.maximo.skd.max.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A project's work orders become its activities (ActivityMaxDataManager.populateDataObjects),
 * the project is loaded as a large schedule (ProjectManager) with its calendar, and its activities
 * are served a page at a time with their children and constraints.
 */
public class ProjectManagerTest {

    /**
     * Set once in setUp and shared by both tests.
     */
    private static UserInfo ui;
    /**
     * The project row is read back by name because its id comes from a sequence. Its SKDPROJECTID
     * feeds the loads, and its unique id feeds the constraint insert.
     */
    private static MboRemote project;

    @BeforeClass
    public static void setUp() throws Exception {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Shared column list; each insert below appends one values tuple.
        String wo = "insert into workorder (workorderid, wonum, parent, siteid, orgid, description, status, woclass, historyflag, istask, "
                + "schedstart, schedfinish, estdur, rowstamp) values ";
        s.execute(wo + "(901, 'H1001', null, 'BEDFORD', 'EAGLENA', 'Pump overhaul', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 16:00:00', 8, 1)");
        // PARENT makes H1002 a child of H1001, which is why H1001 later reports one child node and
        // H1002 is left off the top-level page.
        s.execute(wo + "(902, 'H1002', 'H1001', 'BEDFORD', 'EAGLENA', 'Replace seal', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4, 1)");
        s.execute(wo + "(903, 'H1003', null, 'BEDFORD', 'EAGLENA', 'Test run', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2024-03-05 08:00:00', timestamp '2024-03-05 10:00:00', 2, 1)");
        // WOANCESTOR holds each work order as its own ancestor at level 0, plus H1002 under H1001
        // at level 1. The inline values table t(w, a, l) supplies those four rows, each with a
        // sequence id.
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) select w, a, 'BEDFORD', 'EAGLENA', l, woancestorseq.nextval from (values ('H1001', 'H1001', 0), "
                + "('H1002', 'H1002', 0), ('H1002', 'H1001', 1), ('H1003', 'H1003', 0)) t(w, a, l)");
        // Two eight-hour day periods on calendar DAY, the calendar the project names in CALNUM.
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime) values "
                + "('EAGLENA', 'DAY', 'DAY', timestamp '2024-03-04 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00'), "
                + "('EAGLENA', 'DAY', 'DAY', timestamp '2024-03-05 00:00:00', timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00')");
        // The title expected later joins NAME and DESCRIPTION with " - ", giving "H1P - Week 10".
        s.execute("insert into skdproject (skdprojectid, name, description, usewith, calnum, orgid, startdateacm, enddateacm, createby) values "
                + "(skdprojectseq.nextval, 'H1P', 'Week 10', 'SCHEDULER', 'DAY', 'EAGLENA', timestamp '2024-03-04 00:00:00', timestamp '2024-03-06 00:00:00', 'MAXADMIN')");
        c.commit();
        c.close();
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("name = 'H1P'");
        project = projects.getMbo(0);
        // Queries are keyed by object name, each with its own list of where clauses.
        Map<String, ArrayList<String>> queries = new HashMap<String, ArrayList<String>>();
        ArrayList<String> q = new ArrayList<String>();
        q.add("wonum like 'H1%'");
        queries.put("WORKORDER", q);
        new ActivityMaxDataManager(MXServer.getMXServer()).populateDataObjects(project, queries);
        c = DBManager.server().newConnection();
        // An END_START link with LEADLAGHOURS 2 from H1001 to H1003. It is expected to appear on
        // the predecessor as the successor's id followed by "fs2h".
        c.createStatement().execute("insert into skdconstraint (skdconstraintid, skdprojectid, fromactivityid, toactivityid, type, leadlaghours, objectname, refobjname) values "
                + "(skdconstraintseq.nextval, " + project.getUniqueIDValue() + ", 'WORKORDER_H1001_BEDFORD_EAGLENA', 'WORKORDER_H1003_BEDFORD_EAGLENA', 'END_START', 2, 'WOTASKRELATION', 'WOTASKRELATION')");
        c.commit();
        c.close();
    }

    @Test
    public void loadsTheScheduleAndServesItsPages() throws Exception {
        Schedule schedule = new ProjectManager().loadProject(project.getString("SKDPROJECTID"), new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        });
        assertEquals("H1P - Week 10", schedule.getNonEmptyTitleForProject());
        // Four merged periods are expected from the two day rows inserted on the project's
        // calendar.
        assertEquals(4, schedule.getMergedWorkPeriods().size());
        PagingManager pager = schedule.getPagingManager();
        assertEquals(1, pager.getPageCount());
        // Pages are numbered from 1. All activities fit on one page, and only top-level ones are
        // listed there.
        JSONArray top = pager.getPage(1).getItems();
        List<String> ids = new ArrayList<String>();
        for (Object o : top) {
            ids.add(((Activity) o).getID());
        }
        assertEquals("[WORKORDER_H1001_BEDFORD_EAGLENA, WORKORDER_H1003_BEDFORD_EAGLENA]", ids.toString());
        Activity pump = pager.getItemById("WORKORDER_H1001_BEDFORD_EAGLENA");
        assertEquals(1, schedule.getChildNodeCount(pump));
        // The start time is the work order's SCHEDSTART, compared as epoch milliseconds.
        assertEquals(Timestamp.valueOf("2024-03-04 08:00:00").getTime(), pump.getStartTime().getTime());
        assertEquals("WORKORDER_H1003_BEDFORD_EAGLENAfs2h", pump.get("_TG_DESENDANTS"));
        // The only child is H1002, whose duration equals its ESTDUR of 4 hours. Once served, it
        // can also be found by id through the pager.
        JSONArray children = pager.getChildren(pump, true);
        assertEquals(1, children.size());
        Activity seal = (Activity) children.get(0);
        assertEquals("Replace seal", seal.getName());
        assertEquals(4.0, seal.getDuration(), 0);
        assertNotNull(pager.getItemById(seal.getID()));
    }

    /** A work order's children are served while the view is filtered on a column being empty. */
    @Test
    public void childrenServedUnderAnEmptyColumnFilter() throws Exception {
        Schedule schedule = new ProjectManager().loadProject(project.getString("SKDPROJECTID"), new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        });
        // The new spec copies the object name, columns and page size from the spec the pager
        // shows. It swaps in a single SUPERVISOR is-null filter. None of the inserted work orders
        // sets SUPERVISOR.
        DataSpec shown = schedule.getPagingManager().getDataSpec();
        List<Filter> filters = new ArrayList<Filter>();
        filters.add(new Filter("SUPERVISOR", Filter.Operation.IsNull, null));
        DataSpec spec = new DataSpec(shown.getObjectName(), shown.getColumns(), filters, null, shown.getPageSize());
        // fetchChildren is called directly with the parent's activity id instead of going through
        // the pager.
        JSONArray children = new ActivityMaxDataManager(MXServer.getMXServer()).fetchChildren(schedule, spec, "WORKORDER_H1001_BEDFORD_EAGLENA", 0L, null);
        assertEquals(1, children.size());
        assertEquals("Replace seal", ((Activity) children.get(0)).getName());
    }
}
