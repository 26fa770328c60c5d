/*
 * Drives the work order application through a simulated browser session to enter labor by crew.
 * Plain SQL sets up a work order, a crew of type PIPES with three members (one of whom ended
 * thirty days ago), a tool for that crew type, and an assigned crew assignment of 3.5 hours. The
 * session filters to the work order, opens the enter-by-crew dialog from the actions menu, picks
 * the crew, refreshes, confirms and saves. The test then reads labtrans and tooltrans back with
 * SQL to check what the save wrote.
 */
package com.ibm.tivoli.maximo.amcrew.labrep.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Labor entered by crew from the work order app (EnterByCrewBean): the crew's members of today
 * and its type's tool are listed with the hours of the crew's assignment on the work order, and
 * the OK and the save make a labor transaction for each member and a tool transaction.
 */
public class EnterByCrewTest
{
    @Test
    public void crewLaborSavedOnWorkOrder() throws Exception
    {
        // The server must be up before the rows are written and before the web client connects.
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('ECORG', 'Crew organization')");
            s.execute("insert into site (siteid, orgid, description) values ('ECSITE', 'ECORG', 'Crew site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid)"
                + " values ('CR2001', 'ECSITE', 'ECORG', 'Replace hydrant', 'APPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            s.execute("insert into amcrew (amcrew, orgid, description, amcrewtype, status, amcrewid)"
                + " values ('HYDR', 'ECORG', 'Hydrant crew', 'PIPES', 'ACTIVE', amcrewseq.nextval)");
            // The first two members have no effective or end date. The third ended thirty days
            // ago, so it must not be listed or charged.
            s.execute("insert into amcrewlabor (amcrew, orgid, laborcode, position, craft, effectivedate, enddate, amcrewlaborid) values"
                + " ('HYDR', 'ECORG', 'ANNA', 'LEAD', 'PIPEFIT', null, null, amcrewlaborseq.nextval),"
                + " ('HYDR', 'ECORG', 'BORIS', 'HELPER', 'LABORER', null, null, amcrewlaborseq.nextval),"
                + " ('HYDR', 'ECORG', 'CARL', 'HELPER', 'LABORER', null, current_timestamp - 30, amcrewlaborseq.nextval)");
            // The crew type's tool; the dialog is expected to list it and the save to charge it.
            s.execute("insert into amcttool (amcrewtype, orgid, itemnum, itemsetid, quantity, amcttoolid)"
                + " values ('PIPES', 'ECORG', 'PIPECUTTER', 'ECSET', 1, amcttoolseq.nextval)");
            // The assignment's 3.5 hours are the hours each member and the tool are expected to
            // receive.
            s.execute("insert into assignment (wonum, siteid, orgid, amcrew, laborhrs, scheduledate, status, assignmentid)"
                + " values ('CR2001', 'ECSITE', 'ECORG', 'HYDR', 3.5, current_timestamp, 'ASSIGNED', assignmentseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wotrack");
        // The record must be filtered and selected first, because the dialog works on the current
        // work order.
        browser.event("filter", "results_showlist", null, "qbe_wonum=CR2001");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("showmenu", "wotrack_actions", null);
        // The menu has to be shown before its option can be clicked; the returned page must hold
        // the dialog.
        String page = browser.event("click", "mainrec_menus", "ENTERBYCREW_OPTION");
        assertTrue(page, page.contains("<div id=\"enterbycrew\" class=\"dialog\">"));
        browser.event("setvalue", "enterbycrew_amcrew-tb", "HYDR");
        // Refresh loads the crew's current members and its type's tools into the dialog.
        page = browser.event("refreshCrew", "enterbycrew_refresh", null);
        assertTrue(page, page.contains("ANNA") && page.contains("BORIS") && !page.contains("CARL") && page.contains("PIPECUTTER"));
        page = browser.event("dialogok", "enterbycrew_ok", null);
        // The dialog is gone from the page once OK is accepted.
        assertTrue(page, !page.contains("class=\"dialog\""));
        browser.event("save", null, null);
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Ordered by labor code so the joined string has a fixed order.
            ResultSet r = s.executeQuery("select laborcode, regularhrs, amcrew, craft from labtrans where refwo = 'CR2001' order by laborcode");
            StringBuilder found = new StringBuilder();
            while (r.next())
                found.append(r.getString(1)).append(' ').append(r.getDouble(2)).append(' ').append(r.getString(3)).append(' ')
                    .append(r.getString(4)).append(';');
            // One row per current member, each with 3.5 regular hours, the crew and the member's
            // own craft; none for the ended member.
            assertEquals("ANNA 3.5 HYDR PIPEFIT;BORIS 3.5 HYDR LABORER;", found.toString());
            r = s.executeQuery("select itemnum, toolhrs from tooltrans where refwo = 'CR2001'");
            assertTrue(r.next());
            assertEquals("PIPECUTTER", r.getString(1));
            assertEquals(3.5, r.getDouble(2), 0.001);
        }
    }
}
