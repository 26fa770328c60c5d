/*
 * Tests of the locations app that share one data set, built once per class and committed over JDBC
 * before any test runs: an organization, a site, items with assembly structures, two location
 * systems, locations and service addresses. Most tests use the open helper to log in, filter the
 * list to one location, check it appears and select its row. They then fire menu, button or dialog
 * events and check the resulting rows with SQL. One test skips the UI and calls applyIASAutoNumAll
 * on the business object directly. Several tests act on LYARD, LPUMP1 or LFAN, so a change made to
 * one of these must not upset the checks of the others.
 */
package psdi.webclient.beans.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.app.location.LocationRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The locations app (LocationAppBean) over HTTP: a location listed and opened, and the assembly
 * structure of its item applied to it (ApplyIASBean): each item under it becomes an autonumbered
 * location under its parent's location in the location's system.
 */
public class LocationAppTest
{
    /**
     * Runs once before all tests. The server is started before the inserts, and the single commit
     * at the end makes the whole set visible to every UIClient session.
     */
    @BeforeClass
    public static void locations() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('LORG', 'LSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('LSITE', 'LORG')");
            // These four items make up PUMPASM's structure: MOTOR and IMPELLER sit under PUMPASM,
            // and BEARING sits under MOTOR. In each structure row, itemid names the assembly the
            // row belongs to and parent names the row above it.
            for (String item : new String[] { "PUMPASM", "MOTOR", "IMPELLER", "BEARING" })
                s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('" + item + "', 'LSET', '" + item
                    + " part', 'ACTIVE', 'NOLOT', itemseq.nextval)");
            // IMPELLER has quantity 2, which is why applyItemAssemblyStructure expects two
            // IMPELLER locations.
            s.execute("insert into itemstruct (itemnum, itemsetid, itemid, parent, quantity, itemstructid) values"
                + " ('PUMPASM', 'LSET', 'PUMPASM', null, 1, itemstructseq.nextval), ('MOTOR', 'LSET', 'PUMPASM', 'PUMPASM', 1, itemstructseq.nextval),"
                + " ('IMPELLER', 'LSET', 'PUMPASM', 'PUMPASM', 2, itemstructseq.nextval), ('BEARING', 'LSET', 'PUMPASM', 'MOTOR', 1, itemstructseq.nextval)");
            s.execute("insert into locsystem (systemid, siteid, orgid, primarysystem, locsystemid) values ('PRIMARY', 'LSITE', 'LORG', 1, locsystemseq.nextval)");
            s.execute("insert into locations (location, siteid, orgid, description, type, status, itemnum, itemsetid, locationsid)"
                + " values ('LPUMP1', 'LSITE', 'LORG', 'Pump station', 'OPERATING', 'OPERATING', 'PUMPASM', 'LSET', locationsseq.nextval)");
            // LYARD has no item and no service address. This is what the no-item message, the
            // status change and the new service address tests build on.
            s.execute("insert into locations (location, siteid, orgid, description, type, status, locationsid)"
                + " values ('LYARD', 'LSITE', 'LORG', 'Yard', 'OPERATING', 'OPERATING', locationsseq.nextval)");
            s.execute("insert into item (itemnum, itemsetid, description, status, lottype, itemid) values ('FAN', 'LSET', 'Fan', 'ACTIVE', 'NOLOT', itemseq.nextval),"
                + " ('BLADE', 'LSET', 'Blade', 'ACTIVE', 'NOLOT', itemseq.nextval)");
            // BLADE appears twice: under FAN's structure (itemid FAN) with quantity 3, and in
            // another assembly (itemid OTHER) with quantity 5. Applying FAN's structure should
            // therefore give 3 blade locations, not 8.
            s.execute("insert into itemstruct (itemnum, itemsetid, itemid, parent, quantity, itemstructid) values"
                + " ('FAN', 'LSET', 'FAN', null, 1, itemstructseq.nextval), ('BLADE', 'LSET', 'FAN', 'FAN', 3, itemstructseq.nextval),"
                + " ('BLADE', 'LSET', 'OTHER', 'FAN', 5, itemstructseq.nextval)");
            // NORTH is not the primary system (primarysystem 0). LFAN is placed only in NORTH, by
            // the lochierarchy row below.
            s.execute("insert into locsystem (systemid, siteid, orgid, primarysystem, locsystemid) values ('NORTH', 'LSITE', 'LORG', 0, locsystemseq.nextval)");
            s.execute("insert into locations (location, siteid, orgid, description, type, status, itemnum, itemsetid, locationsid)"
                + " values ('LFAN', 'LSITE', 'LORG', 'Fan room', 'OPERATING', 'OPERATING', 'FAN', 'LSET', locationsseq.nextval)");
            s.execute("insert into lochierarchy (location, parent, systemid, siteid, orgid, children, lochierarchyid) values ('LFAN', null, 'NORTH', 'LSITE', 'LORG', 0, lochierarchyseq.nextval)");
            // SAGATE is a child of SAMAIN, and LGATE points at SAGATE. serviceAddressToParent
            // later turns SAGATE into a top address.
            s.execute("insert into serviceaddress (addresscode, orgid, parent, serviceaddressid) values ('SAMAIN', 'LORG', null, serviceaddressseq.nextval),"
                + " ('SAGATE', 'LORG', 'SAMAIN', serviceaddressseq.nextval)");
            s.execute("insert into locations (location, siteid, orgid, description, type, status, saddresscode, locationsid)"
                + " values ('LGATE', 'LSITE', 'LORG', 'Gate', 'OPERATING', 'OPERATING', 'SAGATE', locationsseq.nextval)");
            c.commit();
        }
    }

    /**
     * Opens the location in the app, on its record tab.
     */
    private static UIClient open(String location) throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "location");
        String page = browser.event("filter", "results_showlist", null, "qbe_location=" + location);
        // The code may render as an input value or as cell text, so either form proves the filter
        // found the location.
        assertTrue(page, page.contains("value=\"" + location + "\"") || page.contains(">" + location + "<"));
        browser.event("selectrecord", "results_showlist", null, "row=0");
        return browser;
    }

    @Test
    public void applyItemAssemblyStructure() throws Exception
    {
        UIClient browser = open("LPUMP1");
        browser.event("showmenu", "location_actions", null);
        String page = browser.event("click", "mainrec_menus", "APPLYIAS_OPTION");
        assertTrue(page, page.contains("<div id=\"applyias\" class=\"dialog\">") && page.contains("IMPELLER"));
        // Every new location gets an autonumbered code, which is why the query below tells them
        // apart by item number, not by location code.
        browser.event("applyIASAutoNumAll", "applyias_autonum", null);
        browser.event("dialogok", "applyias_ok", null);
        // Nothing from the dialog reaches the tables until this save.
        browser.event("save", null, null);
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Each new LSITE location is joined to its PRIMARY hierarchy row and to its parent
            // location, so each row reads as item<parent item. LPUMP1 itself is excluded.
            ResultSet r = s.executeQuery("select l.itemnum, h.parent, p.itemnum from locations l join lochierarchy h on h.location = l.location"
                + " and h.siteid = l.siteid and h.systemid = 'PRIMARY' left join locations p on p.location = h.parent and p.siteid = h.siteid"
                + " where l.siteid = 'LSITE' and l.location <> 'LPUMP1' order by l.itemnum");
            StringBuilder found = new StringBuilder();
            while (r.next())
                found.append(r.getString(1)).append('<').append(r.getString(3)).append(' ');
            // Ordered by item: BEARING sits under the MOTOR location, while both IMPELLERs and
            // MOTOR sit under LPUMP1, whose item is PUMPASM. The trailing space comes from the
            // append loop.
            assertEquals("BEARING<MOTOR IMPELLER<PUMPASM IMPELLER<PUMPASM MOTOR<PUMPASM ", found.toString());
            r = s.executeQuery("select children from lochierarchy where location = 'LPUMP1' and siteid = 'LSITE' and parent is null");
            // Three locations now sit directly under LPUMP1 (MOTOR and two IMPELLERs), yet
            // children is 1. The column therefore acts as a flag, not a count.
            assertTrue(r.next() && r.getInt(1) == 1);
        }
    }

    /**
     * Associate Systems: a location in a system gets a row in another of its site's systems.
     */
    @Test
    public void associateSystem() throws Exception
    {
        UIClient browser = open("LFAN");
        browser.event("showmenu", "location_actions", null);
        String page = browser.event("click", "mainrec_menus", "ADDSYS_OPTION");
        // LFAN so far lives only in NORTH, and the dialog lists that system.
        assertTrue(page, page.contains("<div id=\"addsys\" class=\"dialog\">") && page.contains(">NORTH<"));
        // A new row is added in the dialog's table, and its system is then set to PRIMARY.
        browser.event("addrow", "addsys_newrow", null);
        browser.event("setvalue", "addsys_systemid-tb", "PRIMARY");
        page = browser.event("dialogok", "addsys_ok", null);
        // A page with no dialog markup means OK closed the dialog without an error.
        assertTrue(page, !page.contains("class=\"dialog\""));
        browser.event("save", null, null);
        assertEquals(1, DBManager.query("select systemid from lochierarchy where location = 'LFAN' and systemid = 'PRIMARY'").size());
    }

    /**
     * Change Status stores the status through a copy of the location; the page then shows it.
     */
    @Test
    public void changeStatusShownOnPage() throws Exception
    {
        UIClient browser = open("LYARD");
        browser.event("showmenu", "location_actions", null);
        browser.event("click", "mainrec_menus", "LOCSTATUS_OPTION");
        browser.event("setvalue", "locstatus_status-tb", "NOT READY");
        String page = browser.event("dialogok", "locstatus_ok", null);
        assertTrue(page, !page.contains("class=\"dialog\"") && page.contains("value=\"NOT READY\""));
        // No save event is sent, so the OK in the status dialog alone must store the status.
        assertEquals("NOT READY", DBManager.query("select status from locations where location = 'LYARD'").get(0)[0]);
    }

    /**
     * A location without an item gets the message, and the dialog does not open.
     */
    @Test
    public void noStructureNoDialog() throws Exception
    {
        UIClient browser = open("LYARD");
        browser.event("showmenu", "location_actions", null);
        String page = browser.event("click", "mainrec_menus", "APPLYIAS_OPTION");
        // LYARD has no itemnum, so the menu action shows the message and the dialog never opens.
        assertTrue(page, page.contains("Location LYARD has no item") && !page.contains("<div id=\"applyias\""));
    }

    /**
     * A new service address made from the location: its code from the dialog, its description
     * from the location; the location points at it.
     */
    @Test
    public void newServiceAddress() throws Exception
    {
        UIClient browser = open("LYARD");
        String page = browser.event("createNewSA", "main_loc_newsa", null);
        assertTrue(page, page.contains("<div id=\"viewCreateNewSA\" class=\"dialog\">"));
        // its code is required: OK without one makes none
        page = browser.event("addNewSAusingTempData", "viewCreateNewSA_ok", null);
        assertTrue(page, page.contains("LOCATIONS.NPADDRESSCODE is required."));
        // The failed OK must not have stored an address with a null or empty code.
        assertEquals(0, DBManager.query("select addresscode from serviceaddress where addresscode is null or addresscode = ''").size());
        // The error box has to be closed before the dialog takes a value again.
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("setvalue", "viewCreateNewSA_code-tb", "SAYARD");
        browser.event("addNewSAusingTempData", "viewCreateNewSA_ok", null);
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            ResultSet r = s.executeQuery("select a.description, a.orgid from locations l join serviceaddress a on a.addresscode = l.saddresscode"
                + " and a.orgid = l.orgid where l.location = 'LYARD' and l.siteid = 'LSITE'");
            assertTrue(r.next());
            // The description "Yard" is LYARD's own description, and the org LORG is its
            // organization.
            assertEquals("Yard LORG", r.getString(1) + " " + r.getString(2));
        }
    }

    /**
     * The location's service address, under another one, becomes the top of its own hierarchy.
     */
    @Test
    public void serviceAddressToParent() throws Exception
    {
        UIClient browser = open("LGATE");
        // The event has no control id and acts on the open record. The result is checked in the
        // table without a save event.
        browser.event("convertsachildtoparent", null, null);
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            ResultSet r = s.executeQuery("select count(*) from serviceaddress where addresscode = 'SAGATE' and orgid = 'LORG' and parent is null");
            // SAGATE's parent was SAMAIN and must now be null.
            assertTrue(r.next() && r.getInt(1) == 1);
        }
    }

    /**
     * Route Workflow starts the active process of the locations (LocationAppBean.ROUTEWF): the
     * location's instance waits at the process's task.
     */
    @Test
    public void routeWorkflow() throws Exception
    {
        // Seeds a minimal active process on LOCATIONS: start node 1 and task node 2, joined by one
        // positive action from 1 to 2. The commit happens before the session opens.
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into wfprocess (processname, processrev, objectname, enabled, active, wfprocessid) values ('LOCFLOW', 1, 'LOCATIONS', 1, 1, wfprocessseq.nextval)");
            s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values ('LOCFLOW', 1, 1, 'WFSTART', wfnodeseq.nextval),"
                + " ('LOCFLOW', 1, 2, 'WFTASK', wfnodeseq.nextval)");
            s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, ispositive, wfactionid)"
                + " values ('LOCFLOW', 1, 1, 1, 2, 1, wfactionseq.nextval)");
            c.commit();
        }
        UIClient browser = open("LPUMP1");
        browser.event("ROUTEWF", null, null);
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // The instance is tied to the location by ownertable LOCATIONS and ownerid =
            // locationsid, and only active instances count.
            ResultSet r = s.executeQuery("select i.nodeid from wfinstance i join locations l on i.ownerid = l.locationsid and i.ownertable = 'LOCATIONS'"
                + " where l.location = 'LPUMP1' and i.processname = 'LOCFLOW' and i.active = 1");
            assertTrue(r.next());
            // The instance has moved past the start node along the single action, so it waits at
            // task node 2.
            assertEquals(2, r.getInt(1));
        }
    }

    /**
     * A location that stands in a system gets the structure there, not in the site's primary
     * system; only the rows of its own item's structure count.
     */
    @Test
    public void structureGoesIntoTheLocationsSystem() throws Exception
    {
        MboSetRemote locations = MXServerFixture.start().getMboSet("LOCATIONS", MXServerFixture.admin());
        locations.setWhere("location = 'LFAN' and siteid = 'LSITE'");
        ((LocationRemote) locations.getMbo(0)).applyIASAutoNumAll();
        locations.save();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Counts LFAN's new BLADE children, grouped per system.
            ResultSet r = s.executeQuery("select h.systemid, count(*) from lochierarchy h join locations l on l.location = h.location and l.siteid = h.siteid"
                + " where h.parent = 'LFAN' and l.itemnum = 'BLADE' group by h.systemid");
            assertTrue(r.next());
            // Three blades come from FAN's own structure row (quantity 3). The OTHER row's 5 is
            // not counted, and the rows go into NORTH, LFAN's system.
            assertEquals("NORTH 3", r.getString(1) + " " + r.getInt(2));
            // A second group would mean rows had also gone into PRIMARY.
            assertFalse(r.next());
        }
    }
}
