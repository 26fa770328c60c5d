package psdi.webclient.beans.servicedesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Person lookup (app SRRELATE, db/73-beans.sql, OwnerCustBean): the reported-by field's lookup
 * (event selectvalue, the control's "lookup" dialog, from the Select Value of its image) lists the
 * people, and the one chosen becomes the service request's reporter; a part of a person's id typed
 * in the field (smart fill) is looked for in the list's PERSONID, the column its relationship compares.
 */
public class OwnerCustTest
{
    @Test
    public void chosenPersonReturned() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('OCORG', 'OCSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('OCSITE', 'OCORG')");
            s.execute("insert into ticket (ticketid, class, description, status, historyflag, siteid, orgid, ticketuid) values"
                + " ('OC1', 'SR', 'Desk lamp broken', 'NEW', 0, 'OCSITE', 'OCORG', ticketseq.nextval)");
            // Both ids contain "CP". Only OCP2 contains "CP2", so the smart fill below has exactly
            // one match.
            s.execute("insert into person (personid, displayname, status) values ('OCP1', 'Olga Caller', 'ACTIVE'), ('OCP2', 'Oscar Caller', 'ACTIVE')");
            c.commit();
        }
        // The ticket is deleted even when an assertion in choose() fails.
        try
        {
            choose();
        }
        finally
        {
            // the service request would be listed by other tests of service requests
            try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
            {
                // Only the ticket goes; the people and the organization stay.
                s.execute("delete from ticket where ticketid = 'OC1'");
                c.commit();
            }
        }
    }

    private void choose() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "srrelate");
        browser.event("filter", "results_showlist", null, "qbe_ticketid=OC1");
        // the field's image gives its lookup (Select Value)
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        assertTrue(page, page.contains("href=\"?event=selectvalue&amp;targetid=main_sr_reportedby_menu"));
        page = browser.event("selectvalue", "main_sr_reportedby_menu", null);
        assertTrue(page, page.contains("<div id=\"ownercust\" class=\"dialog\">"));
        // The lookup's list is filtered on PERSONID, down to the one person.
        page = browser.event("filter", "ownercust_people", null, "qbe_personid=OCP1");
        assertTrue(page, page.contains("Olga Caller"));
        // Picking a row closes the lookup and puts the person's id in the reported-by field.
        page = browser.event("selectrecord", "ownercust_people", null, "row=0");
        assertTrue(page, !page.contains("<div id=\"ownercust\""));
        assertTrue(page, page.contains("value=\"OCP1\""));
        // The reporter reaches the table only after the save.
        page = browser.event("save", null, null);
        assertEquals(page, "OCP1", DBManager.query("select reportedby from ticket where ticketid = 'OC1'").get(0)[0]);
        // "CP2" is only part of an id, so the field is filled with the one PERSONID that contains
        // it.
        page = browser.event("setvalue", "main_sr_reportedby-tb", "CP2");
        assertTrue(page, page.contains("value=\"OCP2\""));
    }
}
