/*
 * Checks that the repair facility field of the ASSETMTR dialog is read-only when the listed assets
 * belong to two organizations, and can be entered when they belong to one. The test writes two
 * organizations, each with a site and a pump asset, straight into the database and commits them.
 * It then drives the app through UIClient. A filter that lists both pumps opens the dialog and
 * expects a readonly input. After OK, a narrower filter lists one pump and expects the same input
 * without readonly.
 */
package psdi.webclient.beans.repfacility;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Conditional repair facility (app ASSETMTR, db/73-beans.sql, OrgSetDependentForConditionalUIBean):
 * opened on a list of assets of two organizations, the dialog's repair facility is read-only;
 * on a list of one organization it can be entered.
 */
public class OrgSetDependentTest
{
    @Test
    public void repairFacilityOnlyForOneOrganization() throws Exception
    {
        // The fixture is started before DBManager.server() is asked for a connection for the
        // inserts below.
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // n = "1" gives OSORG1, OSSITE1 and OSPUMP1, and n = "2" gives the same names ending
            // in 2. Both organizations share item set OSSET.
            for (String n : new String[] { "1", "2" })
            {
                s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('OSORG" + n + "', 'OSSET', 'USD')");
                s.execute("insert into site (siteid, orgid) values ('OSSITE" + n + "', 'OSORG" + n + "')");
                s.execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('OSPUMP" + n + "', 'OSSITE" + n
                    + "', 'OSORG" + n + "', 'Pump', 'OPERATING', assetseq.nextval)");
            }
            // Committing makes the rows visible to the other connections the server uses for the
            // UI session.
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "assetmtr");
        // OSPUMP lists both OSPUMP1 and OSPUMP2, so the list spans two organizations.
        browser.event("filter", "results_showlist", null, "qbe_assetnum=OSPUMP");
        String page = browser.event("repfac", "results_repfac", null);
        assertTrue(page, page.contains("REPAIRFACILITY <input name=\"value\" value=\"\" readonly>"));
        browser.event("dialogok", "repfac_ok", null);
        // OSPUMP1 narrows the list to the asset of a single organization.
        browser.event("filter", "results_showlist", null, "qbe_assetnum=OSPUMP1");
        page = browser.event("repfac", "results_repfac", null);
        assertTrue(page, page.contains("REPAIRFACILITY <input name=\"value\" value=\"\">"));
    }
}
