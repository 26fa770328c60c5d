/*
 * Builds a small work order hierarchy in the database, loads it as a scheduler project and checks
 * the TreeGrid JSON that ModelSerializer makes from it. The rows go in through JDBC and are
 * committed before the project is read through the record layer. The Schedule from ProjectManager,
 * a UIOptions built from its properties and a helper wrapping a DataBean on a connected session
 * all feed one serializer. A page is serialized first, then the children of its summary row, asked
 * for by the row id the page returned.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.max;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.max.service.ProjectManager;
import com.ibm.tivoli.maximo.skd.service.IProjectManagerCallback;
import com.ibm.tivoli.maximo.util.Supplier;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;

/**
 * The large schedule's TreeGrid output (ModelSerializer): a page of top level rows (a work
 * order with its task as a summary, a plain work order), the children of a row, and the info row.
 */
public class ModelSerializerTest {

    @Test
    public void pageAndChildrenAsTreeGridRows() throws Exception {
        MXServerFixture.start();
        final UserInfo ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // The shared column list for the insert; each value tuple below must follow this column
        // order.
        String wo = "insert into workorder (workorderid, wonum, parent, siteid, orgid, description, status, woclass, historyflag, istask, "
                + "inctasksinsched, schedstart, schedfinish, estdur, rowstamp) values ";
        // Three rows: H9001 is a top level work order, H9002 is a task (istask 1) with H9001 as
        // parent, and H9003 is a second top level order with inctasksinsched 0 and a one hour span
        // and estdur of 1.
        s.execute(wo + "(991, 'H9001', null, 'BEDFORD', 'EAGLENA', 'Overhaul', 'APPR', 'WORKORDER', 0, 0, 1, timestamp '2024-03-04 08:00:00', "
                + "timestamp '2024-03-04 16:00:00', 8, 1), (992, 'H9002', 'H9001', 'BEDFORD', 'EAGLENA', 'Drain', 'APPR', 'WORKORDER', 0, 1, 1, "
                + "timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 10:00:00', 2, 1), (993, 'H9003', null, 'BEDFORD', 'EAGLENA', 'Test', "
                + "'APPR', 'WORKORDER', 0, 0, 0, timestamp '2024-03-05 08:00:00', timestamp '2024-03-05 09:00:00', 1, 1)");
        // Each work order is its own ancestor at level 0, and H9002 also has H9001 at level 1, so
        // this table agrees with the parent column above.
        s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) select w, a, 'BEDFORD', 'EAGLENA', l, "
                + "woancestorseq.nextval from (values ('H9001', 'H9001', 0), ('H9002', 'H9002', 0), ('H9002', 'H9001', 1), ('H9003', 'H9003', 0)) t(w, a, l)");
        // The project's date window covers the scheduled times of all three work orders.
        s.execute("insert into skdproject (skdprojectid, name, usewith, orgid, startdateacm, enddateacm, createby) values "
                + "(9901, 'H9P', 'SCHEDULER', 'EAGLENA', timestamp '2024-03-04 00:00:00', timestamp '2024-03-08 00:00:00', 'MAXADMIN')");
        // The doubled quotes escape single quotes inside the SQL literal, so the stored where
        // clause matches wonums starting with H9, which covers all three rows.
        s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values "
                + "(skdqueryseq.nextval, 9901, 'SKDACTIVITY', 'WORKORDER', 'wonum like ''H9%''')");
        // The rows are committed before the connection closes, so the later reads through the
        // server's own connections can see them.
        c.commit();
        c.close();
        MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", ui);
        projects.setWhere("name = 'H9P'");
        MboRemote project = projects.getMbo(0);
        ((com.ibm.tivoli.maximo.skd.app.SKDProjectRemote) project).updateProjectData();
        // The callback gives the loader only the user, the same admin that read the project.
        final Schedule schedule = new ProjectManager().loadProject("9901", new IProjectManagerCallback() {
            public UserInfo getUserInfo() {
                return ui;
            }
        });

        // The anonymous DataBean below overrides only getMXSession, so MaxSerializationHelper
        // reaches this connected session through it.
        final MXSession session = MXSession.getSession();
        session.setUserName("maxadmin");
        session.setPassword("maxadmin");
        session.connect();
        DataBean view = new DataBean() {
            public MXSession getMXSession() {
                return session;
            }
        };
        final UIOptions options = new UIOptions(schedule.getProperties());
        // The template has rows and pages placeholders plus a pc section on percentcomplete; the
        // expected info text has nothing from that section.
        options.infoRowEnbled = true;
        options.infoRowTextTemplate = "{{rows}} Rows / {{pages}} Pages {{pc:percentcomplete,/ [pc]% Complete}}";
        // The Supplier returns the same options object on each call, so the settings made above
        // are the ones the serializer reads.
        ModelSerializer serializer = new ModelSerializer(new Supplier<UIOptions>() {
            public UIOptions get() {
                return options;
            }
        }, new MaxSerializationHelper(view));

        // Page 1 is asked for; its rows sit under Body[0].Items.
        JSONObject page = serializer.serializePage(schedule, 1);
        JSONArray rows = (JSONArray) ((JSONObject) ((JSONArray) page.get("Body")).get(0)).get("Items");
        // Only two rows, because H9002 is a task under H9001 and is not at the top level.
        assertEquals(2, rows.size());
        JSONObject overhaul = (JSONObject) rows.get(0);
        // A row id joins object name, wonum, siteid and orgid with underscores.
        assertEquals("WORKORDER_H9001_BEDFORD_EAGLENA", overhaul.get("id"));
        // H9001 has a task and includes tasks in the schedule, so it is a summary row; H9003 is a
        // plain WO.
        assertEquals("WO_SUM", overhaul.get("Def"));
        JSONObject test = (JSONObject) rows.get(1);
        assertEquals("WO", test.get("Def"));
        // The start time is checked as the TreeGrid date value in the user's time zone, not as the
        // raw timestamp.
        assertEquals(TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2024-03-05 08:00:00"), ui.getTimeZone()), ((Number) test.get("startTime")).longValue());
        // The estdur of 1 shows as hours and minutes.
        assertEquals("1:00", test.get("MXDURATION"));
        // The info row comes under Changes[0].INFO: with 2 rows on 1 page the template gives "2
        // Rows / 1 Pages".
        assertEquals("2 Rows / 1 Pages", ((JSONObject) ((JSONArray) page.get("Changes")).get(0)).get("INFO"));

        JSONObject children = serializer.serializeChildren(schedule, "WORKORDER_H9001_BEDFORD_EAGLENA");
        JSONArray tasks = (JSONArray) ((JSONObject) ((JSONArray) children.get("Body")).get(0)).get("Items");
        assertEquals(1, tasks.size());
        assertEquals("TASK", ((JSONObject) tasks.get(0)).get("Def"));
        // _PARENTID names the summary row the task belongs under.
        assertEquals("WORKORDER_H9001_BEDFORD_EAGLENA", ((JSONObject) tasks.get(0)).get("_PARENTID"));
    }
}
