/*
 * Checks two actions of the VIEWSR app, each in its own test with its own tickets committed
 * through JDBC first. In the first test, a work log entry is added to a service request that is
 * not the first row of the list. A cancelled entry must leave nothing behind, and an OK'd one must
 * be stored against the chosen ticket only. In the second test, Return to List uses a user list
 * query (isuserlist = 1) inserted for MAXADMIN. The list it returns must follow that query rather
 * than the filter last typed in the list.
 */
package psdi.webclient.beans.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * View Service Requests (VIEWSR, db/95-actions.sql): Add Work Log (SearchBean.servicelog) adds the
 * entry to the service request chosen, not to the first one listed; OK saves it, Cancel drops it.
 * Return to List lists the records of the user's list query (QUERY.ISUSERLIST).
 */
public class ViewSRWorkLogTest
{
    @Test
    public void workLogOfTheChosenRequest() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into ticket (ticketid, class, description, status, historyflag, ticketuid) values"
                + " ('VS1', 'SR', 'Printer jammed', 'NEW', 0, ticketseq.nextval), ('VS2', 'SR', 'Screen flickers', 'NEW', 0, ticketseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "viewsr");
        String page = browser.event("filter", "results_showlist", null, "qbe_ticketid=VS%25");
        // the request chosen is the one the list does not show first
        Matcher row = Pattern.compile("row=([1-9]\\d*)\">(VS\\d)<").matcher(page);
        // [1-9]\d* only matches a row index of 1 or more, so the request chosen is never row 0.
        // Group 2 holds its ticket id, for example row=1 with VS2.
        assertTrue(page, row.find());
        browser.event("selectrecord", "results_showlist", null, "row=" + row.group(1));
        browser.event("servicelog", "main_sr_servicelog", null);
        browser.event("setvalue", "servicelog_description-tb", "Wrong note");
        // Cancel must discard "Wrong note". The query at the end would show it as a second entry
        // if it had been saved.
        browser.event("dialogcancel", "servicelog_cancel", null);
        page = browser.event("servicelog", "main_sr_servicelog", null);
        assertTrue(page, page.contains("<div id=\"servicelog\" class=\"dialog\">"));
        browser.event("setvalue", "servicelog_description-tb", "Called back");
        page = browser.event("SAVE", "servicelog_ok", null);
        assertTrue(page, !page.contains("class=\"dialog\"") && page.contains(">Called back<"));
        // Every VS work log is joined as "key description", separated by commas, and is empty if
        // there are none. Exactly one entry on the chosen ticket, for example "VS2 Called back",
        // passes.
        assertEquals(row.group(2) + " Called back", DBManager.query("select recordkey, description from worklog where recordkey like 'VS%'").stream()
            .map(r -> r[0] + " " + r[1]).reduce((a, b) -> a + ", " + b).orElse(""));
    }

    @Test
    public void returnToListUsesTheUsersListQuery() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into ticket (ticketid, class, description, status, historyflag, ticketuid) values"
                + " ('VQ1', 'SR', 'Door stuck', 'NEW', 0, ticketseq.nextval), ('VQ2', 'SR', 'Tap drips', 'NEW', 0, ticketseq.nextval)");
            // The doubled quotes store the clause ticketid = 'VQ2'. isuserlist 1 marks it as
            // MAXADMIN's list query for VIEWSR.
            s.execute("insert into query (app, clausename, owner, clause, isuserlist, queryid) values"
                + " ('VIEWSR', 'DRIPS', 'MAXADMIN', 'ticketid = ''VQ2''', 1, queryseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "viewsr");
        // The filter lists both VQ1 and VQ2. The assertion below shows that Return to List ignores
        // it and applies the DRIPS clause, which lists only VQ2.
        browser.event("filter", "results_showlist", null, "qbe_ticketid=VQ%25");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("returnSolution", "main_sr_return", null);
        assertTrue(page, page.contains(">VQ2<") && !page.contains(">VQ1<"));
    }
}
