/*
 * Seeds an organization, a site, three labor records with craft rates and two assignments. It then
 * opens the Assign Labor dialog from the assignments app and checks which labor the dialog lists.
 * Finally it checks that the chosen row is stored on the assignment after save.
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
 * Assignments (app ASSIGNMT, db/73-beans.sql): Assign Labor (AssignLaborBean,
 * AssignLaborLaborBean) lists the active labor of the assignment's craft that is free on its date,
 * and the chosen one becomes the assignment's labor.
 */
public class AssignLaborTest
{
    @Test
    public void freeLaborOfTheCraftIsAssigned() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('ALORG', 'ALSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('ALSITE', 'ALORG')");
            // Each pair is laborcode and craft. ALFREE and ALBUSY share craft ALELEC, while ALMECH
            // has another craft, so only two labor records match the assignment's craft.
            for (String[] l : new String[][] { { "ALFREE", "ALELEC" }, { "ALMECH", "ALMECH" }, { "ALBUSY", "ALELEC" } })
            {
                s.execute("insert into labor (laborcode, orgid, status, laborid) values ('" + l[0] + "', 'ALORG', 'ACTIVE', laborseq.nextval)");
                s.execute("insert into laborcraftrate (laborcode, orgid, craft, laborcraftrateid) values ('" + l[0] + "', 'ALORG', '" + l[1] + "', laborcraftrateseq.nextval)");
            }
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid) values"
                + " ('ALWO1', 'ALSITE', 'ALORG', 'Rewire panel', 'APPR', 'WORKORDER', 0, 0, workorderseq.nextval),"
                + " ('ALWO2', 'ALSITE', 'ALORG', 'Replace lamp', 'APPR', 'WORKORDER', 0, 0, workorderseq.nextval)");
            // Both assignments are ALELEC at the same scheduled time, so labor already on one is
            // busy for the other.
            s.execute("insert into assignment (wonum, siteid, orgid, craft, scheduledate, status, assignmentid) values"
                + " ('ALWO1', 'ALSITE', 'ALORG', 'ALELEC', timestamp '2026-04-01 08:00:00', 'ASSIGNED', 7331),"
                + " ('ALWO2', 'ALSITE', 'ALORG', 'ALELEC', timestamp '2026-04-01 08:00:00', 'ASSIGNED', 7332)");
            // ALBUSY is put on ALWO2's assignment, making it busy at ALWO1's time. Of the three
            // labor records, only ALFREE is both of the craft and free.
            s.execute("update assignment set laborcode = 'ALBUSY' where assignmentid = 7332");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "assignmt");
        browser.event("filter", "results_showlist", null, "qbe_wonum=ALWO1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("assignlabor", "main_asg_assignlabor", null);
        assertTrue(page, page.contains("<div id=\"assignlabor\" class=\"dialog\">") && page.contains(">ALFREE<")
            && !page.contains(">ALMECH<") && !page.contains(">ALBUSY<"));
        page = browser.event("selectrecord", "assignlabor_labor", null, "row=0");
        // Picking the row closes the dialog and fills the labor field; save then commits it, which
        // is checked against assignment 7331.
        assertTrue(page, !page.contains("<div id=\"assignlabor\"") && page.contains("value=\"ALFREE\""));
        browser.event("save", null, null);
        assertEquals("ALFREE", DBManager.query("select laborcode from assignment where assignmentid = 7331").get(0)[0]);
    }
}
