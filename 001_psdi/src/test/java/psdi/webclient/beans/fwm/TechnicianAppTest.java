/*
 * Inserts two approved work orders on one site whose priority order and scheduled-start order
 * disagree, then loads the technician app and filters on their shared TAWO prefix. TAWO1 has
 * priority 1 but the later start, and TAWO2 has priority 2 but the earlier start. So TAWO2 can be
 * listed first only when the list is ordered by scheduled start; ordering by number or by priority
 * would put TAWO1 first.
 */
package psdi.webclient.beans.fwm;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Technician's work list (mobile app TECHPHONE, db/73-beans.sql, TechnicianAppBean): the list is
 * ordered by scheduled start (EPWRKQUERY 0), not by priority or number.
 */
public class TechnicianAppTest
{
    @Test
    public void mobileListOrderedByScheduledStart() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, description) values ('TAORG', 'Field organization')");
            s.execute("insert into site (siteid, orgid, description) values ('TASITE', 'TAORG', 'Field site')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, wopriority, schedstart, workorderid)"
                + " values ('TAWO1', 'TASITE', 'TAORG', 'Replace filter', 'APPR', 'WORKORDER', 0, 0, 1, timestamp '2026-03-02 08:00:00', workorderseq.nextval)");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, wopriority, schedstart, workorderid)"
                + " values ('TAWO2', 'TASITE', 'TAORG', 'Inspect valve', 'APPR', 'WORKORDER', 0, 0, 2, timestamp '2026-03-01 08:00:00', workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "techphone");
        String page = browser.event("filter", "results_showlist", null, "qbe_wonum=TAWO");
        // TAWO1 must be rendered, and TAWO2 must appear at an earlier position in the page.
        assertTrue(page, page.contains(">TAWO1<") && page.indexOf(">TAWO2<") < page.indexOf(">TAWO1<"));
    }
}
