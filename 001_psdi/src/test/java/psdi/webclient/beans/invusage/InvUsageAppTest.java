package psdi.webclient.beans.invusage;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * G5 inventory usage (app INVUSAGE, db/73-REACH.sql): Select Reserved Items
 * (InvUseLineSelectReservedItems) lists, for an issue, the storeroom's reservations still to be
 * issued (not transfers, not those fully staged), and makes the selected one a usage line.
 */
public class InvUsageAppTest
{
    @Test
    public void selectedReservationBecomesLine() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('IUORG', 'IUSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('IUSITE', 'IUORG')");
            s.execute("insert into invuse (invusenum, description, siteid, orgid, fromstoreloc, usetype, status, invuseid)"
                + " values ('IU1', 'Issue to work', 'IUSITE', 'IUORG', 'IUSTORE', 'ISSUE', 'ENTERED', invuseseq.nextval)");
            s.execute("insert into invreserve (itemnum, itemsetid, location, siteid, wonum, tostoreloc, restype, reservedqty, stagedqty, invreserveid) values"
                + " ('IUBOLT', 'IUSET', 'IUSTORE', 'IUSITE', 'IUWO1', null, 'SOFT', 5, 0, invreserveseq.nextval),"
                + " ('IUBOLT', 'IUSET', 'IUSTORE', 'IUSITE', 'IUWO2', 'IUOTHER', 'SOFT', 3, 0, invreserveseq.nextval),"
                + " ('IUBOLT', 'IUSET', 'IUSTORE', 'IUSITE', 'IUWO3', null, 'SOFT', 2, 2, invreserveseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "invusage");
        browser.event("filter", "results_showlist", null, "qbe_invusenum=IU1");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("selectreserveditems", "main_use_selectres", null);
        assertTrue(page, page.contains("<div id=\"selectreserveditems\" class=\"dialog\">") && page.contains(">IUWO1<")
            && !page.contains(">IUWO2<") && !page.contains(">IUWO3<"));
        browser.event("toggleselectrecords", "selectreserveditems_table", null);
        browser.event("selectrecord", "selectreserveditems_table", null, "row=0");
        page = browser.event("dialogok", "selectreserveditems_ok", null);
        assertTrue(page, !page.contains("<div id=\"selectreserveditems\"") && page.contains("<td>IUWO1</td><td>5.00</td>"));
    }
}
