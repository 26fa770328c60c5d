/*
 * Seeds two work orders: one waiting for approval with a standard service line, and one closed
 * with historyflag 1. It fires Select Standard Services on each in the work order planning app. It
 * then checks the returned page for either the refusal message or the dialog.
 */
package psdi.webclient.beans.workorder;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Planned services (app WOPLAN, db/73-beans.sql, PlanServicesBean): a work order's services are
 * listed; Select Standard Services opens its dialog for a work order whose services may be edited
 * and refuses a history work order.
 */
public class PlanServicesTest
{
    @Test
    public void standardServicesOnlyForEditableWorkOrder() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('PSORG', 'PSSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('PSSITE', 'PSORG')");
            // PSWO2 is closed and flagged as history, the refused case; PSWO1 waits for approval
            // with historyflag 0.
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, workorderid) values"
                + " ('PSWO1', 'PSSITE', 'PSORG', 'Clean tank', 'WAPPR', 'WORKORDER', 0, 0, workorderseq.nextval),"
                + " ('PSWO2', 'PSSITE', 'PSORG', 'Old job', 'CLOSE', 'WORKORDER', 0, 1, workorderseq.nextval)");
            s.execute("insert into wpservice (wonum, siteid, orgid, description, linetype, linecost, wpitemid)"
                + " values ('PSWO1', 'PSSITE', 'PSORG', 'Tank cleaning crew', 'STDSERVICE', 250, wpserviceseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "woplan");
        browser.event("filter", "results_showlist", null, "qbe_wonum=PSWO2");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("selectstdservicesonplans", "main_services_select", null);
        // The refusal must come without the dialog, so the test checks both the message and the
        // absence of the dialog's div.
        assertTrue(page, page.contains("Work order PSWO2 is history and cannot be changed.") && !page.contains("<div id=\"selectstdservicesonplans\""));
        browser.event("dialogclose", "messagebox1_ok", null);
        // Returns to the results tab before filtering for the second work order.
        browser.event("changetab", "maintabs", "results");
        browser.event("filter", "results_showlist", null, "qbe_wonum=PSWO1");
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // Selecting PSWO1 must already list its seeded service by description, before any dialog
        // is opened.
        assertTrue(page, page.contains("Tank cleaning crew"));
        page = browser.event("selectstdservicesonplans", "main_services_select", null);
        // Only the editable work order gets the dialog's div on the page.
        assertTrue(page, page.contains("<div id=\"selectstdservicesonplans\" class=\"dialog\">"));
    }
}
