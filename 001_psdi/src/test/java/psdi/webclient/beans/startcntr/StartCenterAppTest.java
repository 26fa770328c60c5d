/*
 * Exercises the STARTCNTR app with users and start center data written through JDBC. A shared
 * user, SCUSER, is created once for the class. Each test then adds its own templates (sctemplate),
 * start centers (scconfig) and their portlets (layout rows, tied to either a template or a start
 * center). It logs in through UIClient and checks both the rendered page and the rows left in the
 * database. The three tests cover three things. Update Start Center replaces a start center from
 * its template. A user with no start center gets start centers made from his groups' templates. A
 * template is edited through a working copy and saved back.
 */
package psdi.webclient.beans.startcntr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Start center (app STARTCNTR, db/73-beans.sql, StartCenterAppBean): the user's start center
 * (made from his groups' templates when he has none; the administrators' ships) and its portlets,
 * with a link to the bulletin board (and to the accessibility statement for a user with a screen
 * reader); Update Start Center asks first, then replaces it by a fresh copy of its template
 * (SCConfigService.updateStartCenter) and shows that one. Modify Templates (ModifyTemplates) opens
 * a template's working copy, and Save as Template writes it back. The page lists the start centers
 * as saved, on the page or in the start center configuration app.
 */
public class StartCenterAppTest
{
    /**
     * Runs once for all tests. SCUSER is a MAXADMIN group member without a screen reader flag, and
     * the tests share it.
     */
    @BeforeClass
    public static void user() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into person (personid, displayname, status, personuid) values ('SCUSER', 'Planner', 'ACTIVE', personseq.nextval)");
            // The password is copied from the MAXADMIN row, so SCUSER logs in with the same
            // password as maxadmin.
            s.execute("insert into maxuser (userid, loginid, personid, status, password, type, maxuserid) select 'SCUSER', 'scuser', 'SCUSER',"
                + " 'ACTIVE', password, 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
            s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'SCUSER')");
            c.commit();
        }
    }

    @Test
    public void updateReplacesStartCenterFromTemplate() throws Exception
    {
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Template 7301 has two portlets, BBOARD and KPIGRAPH, on page layout '2'.
            s.execute("insert into sctemplate (sctemplateid, description, pagelayout) values (7301, 'Operations', '2')");
            s.execute("insert into layout (layoutid, sctemplateid, portletid, layoutcolumn, rowno) values (layoutseq.nextval, 7301, 'BBOARD', '1', 1)");
            s.execute("insert into layout (layoutid, sctemplateid, portletid, layoutcolumn, rowno) values (layoutseq.nextval, 7301, 'KPIGRAPH', '2', 1)");
            // SCUSER's current start center 7301 comes from template 7301 but is stale: it has
            // another description, layout '1' and only the BBOARD portlet.
            s.execute("insert into scconfig (scconfigid, userid, description, pagelayout, sctemplateid, groupname) values (7301, 'SCUSER', 'Operations (old)', '1', 7301, 'MAXADMIN')");
            s.execute("insert into layout (layoutid, scconfigid, portletid, layoutcolumn, rowno) values (layoutseq.nextval, 7301, 'BBOARD', '1', 1)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("scuser", "maxadmin");
        browser.event("loadapp", null, "startcntr");
        String page = browser.event("changeapp", null, "startcntr", "uniqueid=7301");
        // The stale copy shows only BBOARD. There is no accessibility link, because SCUSER has no
        // screen reader flag.
        assertTrue(page, page.contains("value=\"Operations (old)\"") && page.contains(">BBOARD<") && !page.contains(">KPIGRAPH<")
            && !page.contains("Accessibility statement"));
        page = browser.event("updatestartcenter", "sc_update", null);
        // The confirmation offers only Yes and No, with no OK.
        assertTrue(page, page.contains("Replace your start center by the latest version of its template?")
            && page.contains("event=dialogyes") && page.contains("event=dialogno") && !page.contains("event=dialogok"));
        page = browser.event("dialogyes", "messagebox1", null);
        assertTrue(page, page.contains("value=\"Operations\"") && page.contains(">KPIGRAPH<"));
        // One start center of SCUSER from template 7301 remains, and none keeps id 7301. So the
        // old row was replaced by a new one, not updated in place.
        assertEquals(1, DBManager.query("select scconfigid from scconfig where userid = 'SCUSER' and sctemplateid = 7301").size());
        assertEquals(0, DBManager.query("select scconfigid from scconfig where scconfigid = 7301").size());
    }

    /**
     * A user without a start center gets one made from his group's template when he opens the
     * app, and it is shown.
     */
    @Test
    public void startCenterMadeFromGroupTemplate() throws Exception
    {
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // SCGROUP points at template 7303, which holds a single KPIGRAPH portlet.
            s.execute("insert into sctemplate (sctemplateid, description, pagelayout) values (7303, 'Maintenance', '1')");
            s.execute("insert into layout (layoutid, sctemplateid, portletid, layoutcolumn, rowno) values (layoutseq.nextval, 7303, 'KPIGRAPH', '1', 1)");
            s.execute("insert into maxgroup (groupname, description, sctemplateid) values ('SCGROUP', 'Maintenance', 7303)");
            s.execute("insert into person (personid, displayname, status, personuid) values ('SCNEW', 'New planner', 'ACTIVE', personseq.nextval)");
            // screenreader 1 makes the page carry the accessibility statement link.
            s.execute("insert into maxuser (userid, loginid, personid, status, password, type, screenreader, maxuserid) select 'SCNEW', 'scnew', 'SCNEW',"
                + " 'ACTIVE', password, 'TYPE 1', 1, maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
            s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'SCNEW')");
            // SCNEW is in both MAXADMIN and SCGROUP, so start centers are made from both groups'
            // templates.
            s.execute("insert into groupuser (groupname, userid) values ('SCGROUP', 'SCNEW')");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("scnew", "maxadmin");
        String page = browser.event("loadapp", null, "startcntr");
        // The administrators' start center is the one shown. The one from SCGROUP's Maintenance
        // template is offered as a link.
        assertTrue(page, page.contains("value=\"Administrator\"") && page.contains(">Maintenance</a>")
            && page.contains("c_accessibility_statement.html&amp;lang=EN\">Accessibility statement</a>"));
        // Save as Template on his own start center (the administrators' one): a new template, and
        // his other start center shows
        page = browser.event("savetemplate", "sc_savetemplate", null);
        // After Save as Template, the page switches to SCNEW's other start center, Maintenance
        // with KPIGRAPH.
        assertTrue(page, page.contains("The start center template was saved.") && page.contains("value=\"Maintenance\"") && page.contains(">KPIGRAPH<"));
        // Two Administrator templates: the shipped one plus the one just saved from SCNEW's start
        // center.
        assertEquals(2, DBManager.query("select sctemplateid from sctemplate where description = 'Administrator'").size());
        page = browser.event("changeapp", "sc_bboard", "bboard");
        assertTrue(page, page.contains("<title>Bulletin Board</title>"));
        // The start center made from template 7303 exists once for SCNEW.
        assertEquals(1, DBManager.query("select scconfigid from scconfig where userid = 'SCNEW' and sctemplateid = 7303").size());
    }

    @Test
    public void templateEditedThroughWorkingCopy() throws Exception
    {
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into sctemplate (sctemplateid, description, pagelayout) values (7302, 'Stores', '1')");
            s.execute("insert into layout (layoutid, sctemplateid, portletid, layoutcolumn, rowno) values (layoutseq.nextval, 7302, 'INBOX', '1', 1)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("scuser", "maxadmin");
        browser.event("loadapp", null, "startcntr");
        String page = browser.event("modtemplates", "sc_modtemplates", null);
        assertTrue(page, page.contains("<div id=\"modtemplates\" class=\"dialog\">") && page.contains(">Stores<"));
        // The row index counts the row tags before ">Stores<". For example, one header row with
        // Stores as the first data row gives two tags, so three pieces and row 0.
        int row = page.substring(0, page.indexOf(">Stores<")).split("<tr>|<tr class").length - 3;
        page = browser.event("selectrecord", "modtemplates_templates", null, "row=" + row);
        // Picking the template closes the dialog and opens its working copy, which shows the
        // template's INBOX portlet.
        assertTrue(page, page.contains("value=\"Stores\"") && page.contains(">INBOX<") && !page.contains("<div id=\"modtemplates\""));
        browser.event("setvalue", "sc_description-tb", "Stores and receiving");
        page = browser.event("save", null, null);
        assertTrue(page, page.contains(">Stores and receiving</a>"));
        // Save as Template copies the working copy's new description onto template 7302.
        browser.event("savetemplate", "sc_savetemplate", null);
        assertEquals("Stores and receiving", DBManager.query("select description from sctemplate where sctemplateid = 7302").get(0)[0]);
        // After the save, no working copy (istemplate = 1) of SCUSER remains.
        assertEquals(0, DBManager.query("select scconfigid from scconfig where istemplate = 1 and userid = 'SCUSER'").size());

        // Create Template makes a start center of the user's own, listed on his page; renamed in
        // the start center configuration app, it is listed as saved
        browser.event("createtemplate", "sc_createtemplate", null);
        page = browser.event("loadapp", null, "startcntr");
        assertTrue(page, page.contains(">New start center template</a>"));
        // The id of the start center Create Template made is looked up, so the configuration app
        // can open that record directly.
        Object id = DBManager.query("select scconfigid from scconfig where userid = 'SCUSER' and description = 'New start center template'").get(0)[0];
        browser.event("changeapp", null, "scconfig", "uniqueid=" + id);
        browser.event("setvalue", "main_sc_description-tb", "Planner desk");
        browser.event("save", null, null);
        page = browser.event("loadapp", null, "startcntr");
        // The page lists the start center under its saved name only, not the old one.
        assertTrue(page, page.contains(">Planner desk</a>") && !page.contains(">New start center template</a>"));
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Deletes the start center this test created for SCUSER, the user every test of the
            // class shares.
            s.execute("delete from scconfig where userid = 'SCUSER' and description = 'Planner desk'");
            c.commit();
        }
    }
}
