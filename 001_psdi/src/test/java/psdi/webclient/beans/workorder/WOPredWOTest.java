package psdi.webclient.beans.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * G5 predecessors (app WOPLAN, db/73-REACH.sql, WOPredWOBean): the dialog lists the other children
 * of the work order's parent, and the one selected becomes the work order's predecessor.
 */
public class WOPredWOTest
{
    @Test
    public void siblingBecomesPredecessor() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('PPORG', 'PPSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('PPSITE', 'PPORG')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, historyflag, parent, workorderid) values"
                + " ('PPWO0', 'PPSITE', 'PPORG', 'Refit', 'WAPPR', 'WORKORDER', 0, 0, null, workorderseq.nextval),"
                + " ('PPWO1', 'PPSITE', 'PPORG', 'Strip deck', 'WAPPR', 'WORKORDER', 0, 0, 'PPWO0', workorderseq.nextval),"
                + " ('PPWO2', 'PPSITE', 'PPORG', 'Paint deck', 'WAPPR', 'WORKORDER', 0, 0, 'PPWO0', workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "woplan");
        browser.event("filter", "results_showlist", null, "qbe_wonum=PPWO2");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("wopredwo", "main_wo_preds", null);
        assertTrue(page, page.contains("<div id=\"wopredwo\" class=\"dialog\">") && page.contains("PPWO1")
            && !page.contains("Refit"));
        browser.event("toggleselectrecords", "wopredwo_table", null);
        browser.event("selectrecord", "wopredwo_table", null, "row=0");
        browser.event("selectPredWos", "wopredwo_ok", null);
        browser.event("save", null, null);
        assertEquals("PPWO1 FS", String.join(" ", DBManager.query(
            "select predwonum, reltype from wotaskrelation where wonum = 'PPWO2'").get(0)[0] + "",
            DBManager.query("select predwonum, reltype from wotaskrelation where wonum = 'PPWO2'").get(0)[1] + ""));
    }
}
