/*
 * Two tests on the purchase order app. Each seeds its own organization, site and PO over JDBC,
 * commits, and then drives the app through a UIClient session. One test copies requisition lines
 * into a PO and checks the link from both sides. The other confirms Change Status with no status
 * and checks the PO is unchanged. Each test uses its own codes, so neither reads the other's rows.
 */
package psdi.webclient.beans.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Purchase orders (app POAPP, db/73-beans.sql): Copy PR Lines (PRLineBean) offers the
 * organization's requisition lines on no PO, and OK makes them lines of the open PO, saved;
 * Change Status needs its new status.
 */
public class PRLineCopyTest
{
    @Test
    public void requisitionLinesCopiedToPO() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('PCORG', 'PCSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('PCSITE', 'PCORG')");
            // PC1 is waiting for approval, and its vendor PCVEND matches the vendor on the
            // requisition lines.
            s.execute("insert into po (ponum, siteid, orgid, vendor, status, poid) values ('PC1', 'PCSITE', 'PCORG', 'PCVEND', 'WAPPR', poseq.nextval)");
            // Two lines of PCR1, costing 2 × 30 = 60 and 1 × 40 = 40, both with no PO set.
            s.execute("insert into prline (prnum, prlinenum, siteid, orgid, linetype, vendor, orderqty, unitcost, linecost, prlineid) values"
                + " ('PCR1', 1, 'PCSITE', 'PCORG', 'MATERIAL', 'PCVEND', 2, 30, 60, prlineseq.nextval),"
                + " ('PCR1', 2, 'PCSITE', 'PCORG', 'MATERIAL', 'PCVEND', 1, 40, 40, prlineseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "poapp");
        browser.event("filter", "results_showlist", null, "qbe_ponum=PC1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("copyprlines", "main_po_copyprlines", null);
        assertTrue(page, page.contains("<div id=\"copyprlines\" class=\"dialog\">") && page.contains(">PCR1<"));
        // No save event follows, so the OK alone must store the copied lines.
        browser.event("dialogok", "copyprlines_ok", null);
        // Both requisition lines became PO lines that carry prnum PCR1.
        assertEquals(2, DBManager.query("select polinenum from poline where ponum = 'PC1' and prnum = 'PCR1'").size());
        // The requisition lines in turn now point at PC1.
        assertEquals(2, DBManager.query("select prlinenum from prline where prnum = 'PCR1' and ponum = 'PC1'").size());
    }

    /**
     * Change Status with no new status: the dialog's required STATUS is asked for, the PO keeps its status.
     */
    @Test
    public void changeStatusNeedsTheNewStatus() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('CHORG', 'CHSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('CHSITE', 'CHORG')");
            s.execute("insert into po (ponum, siteid, orgid, status, poid) values ('PCS1', 'CHSITE', 'CHORG', 'WAPPR', poseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "poapp");
        browser.event("filter", "results_showlist", null, "qbe_ponum=PCS1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("showmenu", "poapp_actions", null);
        browser.event("click", "mainrec_menus", "STATUS_OPTION");
        // OK is pressed without a status ever being set in the dialog.
        String page = browser.event("dialogok", "status_ok", null);
        assertTrue(page, page.contains("BMXAA0002E - POCHANGESTATUS.STATUS is required."));
        // The refused change leaves the PO at its seeded status, WAPPR.
        assertEquals("WAPPR", DBManager.query("select status from po where ponum = 'PCS1'").get(0)[0]);
    }
}
