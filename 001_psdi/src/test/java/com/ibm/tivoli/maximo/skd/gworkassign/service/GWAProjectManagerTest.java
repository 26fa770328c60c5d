/*
 * Loads a graphical work assignment project straight from database rows and checks the schedule
 * that GWAProjectManager.loadProject builds. Each test inserts work orders, assignments and the
 * reference rows it needs over one JDBC connection, then commits before loading. It loads the
 * project by its SKDPROJECTID string, through a callback that only supplies the admin sign-in. The
 * project's SKDQUERY row, a where clause on WORKORDER, picks the work orders and so the
 * assignments that belong to it. Activities are looked up by ids built from work order, site,
 * organization and assignment id. Resources are looked up by bare craft, labor or crew code.
 */
package com.ibm.tivoli.maximo.skd.gworkassign.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;
import com.ibm.tivoli.maximo.skd.gworkassign.model.GWASchedule;
import com.ibm.tivoli.maximo.skd.gworkassign.model.MinimalResource;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;

/**
 * A graphical work assignment project is loaded (GWAProjectManager): each assignment of the
 * project's work orders is an activity, a split assignment marks its parent, and the crafts and
 * labor the assignments name become the schedule's resources with their crafts and skill ranks.
 */
public class GWAProjectManagerTest {

