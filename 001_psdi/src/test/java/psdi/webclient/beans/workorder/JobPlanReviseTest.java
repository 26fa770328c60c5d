package psdi.webclient.beans.workorder;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Job plans (app JOBPLAN, db/73-beans.sql, its list's bean JobPlanBean): Revise opens the revise
 * dialog for an active job plan and refuses a draft one; a row of the list opens its job plan.
 */
public class JobPlanReviseTest
{
    @Test
    public void onlyActiveJobPlanIsRevised() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('JRORG', 'JRSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('JRSITE', 'JRORG')");
            // The two plans differ only in status, ACTIVE against DRAFT, so status alone decides
            // whether Revise opens.
            s.execute("insert into jobplan (jpnum, orgid, description, status, pluscrevnum, jobplanid) values ('JPACT', 'JRORG', 'Pump overhaul', 'ACTIVE', 0, jobplanseq.nextval)");
            s.execute("insert into jobplan (jpnum, orgid, description, status, pluscrevnum, jobplanid) values ('JPDRAFT', 'JRORG', 'Valve check', 'DRAFT', 0, jobplanseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "jobplan");
        browser.event("filter", "results_showlist", null, "qbe_jpnum=JPDRAFT");
        // Revise is fired from the list tab on the filtered result, without opening the record.
        String page = browser.event("REVISE", "results_revise", null);
        // A refusal shows the message and no revise dialog.
        assertTrue(page, page.contains("Only an active job plan can be revised.") && !page.contains("<div id=\"revise\""));
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("filter", "results_showlist", null, "qbe_jpnum=JPACT");
        page = browser.event("REVISE", "results_revise", null);
        assertTrue(page, page.contains("<div id=\"revise\" class=\"dialog\">") && page.contains("value=\"JPACT\""));
        // the list's row opens the job plan (its bean, a lookup's, has no field to return to)
        browser.event("dialogcancel", "revise_cancel", null);
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        assertTrue(page, page.contains("<div id=\"main_jp\"") && page.contains("value=\"JPACT\""));
    }
}
