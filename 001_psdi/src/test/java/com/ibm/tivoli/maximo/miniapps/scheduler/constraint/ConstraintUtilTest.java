/*
 * Builds a two-activity schedule project directly in the database and checks the critical path run
 * over it. Dig (8 h) and Pour (4 h) both start Monday 08:00, and Pour follows Dig finish to start
 * on a calendar of 08:00-16:00 shifts. setUp inserts the rows, commits, and calls
 * updateProjectData, which makes the project's activities and constraints. The test loads the
 * schedule, runs ConstraintUtil.performCPMALL, checks Pour's moved dates and saved row, changes
 * the relation, updates the project again, and checks the new start. The order matters: each load
 * reads only what the preceding update wrote.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.constraint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.ProjectManager;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The critical path of a large schedule (ConstraintUtil.performCPMALL over the project's
 * activities and the constraints its update made of their task relations): a successor moves
 * after its predecessor's end across the calendar's night, the chain is critical, and the moved
 * dates are saved to the activities; its relation changed later (start to start, 2 hours of lag)
 * is followed by the project's next update.
 */
public class ConstraintUtilTest {

    /**
     * Set once in setUp and shared with the test, so the project is built only once per class.
     */
    private static UserInfo ui;
    private static MboRemote project;

    @BeforeClass
    public static void setUp() throws Exception {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Shared column list; each work order below appends only its values.
        String wo = "insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart, "
                + "schedfinish, estdur, rowstamp) values ";
        s.execute(wo + "(921, 'H2001', 'BEDFORD', 'EAGLENA', 'Dig', 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 08:00:00', "
                + "timestamp '2024-03-04 16:00:00', 8, 1)");
        // Pour starts with Dig, so only the finish-to-start relation can move it.
        s.execute(wo + "(922, 'H2002', 'BEDFORD', 'EAGLENA', 'Pour', 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 08:00:00', "
                + "timestamp '2024-03-04 12:00:00', 4, 1)");
        // Each work order gets a self-ancestor row at hierarchy level 0.
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) select w, w, 'BEDFORD', 'EAGLENA', 0, "
                + "woancestorseq.nextval from (values ('H2001'), ('H2002')) t(w)");
        // Three working days, each 08:00-16:00; the 1970 date only carries the time of day.
        s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime) select 'EAGLENA', 'H2CAL', 'DAY', d, "
                + "timestamp '1970-01-01 08:00:00', timestamp '1970-01-01 16:00:00' from (values (timestamp '2024-03-04 00:00:00'), "
                + "(timestamp '2024-03-05 00:00:00'), (timestamp '2024-03-06 00:00:00')) t(d)");
        s.execute("insert into skdproject (skdprojectid, name, usewith, calnum, orgid, startdateacm, enddateacm, createby) values "
                + "(skdprojectseq.nextval, 'H2P', 'SCHEDULER', 'H2CAL', 'EAGLENA', timestamp '2024-03-04 00:00:00', timestamp '2024-03-07 00:00:00', 'MAXADMIN')");
        // The project's query picks every work order whose wonum starts with H2, here both H2001
        // and H2002.
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) select skdqueryseq.nextval, skdprojectid, "
                + "'SKDACTIVITY', 'WORKORDER', 'wonum like ''H2%''' from skdproject where name = 'H2P'");
        // Pour follows Dig, finish to start; its relation to H2009, no work order of the project, makes no constraint
        s.execute("insert into wotaskrelation (wonum, siteid, orgid, predrefwonum, predwonum, reltype, leadlaghours, wotaskrelationid) "
                + "select 'H2002', 'BEDFORD', 'EAGLENA', p, p, 'FS', 0, wotaskrelationseq.nextval from (values ('H2001'), ('H2009')) t(p)");
        // The commit must come before updateProjectData, which reads these rows through the
        // server's own connections.
        c.commit();
        c.close();
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("name = 'H2P'");
        project = projects.getMbo(0);
        ((com.ibm.tivoli.maximo.skd.app.SKDProjectRemote) project).updateProjectData();
    }

    @Test
    public void successorMovesAfterItsPredecessorAndIsSaved() throws Exception {
        // The callback supplies only the admin user for the load and the critical path run.
        IProjectManagerCallback view = new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        };
        Schedule schedule = new ProjectManager().loadProject(project.getString("SKDPROJECTID"), view);
        assertTrue(ConstraintUtil.performCPMALL(schedule, view, null));
        Activity pour = schedule.getPagingManager().getItemById("WORKORDER_H2002_BEDFORD_EAGLENA");
        // Dig ends Monday 16:00, the end of the shift, so Pour's first working time is Tuesday
        // 08:00, plus 4 hours gives 12:00.
        assertEquals(Timestamp.valueOf("2024-03-05 08:00:00"), new Timestamp(pour.getStartTime().getTime()));
        assertEquals(Timestamp.valueOf("2024-03-05 12:00:00"), new Timestamp(pour.getEndTime().getTime()));
        assertTrue(pour.isCritical());
        schedule.saveChangedActivities();
        // The saved row must hold the moved start and a modified flag of 1.
        List<Object[]> saved = DBManager.query("select starttime, modified from skdactivity where id = 'WORKORDER_H2002_BEDFORD_EAGLENA'");
        assertEquals(Timestamp.valueOf("2024-03-05 08:00:00"), saved.get(0)[0]);
        assertEquals(1, ((Number) saved.get(0)[1]).intValue());
        // Exactly one constraint exists: the relation to H2009 gave none.
        assertEquals(1, DBManager.query("select 1 from skdconstraint where skdprojectid = ?", project.getUniqueIDValue()).size());
        // the relation changed to start to start with 2 hours of lag: the project's update brings its constraint to it
        DBManager.server().update("update wotaskrelation set reltype = 'SS', leadlaghours = 2 where wonum = 'H2002' and predrefwonum = 'H2001'");
        ((com.ibm.tivoli.maximo.skd.app.SKDProjectRemote) project).updateProjectData();
        // The schedule must be loaded again, because the object loaded earlier still holds the
        // finish-to-start constraint.
        schedule = new ProjectManager().loadProject(project.getString("SKDPROJECTID"), view);
        assertTrue(ConstraintUtil.performCPMALL(schedule, view, null));
        pour = schedule.getPagingManager().getItemById("WORKORDER_H2002_BEDFORD_EAGLENA");
        // Start to start with 2 hours of lag: Dig's start Monday 08:00 plus 2 working hours gives
        // Monday 10:00, earlier than the Tuesday start before.
        assertEquals(Timestamp.valueOf("2024-03-04 10:00:00"), new Timestamp(pour.getStartTime().getTime()));
    }
}
