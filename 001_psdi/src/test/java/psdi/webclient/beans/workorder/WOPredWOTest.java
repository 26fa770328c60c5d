package psdi.webclient.beans.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Predecessors (app WOPLAN, db/73-beans.sql, WOPredWOBean): the button shows as a link, the
 * dialog lists the other children of the work order's parent, and the one selected becomes the work
 * order's predecessor; so does an approved work order of the site typed on a new row (one of no such
 * number is refused) with its type and lag.
 */
public class WOPredWOTest
{
    /**
     * PPWO0 is the parent of PPWO1 and PPWO2. Opened on PPWO2, the dialog lists sibling PPWO1 but
     * not the parent ("Refit").
     */
    @Test
    public void chosenAndTypedWorkOrdersBecomePredecessors() throws Exception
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
        // PPWO3 is created through the work order set as admin, then given APPR status in SQL
        // below.
        MboSetRemote wos = MXServerFixture.start().getMboSet("WORKORDER", MXServerFixture.admin());
        wos.add().setValue("wonum", "PPWO3");
        wos.getMbo(0).setValue("siteid", "PPSITE");
        wos.save();
        // a typed work order is one of the field's list (FldInvReserveDisplayWonum): not waiting for approval
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("update workorder set status = 'APPR' where wonum = 'PPWO3'");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "woplan");
        browser.event("filter", "results_showlist", null, "qbe_wonum=PPWO2");
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // The Predecessors button renders as a link carrying event wopredwo and target
        // main_wo_preds.
        assertTrue(page, page.contains("<a href=\"?event=wopredwo&amp;targetid=main_wo_preds"));
        page = browser.event("wopredwo", "main_wo_preds", null);
        assertTrue(page, page.contains("<div id=\"wopredwo\" class=\"dialog\">") && page.contains("PPWO1")
            && !page.contains("Refit"));
        // Row 0 ticks PPWO1, the only sibling listed.
        browser.event("selectrecord", "wopredwo_table", null, "row=0");
        browser.event("addrow", "wopredwo_new", null);
        // No work order PPWO9 exists, so the field rejects it with BMXAA0001E.
        page = browser.event("setvalue", "wopredwo_displaywonum-tb", "PPWO9");
        assertTrue(page, page.contains("BMXAA0001E - DISPLAYWONUM is not a valid value: PPWO9."));
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("setvalue", "wopredwo_displaywonum-tb", "PPWO3");
        // The typed predecessor gets type SS and a lag of 2 hours.
        browser.event("setvalue", "wopredwo_reltype-tb", "SS");
        browser.event("setvalue", "wopredwo_leadlaghours-tb", "2");
        // Selecting row 0 again before OK still leaves PPWO1 chosen, as the result below shows.
        browser.event("selectrecord", "wopredwo_table", null, "row=0");
        browser.event("selectPredWos", "wopredwo_ok", null);
        browser.event("save", null, null);
        // Rows are ordered by predwonum. The ticked PPWO1 keeps the defaults FS and 0.0, while the
        // typed PPWO3 has SS and 2.0.
        assertEquals("[PPWO1, FS, 0.0][PPWO3, SS, 2.0]", DBManager.query("select predwonum, reltype, leadlaghours from wotaskrelation"
            + " where wonum = 'PPWO2' order by predwonum").stream().map(java.util.Arrays::toString).reduce("", String::concat));
    }

    /**
     * On a task opened in the app, the sibling task ticked (a row not the first: ticked by its link, it
     * becomes the current row, whose type and lead/lag the boxes set) becomes the predecessor by its parent
     * and task id; the dialog reopened ticks it with them, and OK keeps it.
     */
    @Test
    public void siblingTaskBecomesPredecessorOfTask() throws Exception
    {
        // Tasks 10, 20 and 30 share parent PTWO0. Opened on task 30, the dialog lists its
        // siblings.
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('PKORG', 'PKSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('PKSITE', 'PKORG')");
            s.execute("insert into workorder (wonum, siteid, orgid, description, status, woclass, istask, taskid, historyflag, parent, workorderid) values"
                + " ('PTWO0', 'PKSITE', 'PKORG', 'Overhaul', 'WAPPR', 'WORKORDER', 0, null, 0, null, workorderseq.nextval),"
                + " ('PTWO1', 'PKSITE', 'PKORG', 'Drain', 'WAPPR', 'WORKORDER', 1, 10, 0, 'PTWO0', workorderseq.nextval),"
                + " ('PTWO2', 'PKSITE', 'PKORG', 'Seal', 'WAPPR', 'WORKORDER', 1, 20, 0, 'PTWO0', workorderseq.nextval),"
                + " ('PTWO3', 'PKSITE', 'PKORG', 'Fill', 'WAPPR', 'WORKORDER', 1, 30, 0, 'PTWO0', workorderseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "woplan");
        browser.event("filter", "results_showlist", null, "qbe_wonum=PTWO3");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("wopredwo", "main_wo_preds", null);
        // Row 1 is PTWO1, shown unticked.
        assertTrue(page, page.contains("row=1\">[ ] PTWO1"));
        // Ticking by its link makes row 1 current, so the FF and 1.5 set next belong to PTWO1.
        browser.event("selectrecord", "wopredwo_table", null, "row=1");
        browser.event("setvalue", "wopredwo_reltype-tb", "FF");
        browser.event("setvalue", "wopredwo_leadlaghours-tb", "1.5");
        // The second pass repeats OK and Save on the already ticked task. Exactly one relation
        // must remain, with the same values.
        for (int pass = 0; pass < 2; pass++)
        {
            browser.event("selectPredWos", "wopredwo_ok", null);
            browser.event("save", null, null);
            // The predecessor is stored as parent PTWO0 plus task id 10, with PTWO1 in
            // predrefwonum.
            assertEquals("[PTWO0, 10, PTWO1, FF, 1.5]", DBManager.query("select predwonum, predtaskid, predrefwonum, reltype,"
                + " leadlaghours from wotaskrelation where wonum = 'PTWO3'").stream().map(java.util.Arrays::toString).reduce("", String::concat));
            page = browser.event("wopredwo", "main_wo_preds", null);
            // Reopened, the dialog finds the saved relation and shows PTWO1 ticked.
            assertTrue(page, page.contains("row=1\">[x] PTWO1"));
        }
    }
}
