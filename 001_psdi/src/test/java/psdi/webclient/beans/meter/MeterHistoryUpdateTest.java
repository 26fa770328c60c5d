/*
 * A single test seeds an organization, a site, a meter, an asset, its asset meter and two readings
 * over JDBC, then commits. It then drives the asset meter app through a UIClient session to the
 * reading history dialog, edits one reading, confirms, and checks the stored row by SQL. The order
 * of events matters. The modified fields are set on the row selected when the dialog opens.
 * Another row is then selected to see its fields read-only. The first row is selected again before
 * OK, so the update applies to the edited reading.
 */
package psdi.webclient.beans.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Meter history (app ASSETMTR, db/73-beans.sql): the Manage Meter Reading History dialog
 * (MeterHistoryUpdateBean) lists an asset's readings newest first; once one reading has a modified
 * reading, the others' modification fields are read-only; OK saves the modified reading into it.
 */
public class MeterHistoryUpdateTest
{
    @Test
    public void modifiedReadingLocksOthersAndIsSaved() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('MHORG', 'MHSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('MHSITE', 'MHORG')");
            s.execute("insert into meter (metername, description, metertype, meterid) values ('MHRUN', 'Run hours', 'CONTINUOUS', meterseq.nextval)");
            s.execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('MHPUMP', 'MHSITE', 'MHORG', 'Pump', 'OPERATING', assetseq.nextval)");
            // The asset meter's last reading, 120, matches the later of the two readings below.
            s.execute("insert into assetmeter (assetnum, siteid, orgid, metername, active, lastreading, assetmeterid) values ('MHPUMP', 'MHSITE', 'MHORG', 'MHRUN', 1, '120', assetmeterseq.nextval)");
            // The first reading is 100 with delta 100. The second is 120 with delta 20 and a later
            // reading date.
            s.execute("insert into meterreading (assetnum, siteid, orgid, metername, reading, readingdate, delta, readingsource, rolldownsource, meterreadingid)"
                + " values ('MHPUMP', 'MHSITE', 'MHORG', 'MHRUN', '100', timestamp '2026-01-01 08:00:00', 100, 'ENTERED', 'NONE', meterreadingseq.nextval)");
            s.execute("insert into meterreading (assetnum, siteid, orgid, metername, reading, readingdate, delta, readingsource, rolldownsource, meterreadingid)"
                + " values ('MHPUMP', 'MHSITE', 'MHORG', 'MHRUN', '120', timestamp '2026-02-01 08:00:00', 20, 'ENTERED', 'NONE', meterreadingseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "assetmtr");
        String page = browser.event("filter", "results_showlist", null, "qbe_assetnum=MHPUMP");
        assertTrue(page, page.contains(">MHPUMP<"));
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("showmenu", "assetmtr_actions", null);
        page = browser.event("click", "mainrec_menus", "MRHIST_OPTION");
        assertTrue(page, page.contains("<div id=\"mrhist\" class=\"dialog\">"));
        // 120 appears on the page before 100, which confirms the newest-first order.
        assertTrue(page, page.indexOf(">120<") < page.indexOf(">100<"));
        // The newest reading, 120, gets modified reading 125 and modified delta 25.
        browser.event("setvalue", "mrhist_modifiedreading-tb", "125");
        browser.event("setvalue", "mrhist_modifieddelta-tb", "25");
        page = browser.event("selectrecord", "mrhist_readings", null, "row=1");
        // Row 1's modified reading renders empty and readonly because row 0 already holds a
        // modified reading.
        assertTrue(page, page.contains("MODIFIEDREADING <input name=\"value\" value=\"\" readonly>"));
        browser.event("selectrecord", "mrhist_readings", null, "row=0");
        browser.event("updatereading", "mrhist_ok", null);
        // The row is found by the modified delta 25, and its reading must now be 125 instead of
        // 120.
        assertEquals("125", String.valueOf(DBManager.query("select reading from meterreading where assetnum = 'MHPUMP' and delta = 25").get(0)[0]));
    }
}
