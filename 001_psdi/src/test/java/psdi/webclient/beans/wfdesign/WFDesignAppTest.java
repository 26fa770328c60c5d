/*
 * Drives the workflow designer end to end. Each test seeds wfprocess, wfnode and wfaction rows
 * over a direct JDBC connection and commits them before a UIClient session logs in. The session
 * then filters the list, selects the process, and fires button, menu or canvas events. The tests
 * check both the returned page HTML and the rows read back through DBManager.query. The rows are
 * committed first because uncommitted rows on one connection are not visible to the app's queries
 * on another.
 */
package psdi.webclient.beans.wfdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Workflow designer (app WFDESIGN, db/73-beans.sql, WFDesignAppBean): Enable refuses a process
 * that names no object and enables one that does; Activate makes it active and, as no app routes
 * its object, opens Application Support. A node deleted on the canvas takes its actions with it.
 */
public class WFDesignAppTest
{
    @Test
    public void enableThenActivate() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into wfprocess (processname, processrev, description, objectname, wfprocessid) values"
                + " ('WDNOOBJ', 1, 'No object', null, 7321), ('WDMETER', 1, 'Meter approval', 'METER', 7322)");
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values"
                + " ('WDMETER', 1, 1, 'WFSTART', wfnodeseq.nextval), ('WDMETER', 1, 2, 'WFSTOP', wfnodeseq.nextval)");
            // The action's member node 3 is not among the two seeded nodes (1 and 2), which is
            // what makes the first Validate fail.
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, wfactionid) values"
                + " ('WDMETER', 1, 1, 1, 3, wfactionseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wfdesign");
        // The QBE filter narrows the list to one process, so selecting row 0 opens exactly
        // WDNOOBJ.
        browser.event("filter", "results_showlist", null, "qbe_processname=WDNOOBJ");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("ENABLE", "main_proc_enable", null);
        // Enable on a process with no object must answer with this message instead of enabling it;
        // the last assertion of the test confirms its enabled flag stayed 0.
        assertTrue(page, page.contains("Workflow process WDNOOBJ names no object."));
        browser.event("dialogclose", "messagebox1_ok", null);
        // Returning to the results tab comes before the next filter, because the filter is fired
        // on the results list.
        browser.event("changetab", "maintabs", "results");
        browser.event("filter", "results_showlist", null, "qbe_processname=WDMETER");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // Validate tells what an instance could not run (an action to no node), then that it is valid
        page = browser.event("VALIDATE", "main_proc_validate", null);
        // Node 3 comes from the seeded action's membernodeid; only nodes 1 and 2 exist, so an
        // instance could not follow that action.
        assertTrue(page, page.contains("The workflow has no node 3."));
        browser.event("dialogclose", "messagebox2_ok", null);
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Repoints the action to node 2, the stop node, outside the UI and commits it; the
            // second Validate is expected to see this change without reopening the process.
            s.execute("update wfaction set membernodeid = 2 where processname = 'WDMETER'");
            c.commit();
        }
        page = browser.event("VALIDATE", "main_proc_validate", null);
        assertTrue(page, page.contains("Workflow process WDMETER is valid."));
        // Enable's page is not checked here; the final query shows that Enable followed by
        // Activate leaves enabled and active both 1.
        browser.event("ENABLE", "main_proc_enable", null);
        page = browser.event("ACTIVATE", "main_proc_activate", null);
        assertTrue(page, page.contains("<div id=\"APPSUPPORT\" class=\"dialog\">"));
        Object[] p = DBManager.query("select enabled, active from wfprocess where processname = 'WDMETER'").get(0);
        // Both columns are joined into one string so a single assertion checks them together, e.g.
        // "1 1".
        assertEquals("1 1", p[0] + " " + p[1]);
        // The refused Enable earlier left WDNOOBJ disabled.
        assertEquals(0, ((Number) DBManager.query("select enabled from wfprocess where processname = 'WDNOOBJ'").get(0)[0]).intValue());
    }

    @Test
    public void deletedNodeTakesItsActions() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into wfprocess (processname, processrev, description, objectname, wfprocessid) values"
                + " ('WDNODEDEL', 1, 'Node delete', 'METER', 7323)");
            // Three nodes: start 1, task 2, stop 3. Action 1 runs start to stop and action 2 runs
            // task to stop, so removing node 2 must remove action 2 and leave action 1 as a valid
            // path.
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values ('WDNODEDEL', 1, 1, 'WFSTART', wfnodeseq.nextval),"
                + " ('WDNODEDEL', 1, 2, 'WFTASK', wfnodeseq.nextval), ('WDNODEDEL', 1, 3, 'WFSTOP', wfnodeseq.nextval)");
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, wfactionid) values"
                + " ('WDNODEDEL', 1, 1, 1, 3, wfactionseq.nextval), ('WDNODEDEL', 1, 2, 2, 3, wfactionseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wfdesign");
        browser.event("filter", "results_showlist", null, "qbe_processname=WDNODEDEL");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // Row index 1 is the second node in the canvas's order; the assertion after Save expects
        // that to be node 2, the task.
        browser.event("deletenode", "wfcanvas", null, "node_row=1");
        // The deletion is checked only after Save, and the query below reads the committed state.
        browser.event("SAVE", "mainrec", null);
        assertEquals(0, DBManager.query("select actionid from wfaction where processname = 'WDNODEDEL' and ownernodeid = 2").size());
        String page = browser.event("VALIDATE", "main_proc_validate", null);
        // With action 2 gone, only start to stop remains, so Validate finds nothing an instance
        // could not run.
        assertTrue(page, page.contains("Workflow process WDNODEDEL is valid."));
    }

    /** Select Action: Disable refuses an active process; Deactivate, then Disable and Not Deletable. */
    @Test
    public void deactivateDisableNotDeletable() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // The process starts enabled, active and auto-initiating; deletable is not set in the
            // insert.
            s.execute("insert into wfprocess (processname, processrev, objectname, enabled, active, autoinitiate, wfprocessid) values"
                + " ('X655', 1, 'METER', 1, 1, 1, 76551)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wfdesign");
        browser.event("filter", "results_showlist", null, "qbe_processname=X655");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("showmenu", "wfdesign_actions", null);
        // Disable is tried first, while the process is still active, to get the refusal.
        String page = browser.event("click", "mainrec_menus", "DISABLE_OPTION");
        assertTrue(page, page.contains("Workflow process X655 is active: deactivate it first."));
        browser.event("dialogclose", "messagebox1_ok", null);
        // Order matters: Deactivate must come before Disable, since Disable refuses an active
        // process as just checked. Each option is picked from a freshly shown menu.
        for (String option : new String[] { "DEACTIVATE", "DISABLE", "NODELETE" })
        {
            browser.event("showmenu", "wfdesign_actions", null);
            browser.event("click", "mainrec_menus", option + "_OPTION");
        }
        Object[] p = DBManager.query("select enabled, active, autoinitiate, deletable from wfprocess where processname = 'X655'").get(0);
        // All four flags are expected to end 0, autoinitiate included, although none of the three
        // options clicked is named for it.
        assertEquals("0 0 0 0", p[0] + " " + p[1] + " " + p[2] + " " + p[3]);
    }

    /** A process of no nodes opened after one whose node has an action: the canvas shows no action. */
    @Test
    public void processOfNoNodesShowsNoAction() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into wfprocess (processname, processrev, objectname, wfprocessid) values"
                + " ('X656A', 1, 'METER', 76561), ('X656B', 1, 'METER', 76562)");
            // X656A gets one start node and one action from node 1 to node 2; X656B gets no nodes
            // or actions at all.
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values ('X656A', 1, 1, 'WFSTART', wfnodeseq.nextval)");
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, wfactionid) values"
                + " ('X656A', 1, 1, 1, 2, wfactionseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wfdesign");
        browser.event("filter", "results_showlist", null, "qbe_processname=X656A");
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // The fragment matches the action row as the canvas renders it: action id 1 as a link,
        // then owner node 1 and member node 2.
        assertTrue(page, page.contains(">1</a></td><td>1</td><td>2</td>"));
        browser.event("changetab", "maintabs", "results");
        browser.event("filter", "results_showlist", null, "qbe_processname=X656B");
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // Checking for X656B first confirms the page shows the second process, so the negative
        // check cannot pass on some other page.
        assertTrue(page, page.contains("X656B") && !page.contains(">1</a></td><td>1</td><td>2</td>"));
    }

    /**
     * Select Action > Create Revision saves the process and makes its next revision, neither
     * enabled nor active, with its nodes where they stood, saved with Save; Clear Auto-Initiate
     * clears the flag.
     */
    @Test
    public void createRevisionAndClearAutoInitiate() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Revision 1 starts enabled, active and auto-initiating, so the checks below can show
            // that the new revision inherits neither enabled nor active.
            s.execute("insert into wfprocess (processname, processrev, description, objectname, enabled, active, autoinitiate, wfprocessid)"
                + " values ('WDREV', 1, 'Revised', 'METER', 1, 1, 1, 7324)");
            // The node's coordinates are set so the copy's xcoordinate can prove the nodes keep
            // their place.
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, xcoordinate, ycoordinate, wfnodeid) values"
                + " ('WDREV', 1, 1, 'WFSTART', 10, 50, wfnodeseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "wfdesign");
        browser.event("filter", "results_showlist", null, "qbe_processname=WDREV");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("showmenu", "wfdesign_actions", null);
        // Auto-initiate is cleared before Create Revision, and the check below reads it from
        // revision 1.
        browser.event("click", "mainrec_menus", "ATOINITCLR_OPTION");
        browser.event("showmenu", "wfdesign_actions", null);
        browser.event("click", "mainrec_menus", "CREATEREV_OPTION");
        // The revision's rows are checked only after Save; the revision 2 queries depend on it.
        browser.event("SAVE", "mainrec", null);
        assertEquals("0", String.valueOf(DBManager.query("select autoinitiate from wfprocess where processname = 'WDREV' and processrev = 1").get(0)[0]));
        Object[] rev = DBManager.query("select enabled, active from wfprocess where processname = 'WDREV' and processrev = 2").get(0);
        assertEquals("0 0", rev[0] + " " + rev[1]);
        Object[] node = DBManager.query("select nodetype, xcoordinate from wfnode where processname = 'WDREV' and processrev = 2").get(0);
        // The copied start node keeps nodetype WFSTART and x 10, joined as "WFSTART 10".
        assertEquals("WFSTART 10", node[0] + " " + node[1]);
    }
}
