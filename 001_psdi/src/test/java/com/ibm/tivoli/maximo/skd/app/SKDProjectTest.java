/*
 * Seeds the database once with a work order, a craft and a crew type both assigned to it, and a
 * project whose queries select them. The first test runs the project's update and checks through
 * SQL the activity, resources and reservations it made. The second test seeds its own project and
 * runs the update once. It then changes the work order's start and the craft's description through
 * record sets, runs the update again, and checks that the new values were taken. setUp's rows and
 * the static user are shared by both tests against the same database.
 */
package com.ibm.tivoli.maximo.skd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A project's update (SKDProject.updateProjectData) makes its activities from the work
 * orders its activity query selects and, through the resource data managers registered for
 * SKDRESOURCE, its resources from the crafts its resource query selects, with the reservations
 * of the crafts by the activities' assignments.
 */
public class SKDProjectTest {

    /**
     * Admin user info, set once in setUp and used by each test to open record sets.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, schedfinish, "
                + "estdur, rowstamp) values (961, 'H6001', 'BEDFORD', 'EAGLENA', 'Rewire panel', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4, 1)");
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('H6001', 'H6001', 'BEDFORD', 'EAGLENA', 0, woancestorseq.nextval)");
        s.execute("insert into craft (craftid, craft, orgid, description, rowstamp) values (961, 'H6ELEC', 'EAGLENA', 'Electrician', 1)");
        // The two assignments give the work order one craft and one crew type, each for 4 hours;
        // the reservations checked below come from them.
        s.execute("insert into assignment (assignmentid, wonum, siteid, orgid, craft, laborhrs) values (961, 'H6001', 'BEDFORD', 'EAGLENA', 'H6ELEC', 4)");
        s.execute("insert into amcrewt (amcrewtid, amcrewtype, description, orgid, rowstamp) values (962, 'H6LINE', 'Line crew', 'EAGLENA', 1)");
        s.execute("insert into assignment (assignmentid, wonum, siteid, orgid, amcrewtype, laborhrs) values (962, 'H6001', 'BEDFORD', 'EAGLENA', 'H6LINE', 4)");
        // a project with no dates
        s.execute("insert into skdproject (skdprojectid, name, usewith, calnum, orgid, createby) values "
                + "(skdprojectseq.nextval, 'H6P', 'SCHEDULER', 'DAY', 'EAGLENA', 'MAXADMIN')");
        // One query row is made for each value tuple, for the project found by name. One query
        // selects the work order as activities; the other two select the craft and the crew type
        // as resources.
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) select skdqueryseq.nextval, skdprojectid, o, n, w "
                + "from skdproject, (values ('SKDACTIVITY', 'WORKORDER', 'wonum = ''H6001'''), ('SKDRESOURCE', 'CRAFT', 'craft = ''H6ELEC'''), ('SKDRESOURCE', 'AMCREWT', 'amcrewtype = ''H6LINE''')) t(o, n, w) "
                + "where name = 'H6P'");
        c.commit();
        c.close();
    }

    @Test
    public void updateMakesActivitiesResourcesAndReservations() throws Exception {
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("name = 'H6P'");
        SKDProjectRemote project = (SKDProjectRemote) projects.getMbo(0);
        // The update works from the project's queries alone; the project has no dates of its own.
        project.updateProjectData();
        long id = project.getUniqueIDValue();
        // Rows are read back by the project's unique id, since the sequence assigned it.
        List<Object[]> activities = DBManager.query("select id, name from skdactivity where skdprojectid = ?", id);
        assertEquals(1, activities.size());
        // The activity id joins the object name, work order number, site and organization with
        // underscores.
        assertEquals("WORKORDER_H6001_BEDFORD_EAGLENA", activities.get(0)[0]);
        List<Object[]> resources = DBManager.query("select id, name, objectid from skdresource where skdprojectid = ? and refobjname = 'CRAFT'", id);
        assertEquals(1, resources.size());
        assertEquals("Electrician", resources.get(0)[1]);
        // The resource keeps the craft's row id as objectid and its description as name.
        assertEquals(961L, ((Number) resources.get(0)[2]).longValue());
        List<Object[]> crews = DBManager.query("select id, name, objectid from skdresource where skdprojectid = ? and refobjname = 'AMCREWT'", id);
        assertEquals(1, crews.size());
        assertEquals("Line crew", crews.get(0)[1]);
        assertEquals(962L, ((Number) crews.get(0)[2]).longValue());
        // the work order reserves the crew type and the craft it is assigned to
        List<Object[]> reservations = DBManager.query("select skdresourceid, skdactivityid from skdreservation where skdprojectid = ? order by skdresourceid", id);
        // Ordered by resource id, the crew's reservation is expected first and the craft's second;
        // each names its resource by that resource's generated id.
        assertEquals(2, reservations.size());
        assertEquals(crews.get(0)[0], reservations.get(0)[0]);
        assertEquals(resources.get(0)[0], reservations.get(1)[0]);
        assertEquals("WORKORDER_H6001_BEDFORD_EAGLENA", reservations.get(1)[1]);
        // After an update, the project is expected not to count as modified.
        assertFalse(project.isProjectDataModified());
    }

    /** A work order's dates and a craft's description changed after its project's update are taken on the next update. */
    @Test
    public void updateFollowsTheWorkOrdersNewDates() throws Exception {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // This test's rows use fixed ids of their own, apart from the setUp rows. The craft
        // reaches the project through the work order's planned labor line rather than through an
        // assignment.
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, schedstart, schedfinish, estdur) "
                + "values (9595, 'X95H6', 'BEDFORD', 'EAGLENA', 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4)");
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('X95H6', 'X95H6', 'BEDFORD', 'EAGLENA', 0, woancestorseq.nextval)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, orgid, createby) values (9595, 'X95H6P', 'SCHEDULER', 'EAGLENA', 'MAXADMIN')");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values (skdqueryseq.nextval, 9595, 'SKDACTIVITY', 'WORKORDER', 'wonum = ''X95H6''')");
        s.execute("insert into craft (craftid, craft, orgid, description) values (9595, 'X95EL', 'EAGLENA', 'Electrician')");
        s.execute("insert into wplabor (wplaborid, wonum, siteid, orgid, craft, quantity, laborhrs) values (9595, 'X95H6', 'BEDFORD', 'EAGLENA', 'X95EL', 1, 4)");
        c.commit();
        c.close();
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("skdprojectid = 9595");
        ((SKDProjectRemote) projects.getMbo(0)).updateProjectData();
        MboSetRemote wos = MXServer.getMXServer().getMboSet("WORKORDER", ui);
        wos.setWhere("workorderid = 9595");
        wos.getMbo(0).setValue("schedstart", java.sql.Timestamp.valueOf("2024-03-05 09:00:00"), 11L);
        // Both changes go through record sets and are saved before the second update runs.
        wos.save();
        MboSetRemote crafts = MXServer.getMXServer().getMboSet("CRAFT", ui);
        crafts.setWhere("craftid = 9595");
        crafts.getMbo(0).setValue("description", "Senior electrician");
        crafts.save();
        ((SKDProjectRemote) projects.getMbo(0)).updateProjectData();
        // The project has one activity and one resource, so the first row of each query is the one
        // to check.
        assertEquals(java.sql.Timestamp.valueOf("2024-03-05 09:00:00"), DBManager.query("select starttime from skdactivity where skdprojectid = 9595").get(0)[0]);
        assertEquals("Senior electrician", DBManager.query("select name from skdresource where skdprojectid = 9595").get(0)[0]);
    }
}
