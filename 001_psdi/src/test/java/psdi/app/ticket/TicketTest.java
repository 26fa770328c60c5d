package psdi.app.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;
import psdi.webclient.UIClient;

/**
 * A service request takes its reporter's and affected person's phone and e-mail, its
 * asset's location and site, and a number no ticket has; its status changes are recorded, and a
 * closed one stays closed.
 */
public class TicketTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // A person with a primary phone and e-mail, which a request naming the person copies.
        s.execute("insert into person (personid, displayname, status, personuid) values ('TKJANE', 'Jane', 'ACTIVE', personseq.nextval)");
        s.execute("insert into phone (personid, phonenum, isprimary, phoneid) values ('TKJANE', '555-0101', 1, phoneseq.nextval)");
        s.execute("insert into email (personid, emailaddress, isprimary, emailid) values ('TKJANE', 'jane@example.com', 1, emailseq.nextval)");
        s.execute("insert into organization (orgid, description) values ('SRORG', 'Service request organization')");
        s.execute("insert into site (siteid, orgid, description) values ('SRSITE', 'SRORG', 'Service request site')");
        s.execute("insert into locations (location, siteid, orgid, status, locationsid) values ('SRLOC', 'SRSITE', 'SRORG', 'OPERATING', locationsseq.nextval)");
        c.commit();
        c.close();
        // The site was inserted around the server, so the SITE cache is reloaded before requests
        // use SRSITE.
        MXServer.getMXServer().getFromMaximoCache("SITE").reload();
    }

    @Test
    public void reportedServiceRequestCarriesContactAndHistory() throws Exception
    {
        // the next number of the autokey is an incident's already: it is passed over
        Object taken = DBManager.query("select seed from autokey where autokeyname = 'TICKETID' and orgid is null").get(0)[0];
        // The incident takes the autokey's next number under class INCIDENT.
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into ticket (ticketid, class, siteid, orgid, ticketuid) values ('" + taken
            + "', 'INCIDENT', 'SRSITE', 'SRORG', ticketseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote set = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = set.add();
        // The request gets another number: ticket numbers are unique across all ticket classes.
        assertNotEquals(taken.toString(), sr.getString("ticketid"));
        sr.setValue("description", "Printer jammed");
        // Setting the reporter also fills the reporter's phone and e-mail, and makes the reporter
        // the affected person with the same e-mail.
        sr.setValue("reportedby", "TKJANE");
        assertEquals("555-0101", sr.getString("reportedphone"));
        assertEquals("jane@example.com", sr.getString("reportedemail"));
        assertEquals("TKJANE", sr.getString("affectedperson"));
        assertEquals("jane@example.com", sr.getString("affectedemail"));
        // The number is read before saving; the queries below look the request up by it.
        String id = sr.getString("ticketid");
        set.save();
        // each ticket object selects the tickets of its class
        MboSetRemote incidents = MXServer.getMXServer().getMboSet("INCIDENT", ui);
        incidents.setWhere("ticketid in ('" + taken + "', '" + id + "')");
        // Of the two tickets only the incident counts.
        assertEquals(1, incidents.count());

        ((TicketRemote) sr).changeStatus("INPROG", null, "working");
        set.save();
        assertEquals(1, DBManager.query("select 1 from tkstatus where ticketid = ? and status = 'INPROG'", id).size());

        // the service log of the solution search: an entry of this request by the current user
        ((SRRemote) sr).newWorkLog().setValue("description", "Searched the solutions");
        set.save();
        assertEquals(1, DBManager.query("select 1 from worklog where recordkey = ? and class = ? and createby = ?"
            + " and description = 'Searched the solutions'", id, sr.getString("class"), ui.getUserName()).size());

        ((TicketRemote) sr).changeStatus("CLOSED", null, null);
        try
        {
            ((TicketRemote) sr).changeStatus("INPROG", null, null);
            assertTrue("a closed ticket was reopened", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("CannotChangeStatus", e.getErrorKey());
        }
    }

    /**
     * The service request app: a request chosen from its list takes a reporter set on its page,
     * with the reporter's phone and e-mail, and is saved.
     */
    @Test
    public void serviceRequestApp() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = set.add();
        sr.setValue("description", "Door sticks");
        sr.setValue("siteid", "SRSITE", 11L);
        sr.setValue("orgid", "SRORG", 11L);
        String id = sr.getString("ticketid");
        set.save();

        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "sr");
        // Filtered by the request's number, so row 0 is this request.
        browser.event("filter", "results_showlist", null, "qbe_ticketid=" + id);
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        assertTrue(page, page.contains("value=\"Door sticks\""));
        // The page answers the reporter with the reporter's phone and e-mail already filled.
        page = browser.event("setvalue", "main_people_reportedby-tb", "TKJANE");
        assertTrue(page, page.contains("value=\"555-0101\"") && page.contains("value=\"jane@example.com\""));
        browser.event("save", null, null);
        // Saving from the page stores the reporter on the request.
        assertEquals("TKJANE", DBManager.query("select reportedby from ticket where ticketid = ?", id).get(0)[0]);
    }

    /**
     * The affected user picked by name: an active person's name names the person chosen, an
     * inactive person's is refused, a name of no person stays as typed.
     */
    @Test
    public void affectedUserPickedByName() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // An inactive person, whose display name must be refused.
        c.createStatement().execute("insert into person (personid, displayname, status, personuid) values"
            + " ('TKOTTO', 'Otto Wenz', 'INACTIVE', personseq.nextval)");
        c.commit();
        c.close();
        MboRemote sr = MXServer.getMXServer().getMboSet("SR", ui).add();
        sr.setValue("affectedpersonid", "TKJANE");
        // The display name of TKJANE names TKJANE as the affected person and brings the e-mail.
        sr.setValue("affectedusername", "Jane");
        assertEquals("TKJANE", sr.getString("affectedperson"));
        assertEquals("jane@example.com", sr.getString("affectedemail"));
        try
        {
            sr.setValue("affectedusername", "Otto Wenz");
            assertTrue("an inactive person was taken", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("InvalidPerson", e.getErrorKey());
        }
        MboRemote visitor = MXServer.getMXServer().getMboSet("SR", ui).add();
        visitor.setValue("affectedusername", "Visitor at gate 2");
        // A name that no person has is kept as the affected person in upper case: "Visitor at gate
        // 2" gives "VISITOR AT GATE 2".
        assertEquals("VISITOR AT GATE 2", visitor.getString("affectedperson"));
    }

    /** An active person's name typed on a new request names that person as the affected one. */
    @Test
    public void affectedUserNameTypedOnANewRequest() throws Exception
    {
        MboRemote sr = MXServer.getMXServer().getMboSet("SR", ui).add();
        // No person id is set first; the name alone finds TKJANE.
        sr.setValue("affectedusername", "Jane");
        assertEquals("TKJANE", sr.getString("affectedpersonid"));
        assertEquals("jane@example.com", sr.getString("affectedemail"));
    }

    /** A location typed on a request: one the site lacks is refused with its text, one it has (also one made as a record) is taken. */
    @Test
    public void locationTypedOnRequest() throws Exception
    {
        MboRemote sr = MXServer.getMXServer().getMboSet("SR", ui).add();
        // The site is set first because a location is checked against the request's site.
        sr.setValue("siteid", "SRSITE", 11L);
        try
        {
            sr.setValue("location", "NOLOC");
            assertTrue("an unknown location was taken", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            // The full message is asserted, and it names the typed location.
            assertEquals("BMXAA3214E - Location NOLOC is not valid.", e.getMessage());
        }
        sr.setValue("location", "SRLOC");
        assertEquals("SRLOC", sr.getString("location"));
        MboSetRemote locations = MXServer.getMXServer().getMboSet("LOCATIONS", ui);
        MboRemote made = locations.add();
        made.setValue("location", "SRLOC2");
        made.setValue("siteid", "SRSITE");
        locations.save();
        // A location saved through the LOCATIONS set is taken at once on the request.
        sr.setValue("location", "SRLOC2");
        assertEquals("SRLOC2", sr.getString("location"));
    }

    /** An asset that stands at a location, typed on a request at the screen: the request takes its location and its configuration item. */
    @Test
    public void assetAtLocationTypedOnRequest() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into asset (assetnum, siteid, orgid, location, status, assetid)"
            + " values ('SRA1', 'SRSITE', 'SRORG', 'SRLOC', 'OPERATING', assetseq.nextval)");
        c.createStatement().execute("insert into ci (cinum, assetnum, assetlocsiteid, ciid) values ('SRCI1', 'SRA1', 'SRSITE', ciseq.nextval)");
        c.commit();
        c.close();
        UserInfo user = MXServer.getMXServer().getUserInfo("MAXADMIN");
        // The user is marked interactive, as at the screen, before the request is made with it.
        user.setInteractive(true);
        MboRemote sr = MXServer.getMXServer().getMboSet("SR", user).add();
        sr.setValue("assetnum", "SRA1");
        // Location, asset site and configuration item are compared as one string so a failure
        // shows all three.
        assertEquals("SRLOC SRSITE SRCI1", sr.getString("location") + " " + sr.getString("assetsiteid") + " " + sr.getString("cinum"));
    }

    /** A site typed on a request must be a site, whose organization it brings; X94SIT is none. */
    @Test
    public void siteTypedOnRequestIsASite() throws Exception
    {
        MboRemote sr = MXServer.getMXServer().getMboSet("SR", ui).add();
        // A site value that no site has fails with the notvalid key.
        assertEquals("notvalid", assertThrows(MXException.class, () -> sr.setValue("siteid", "X94SIT")).getErrorKey());
        sr.setValue("siteid", "SRSITE");
        // A valid site brings its organization onto the request.
        assertEquals("SRORG", sr.getString("orgid"));
    }
}
