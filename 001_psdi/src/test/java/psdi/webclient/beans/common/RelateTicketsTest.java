/*
 * Seeds three service requests, then opens RL1 in the related-tickets app over HTTP and opens
 * Relate Tickets. The test presses OK with nothing checked, which must refuse with a message. It
 * then checks RL2 and presses OK again. It verifies the page's related table and the relatedrecord
 * rows: RL2 must be related to RL1, and the unchecked RL3 must not be.
 */
package psdi.webclient.beans.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Related service requests (app SRRELATE, db/73-beans.sql): Relate Tickets (RelateBean) refuses
 * to relate nothing, and relates the service requests selected in its list to the open one, whose
 * table of related tickets then shows them.
 */
public class RelateTicketsTest
{
    @Test
    public void selectedTicketsBecomeRelated() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // service requests of no site (tickets are system-level)
            for (String[] t : new String[][] { { "RL1", "Printer jammed" }, { "RL2", "Printer offline" }, { "RL3", "Password reset" } })
                s.execute("insert into ticket (ticketid, class, description, status, historyflag, ticketuid) values ('" + t[0] + "', 'SR', '"
                    + t[1] + "', 'NEW', 0, ticketseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "srrelate");
        // Filtering to RL1 makes it row 0 of the list.
        String page = browser.event("filter", "results_showlist", null, "qbe_ticketid=RL1");
        assertTrue(page, page.contains(">RL1<"));
        browser.event("selectrecord", "results_showlist", null, "row=0");
        page = browser.event("relate", "main_sr_relate", null);
        // The dialog lists the other requests unchecked and leaves out the open RL1.
        assertTrue(page, page.contains("<div id=\"relate\" class=\"dialog\">") && page.contains("[ ] RL2<") && !page.contains(">RL1<"));
        // RL2's row index is read from its link, because the test does not fix the list order.
        java.util.regex.Matcher rl2 = java.util.regex.Pattern.compile("row=(\\d+)\">\\[ \\] RL2<").matcher(page);
        assertTrue(page, rl2.find());
        page = browser.event("relate", "relate_ok", null);
        assertTrue(page, page.contains("Select the rows first."));
        // The message box must be closed before the next action in the dialog.
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("selectrecord", "relate_tickets", null, "row=" + rl2.group(1));
        page = browser.event("relate", "relate_ok", null);
        // Only the part of the page from the related table onward is searched, so RL2 must appear
        // in that table.
        assertTrue(page, !page.contains("class=\"dialog\"") && page.substring(page.indexOf("id=\"main_sr_related\"")).contains(">RL2<"));
        // The link is stored with RL2 as the record and RL1 as the related key, of class SR.
        assertEquals(1, DBManager.query("select relatedrecordid from relatedrecord where recordkey = 'RL2' and relatedreckey = 'RL1' and relatedrecclass = 'SR'").size());
        assertEquals(0, DBManager.query("select relatedrecordid from relatedrecord where recordkey = 'RL3'").size());
    }
}