    @Test
    public void assignmentsAndTheirResourcesAreLoaded() throws Exception {
        MXServerFixture.start();
        final UserInfo ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "schedfinish, estdur, rowstamp) values (951, 'H5001', 'BEDFORD', 'EAGLENA', 'Rewire panel', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 16:00:00', 8, 1), (952, 'H5002', 'BEDFORD', 'EAGLENA', "
                + "'Fix pump', 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-05 08:00:00', timestamp '2024-03-05 12:00:00', 4, 1)");
        // Three kinds of assignment are loaded here. 9501 is an 8-hour craft assignment and 9502
        // is split from it (PARENTASSIGNID 9501) for 4 hours. 9503 is given to labor H5LAB with no
        // skill level.
        s.execute("insert into assignment (wonum, siteid, orgid, craft, skilllevel, laborcode, laborhrs, status, parentassignid, assignmentid) values "
                + "('H5001', 'BEDFORD', 'EAGLENA', 'H5EL', 'FIRST', null, 8, 'WAITASGN', null, 9501), "
                + "('H5001', 'BEDFORD', 'EAGLENA', 'H5EL', 'FIRST', null, 4, 'WAITASGN', 9501, 9502), "
                + "('H5002', 'BEDFORD', 'EAGLENA', 'H5EL', null, 'H5LAB', 4, 'ASSIGNED', null, 9503)");
        // This assignment names a crew rather than a craft or labor, so the crew becomes a
        // resource of its own.
        s.execute("insert into assignment (wonum, siteid, orgid, amcrew, laborhrs, status, assignmentid) values ('H5002', 'BEDFORD', 'EAGLENA', 'H5CREW', 4, 'ASSIGNED', 9504)");
        s.execute("insert into amcrewt (amcrewtid, amcrewtype, description, orgid) values (9501, 'H5CT', 'Line crew type', 'EAGLENA')");
        s.execute("insert into amcrew (amcrew, orgid, description, amcrewtype, amcrewid) values ('H5CREW', 'EAGLENA', 'Line crew 5', 'H5CT', 9501)");
        // The crew's crafts come from these position rows. LEAD gives H5EL at FIRST and HELPER
        // gives H5ME at SECOND. The final asserts expect the first as the crew's primary craft and
        // the second under its secondary crafts.
        s.execute("insert into amcrewlab (amcrew, orgid, position, craft, skilllevel, amcrewlabid) values "
                + "('H5CREW', 'EAGLENA', 'LEAD', 'H5EL', 'FIRST', 9501), ('H5CREW', 'EAGLENA', 'HELPER', 'H5ME', 'SECOND', 9502)");
        s.execute("insert into craft (craft, orgid, description, craftid) values ('H5EL', 'EAGLENA', 'Electrician', 9501), ('H5ME', 'EAGLENA', 'Mechanic', 9502)");
        // These are the ranks of H5EL's skill levels. getCraftSkillRank is expected to return 2
        // for SECOND.
        s.execute("insert into craftskill (craft, orgid, skilllevel, rank, craftskillid) values ('H5EL', 'EAGLENA', 'FIRST', 1, 9501), ('H5EL', 'EAGLENA', 'SECOND', 2, 9502)");
        s.execute("insert into person (personid, displayname, status) values ('H5PERSON', 'Ann Volt', 'ACTIVE')");
        s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('H5LAB', 'EAGLENA', 'H5PERSON', 'ACTIVE', 9501)");
        // The rate row with DEFAULTCRAFT 1 (H5EL) is expected to become H5LAB's primary craft. The
        // other row becomes a secondary craft, keyed by craft with its skill level as the value:
        // H5ME maps to FIRST.
        s.execute("insert into laborcraftrate (laborcode, orgid, craft, skilllevel, defaultcraft, laborcraftrateid) values "
                + "('H5LAB', 'EAGLENA', 'H5EL', 'SECOND', 1, 9501), ('H5LAB', 'EAGLENA', 'H5ME', 'FIRST', 0, 9502)");
        // The project's date window covers both work orders' scheduled days.
        s.execute("insert into skdproject (skdprojectid, name, usewith, orgid, startdateacm, enddateacm, createby) values "
                + "(9501, 'H5P', 'SCHEDULER', 'EAGLENA', timestamp '2024-03-04 00:00:00', timestamp '2024-03-09 00:00:00', 'MAXADMIN')");
        // The doubled single quotes escape the quotes inside the stored clause, which reads wonum
        // like 'H5%'.
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9501, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''H5%''')");
        c.commit();
        c.close();

        // loadProject returns the built schedule directly. The callback is only how it learns
        // which user to act as.
        GWASchedule schedule = new GWAProjectManager().loadProject("9501", new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        });

        // Activity ids join WONUM, SITEID, ORGID and ASSIGNMENTID with underscores.
        Activity whole = schedule.getActivityForId("H5001_BEDFORD_EAGLENA_9501");
        Activity split = schedule.getActivityForId("H5001_BEDFORD_EAGLENA_9502");
        Activity labor = schedule.getActivityForId("H5002_BEDFORD_EAGLENA_9503");
        // The whole assignment counts as a parent because 9502 points to it through
        // PARENTASSIGNID. 9502 itself has no child, so it is not a parent.
        assertTrue(whole.isParentAssign());
        assertFalse(split.isParentAssign());
        assertEquals(Long.valueOf(9501), split.getParentAssignmentId());
        // _ASSIGNMENTLABOR carries the assignment's LABORCODE.
        assertEquals("H5LAB", labor.getString("_ASSIGNMENTLABOR"));

        // Minimal resources are keyed by bare code. A craft's name is its CRAFT description.
        assertEquals("Electrician", schedule.getMinimalResource("H5EL").get("name"));
        assertEquals(Integer.valueOf(2), schedule.getCraftSkillRank("H5EL", "SECOND"));
        MinimalResource ann = schedule.getMinimalResource("H5LAB");
        // A labor's name is taken from its person's DISPLAYNAME, not from the labor row.
        assertEquals("Ann Volt", ann.get("name"));
        assertEquals("H5EL", ann.get("PRIMARYCRAFT"));
        assertEquals("FIRST", ((JSONObject) ann.get("SECONDARYCRAFTS")).get("H5ME"));
        // a crew works the crafts of its crew type's positions
        MinimalResource crew = schedule.getMinimalResource("H5CREW");
        // A crew's name is its AMCREW description.
        assertEquals("Line crew 5", crew.get("name"));
        assertEquals("H5EL", crew.get("PRIMARYCRAFT"));
        assertEquals("SECOND", ((JSONObject) crew.get("SECONDARYCRAFTS")).get("H5ME"));
    }

    /** A project whose assignments name labor with no LABOR record in its organization still loads. */
    @Test
    public void projectLoadsWhenItsLaborIsNotInItsOrganization() throws Exception {
        MXServerFixture.start();
        final UserInfo ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "schedfinish, estdur, rowstamp) values (9591, 'H5101', 'BEDFORD', 'EAGLENA', 'Paint hall', 'APPR', 'WORKORDER', 0, 0, "
                + "timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4, 1)");
        // H5GONE has no LABOR, PERSON or LABORCRAFTRATE row, and the assignment names no craft, so
        // there is nothing to resolve it against.
        s.execute("insert into assignment (wonum, siteid, orgid, laborcode, laborhrs, status, assignmentid) values "
                + "('H5101', 'BEDFORD', 'EAGLENA', 'H5GONE', 4, 'ASSIGNED', 9591)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, orgid, startdateacm, enddateacm, createby) values "
                + "(9591, 'H5Q', 'SCHEDULER', 'EAGLENA', timestamp '2024-03-04 00:00:00', timestamp '2024-03-09 00:00:00', 'MAXADMIN')");
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9591, 'SKDACTIVITY', 'WORKORDER', 'wonum = ''H5101''')");
        c.commit();
        c.close();

        GWASchedule schedule = new GWAProjectManager().loadProject("9591", new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        });

        // The activity still carries the assignment's labor code, even though no labor record
        // backs it.
        assertEquals("H5GONE", schedule.getActivityForId("H5101_BEDFORD_EAGLENA_9591").getString("_ASSIGNMENTLABOR"));
    }
}
