/*
 * Seeds one approved work order with an open four-hour assignment and a completed two-hour one. It
 * then confirms the Reschedule dialog first without a date and then with one. Finally it reads
 * both assignments' times back.
 */
package psdi.webclient.beans.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Reschedule (app WOPLAN, db/73-beans.sql, ReschedAssignBean): rescheduling asks for a date,
 * then moves the work order's open assignments to it, keeping their length, and leaves completed
 * ones.
 */
public class ReschedAssignTest
{
    @Test
    public void openAssignmentsMoved() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('RSORG', 'RSSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('RSSITE', 'RSORG')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid)"
                + " values ('RSWO1', 'RSSITE', 'RSORG', 'Paint hall', 'APPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            // 7341 runs 08:00 to 12:00 and is ASSIGNED; 7342 runs 08:00 to 10:00 a day earlier and
            // is COMPLETE, so it must not move.
            s.execute("insert into assignment (wonum, siteid, orgid, craft, scheduledate, finishdate, status, assignmentid) values"
                + " ('RSWO1', 'RSSITE', 'RSORG', 'PAINT', timestamp '2026-05-04 08:00:00', timestamp '2026-05-04 12:00:00', 'ASSIGNED', 7341),"
                + " ('RSWO1', 'RSSITE', 'RSORG', 'PAINT', timestamp '2026-05-03 08:00:00', timestamp '2026-05-03 10:00:00', 'COMPLETE', 7342)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "woplan");
        browser.event("filter", "results_showlist", null, "qbe_wonum=RSWO1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("reschedassign", "main_wo_resched", null);
        assertTrue(page, page.contains("<div id=\"reschedassign\" class=\"dialog\">"));
        // Turning rescheduling on but leaving the date empty makes OK answer with a prompt instead
        // of moving anything.
        browser.event("setvalue", "reschedassign_resched-tb", "Y");
        page = browser.event("dialogok", "reschedassign_ok", null);
        assertTrue(page, page.contains("Enter the date to reschedule to."));
        browser.event("dialogclose", "messagebox1_ok", null);
        // With the date filled, the same OK moves the open assignment.
        browser.event("setvalue", "reschedassign_rescheddate-tb", "2026-05-11 09:00:00");
        browser.event("dialogok", "reschedassign_ok", null);
        // Worked case: 7341 lasts four hours, so moved to start at 09:00 it must end at 13:00. The
        // ".0" suffix is how java.sql.Timestamp prints.
        assertEquals("2026-05-11 09:00:00.0 2026-05-11 13:00:00.0",
            DBManager.query("select scheduledate, finishdate from assignment where assignmentid = 7341").get(0)[0] + " "
                + DBManager.query("select scheduledate, finishdate from assignment where assignmentid = 7341").get(0)[1]);
        // The completed assignment keeps its original start.
        assertEquals("2026-05-03 08:00:00.0", String.valueOf(DBManager.query("select scheduledate from assignment where assignmentid = 7342").get(0)[0]));
    }
}
