/*
 * Exercises the material request service and the MR and MRLINE business objects against a server
 * the fixture starts once per class. setUp seeds an organization, a site, items, two storerooms,
 * an approved work order and three waiting requests over JDBC, then commits them. The tests read
 * those rows through MboSets, change them and sometimes save. They check the outcome by error key,
 * by attribute values or by querying tables through DBManager. Several tests add lines to E1MR2
 * without saving that set, while other tests seed and save requests of their own. The REST test
 * posts to the same server over HTTP.
 */
package psdi.app.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;
import psdi.webclient.UIClient;

/**
 * The "MR" service tells a valid (approved) material request from others and approves one;
 * an approved request takes no more lines.
 */
public class MRServiceTest
{
    private static UserInfo ui;

    /**
     * Runs once for the whole class, so every test shares the rows seeded here, and no step here
     * removes them.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        // The server is started before the JDBC seeding, so the connection below comes from the
        // running server's DBManager.
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        // Plain SQL inserts skip business-object rules, which lets requests be written straight
        // into WAPPR. Their ids are taken from the database sequences.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // All three requests start in WAPPR. E1MR1 drives the approval test, E1MR2 the tests that
        // add unsaved lines, and E1MR5 the reservation test.
        s.execute("insert into mr (mrnum, siteid, orgid, status, mrid) values ('E1MR1', 'E1MSITE', 'E1MORG', 'WAPPR', mrseq.nextval)");
        s.execute("insert into mr (mrnum, siteid, orgid, status, mrid) values ('E1MR2', 'E1MSITE', 'E1MORG', 'WAPPR', mrseq.nextval)");
        s.execute("insert into mr (mrnum, siteid, orgid, status, mrid) values ('E1MR5', 'E1MSITE', 'E1MORG', 'WAPPR', mrseq.nextval)");
        // The organization's itemset E1MSET is the set that the item and itemorginfo rows below
        // belong to.
        s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('E1MORG', 'E1MSET', 'USD')");
        s.execute("insert into site (siteid, orgid) values ('E1MSITE', 'E1MORG')");
        // GASKET has an item row, organization info with category STK, and the only inventory row,
        // in WEST. That makes it the item that approval reserves and that the storeroom lookup
        // finds.
        s.execute("insert into item (itemnum, itemsetid, description, itemtype, status, lottype, itemid) values ('GASKET', 'E1MSET', 'Gasket', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, category, itemorginfoid) values ('GASKET', 'E1MSET', 'E1MORG', 'ACTIVE', 'STK', itemorginfoseq.nextval)");
        // WASHER has organization info but no item row. lineItemFindsTheStoreroomThatStocksIt
        // creates the item later through the ITEM set.
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('WASHER', 'E1MSET', 'E1MORG', 'ACTIVE', itemorginfoseq.nextval)");
        // SEAL has an item row and organization info but no inventory row in any storeroom.
        s.execute("insert into item (itemnum, itemsetid, description, itemtype, status, lottype, itemid) values ('SEAL', 'E1MSET', 'Seal', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)");
        s.execute("insert into itemorginfo (itemnum, itemsetid, orgid, status, itemorginfoid) values ('SEAL', 'E1MSET', 'E1MORG', 'ACTIVE', itemorginfoseq.nextval)");
        // Two storerooms are seeded, but only WEST holds inventory. A line that gets WEST rather
        // than EAST therefore shows that the inventory row decided the choice.
        s.execute("insert into locations (location, siteid, orgid, type, locationsid) values ('EAST', 'E1MSITE', 'E1MORG', 'STOREROOM', locationsseq.nextval),"
            + " ('WEST', 'E1MSITE', 'E1MORG', 'STOREROOM', locationsseq.nextval)");
        s.execute("insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, category, costtype, inventoryid)"
            + " values ('GASKET', 'E1MSET', 'WEST', 'E1MSITE', 'E1MORG', 'ACTIVE', 'STK', 'AVERAGE', inventoryseq.nextval)");
        // W77 is approved and carries asset P-101, location PLANT and financial control FC1, which
        // the first test expects to see copied onto the request.
        s.execute("insert into workorder (wonum, siteid, orgid, status, assetnum, location, fincntrlid, workorderid)"
            + " values ('W77', 'E1MSITE', 'E1MORG', 'APPR', 'P-101', 'PLANT', 'FC1', workorderseq.nextval)");
        // Commit so that the sets the server opens later can read these rows.
        c.commit();
        c.close();
    }

    /**
     * A request's work order gives it its asset, location and financial control, and the lines
     * its number (a line added later too); a work order the site lacks is refused.
     */
    @Test
    public void workOrderIsCopiedToTheRequestAndLines() throws Exception
    {
        // A new MR set in each test reads the committed E1MR2. This test never saves it, so every
        // change stays in memory.
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        mrs.setWhere("mrnum = 'E1MR2'");
        MboRemote mr = mrs.getMbo(0);
        // The line is added before the work order is set. This shows the work order reaching an
        // existing line as well as a line added afterwards.
        MboRemote line = mr.getMboSet("MRLINE").add();
        line.setValue("mrlinenum", 2);
        mr.setValue("wonum", "W77");
        assertEquals("P-101", mr.getString("assetnum"));
        assertEquals("PLANT", mr.getString("location"));
        assertEquals("FC1", mr.getString("fincntrlid"));
        assertEquals("W77", line.getString("wonum"));
        // A line added after wonum is set takes W77 at creation.
        assertEquals("W77", mr.getMboSet("MRLINE").add().getString("wonum"));
        try
        {
            // W78 is not among the seeded work orders, so setting it fails with error key mrWonum.
            mr.setValue("wonum", "W78");
            fail();
        }
        catch (MXException e)
        {
            assertEquals("mrWonum", e.getErrorKey());
        }
    }

    /**
     * Clearing a request's work order clears it on the lines too.
     */
    @Test
    public void clearedWorkOrderIsClearedOnTheLines() throws Exception
    {
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        mrs.setWhere("mrnum = 'E1MR2'");
        MboRemote mr = mrs.getMbo(0);
        MboRemote line = mr.getMboSet("MRLINE").add();
        line.setValue("mrlinenum", 3);
        // The work order is set and then cleared in the same unsaved session. The line takes W77
        // on the first call and must be null again after the second.
        mr.setValue("wonum", "W77");
        mr.setValueNull("wonum");
        assertTrue(line.isNull("wonum"));
    }

    /**
     * Returns the error key that isMRValid throws for E1MR1, or null when it returns without
     * throwing. This lets a test compare the request's validity before and after approval with
     * assertEquals. The cast reaches isMRValid through the MRService class.
     */
    private static String errorOf(MRServiceRemote service) throws Exception
    {
        try
        {
            ((MRService) service).isMRValid(ui, "E1MR1");
            return null;
        }
        catch (MXException e)
        {
            return e.getErrorKey();
        }
    }

    /**
     * E1MR1 is refused while in WAPPR and accepted once approved and saved. Read again after
     * approval, it refuses a new line with cannotAdd.
     */
    @Test
    public void approvedRequestIsValidAndClosedToNewLines() throws Exception
    {
        // The service registered as MR is used both through its remote interface and through its
        // class.
        MRServiceRemote service = (MRServiceRemote) MXServer.getMXServer().lookup("MR");
        assertEquals("notValidApprovedMR", errorOf(service));

        // getNewMRMboSet returns a set holding E1MR1, and that set is the one changed and saved
        // below.
        MboSetRemote mrs = ((MRService) service).getNewMRMboSet("E1MR1", ui);
        MRRemote mr = (MRRemote) mrs.getMbo(0);
        MboSetRemote lines = mr.getMboSet("MRLINE");
        // One line is added first, so the request being approved has a line.
        lines.add().setValue("mrlinenum", 1);
        ((MRService) service).changeStatus(mr, "APPR", new Date(), "approved");
        // Saving stores the status. After the save, errorOf returns null, meaning isMRValid no
        // longer throws for E1MR1.
        mrs.save();
        assertEquals(null, errorOf(service));

        // reset drops the cached request, so getMbo(0) reads E1MR1 again, now approved, and its
        // line set refuses an add.
        mrs.reset();
        try
        {
            mrs.getMbo(0).getMboSet("MRLINE").add();
            fail("a line was added to an approved request");
        }
        catch (MXException e)
        {
            assertEquals("cannotAdd", e.getErrorKey());
        }

        // a new request waits for approval and takes lines
        MboRemote added = MXServer.getMXServer().getMboSet("MR", ui).add();
        assertEquals("WAPPR", added.getString("status"));
        added.getMboSet("MRLINE").add();
    }

    /**
     * Approving a request reserves its line of a stocked item in the storeroom (a direct request
     * is not reserved); the lines of the approved request, read again, are closed to new lines
     * (MRLineSet.init sees its request); cancelling it lets the reservation go.
     */
    @Test
    public void approvalReservesStockedLines() throws Exception
    {
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        mrs.setWhere("mrnum = 'E1MR5'");
        MboSetRemote lines = mrs.getMbo(0).getMboSet("MRLINE");
        // Two lines of quantity 4 are added: GASKET, which has inventory in WEST, and SEAL, which
        // has no inventory. Each is numbered from the set's count taken right after its add, so
        // the lines are 1 and 2.
        for (String item : new String[] { "GASKET", "SEAL" })
        {
            MboRemote line = lines.add();
            line.setValue("mrlinenum", lines.count());
            line.setValue("linetype", "ITEM");
            line.setValue("itemnum", item);
            line.setValue("qty", 4);
            line.setValue("requireddate", new Date());
        }
        ((MRRemote) mrs.getMbo(0)).changeStatus("APPR", new Date(), null);
        mrs.save();
        // Exactly one reservation is expected: GASKET in WEST for the full 4. SEAL produces no
        // reservation row.
        List<Object[]> res = DBManager.query("select itemnum, location, reservedqty from invreserve where mrnum = 'E1MR5'");
        assertEquals(1, res.size());
        assertEquals("WEST", res.get(0)[1]);
        assertEquals(4.0, ((Number) res.get(0)[2]).doubleValue(), 0);
        mrs.reset();
        // After reset, the line set read again from the approved request carries the NOADD flag.
        assertTrue(mrs.getMbo(0).getMboSet("MRLINE").isFlagSet(MboConstants.NOADD));
        ((MRRemote) mrs.getMbo(0)).changeStatus("CAN", new Date(), null);
        mrs.save();
        assertEquals(0, DBManager.query("select itemnum from invreserve where mrnum = 'E1MR5'").size());
    }

    /**
     * An approved request closed lets the reservation of its line go.
     */
    @Test
    public void closedRequestLetsItsReservationsGo() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // The test seeds its own request, so moving it to CLOSE leaves the shared requests
        // untouched.
        c.createStatement().execute("insert into mr (mrnum, siteid, orgid, status, mrid) values ('X663MR', 'E1MSITE', 'E1MORG', 'WAPPR', mrseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        mrs.setWhere("mrnum = 'X663MR'");
        MboRemote line = mrs.getMbo(0).getMboSet("MRLINE").add();
        line.setValue("mrlinenum", 1);
        line.setValue("linetype", "ITEM");
        line.setValue("itemnum", "GASKET");
        line.setValue("qty", 2);
        line.setValue("requireddate", new Date());
        ((MRRemote) mrs.getMbo(0)).changeStatus("APPR", new Date(), null);
        mrs.save();
        assertEquals(1, DBManager.query("select itemnum from invreserve where mrnum = 'X663MR'").size());
        ((MRRemote) mrs.getMbo(0)).changeStatus("CLOSE", new Date(), null);
        mrs.save();
        assertEquals(0, DBManager.query("select itemnum from invreserve where mrnum = 'X663MR'").size());
    }

    /**
     * An item entered on a request line takes its description and the storeroom that stocks it.
     */
    @Test
    public void lineItemFindsTheStoreroomThatStocksIt() throws Exception
    {
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        mrs.setWhere("mrnum = 'E1MR2'");
        MboRemote line = mrs.getMbo(0).getMboSet("MRLINE").add();
        line.setValue("mrlinenum", 1);
        line.setValue("linetype", "ITEM");
        // Setting the item fills in the description from the item row and the storeroom from the
        // inventory row. The storeroom is WEST, not EAST, and its site is E1MSITE.
        line.setValue("itemnum", "GASKET");
        assertEquals("Gasket", line.getString("description"));
        assertEquals("WEST", line.getString("storeloc"));
        assertEquals("E1MSITE", line.getString("storelocsite"));

        // an item made without a type is of type ITEM, so the line (of type ITEM) takes it
        MboSetRemote items = MXServer.getMXServer().getMboSet("ITEM", ui);
        // WASHER is created and saved through the ITEM set, with no itemtype set, before the line
        // refers to it.
        MboRemote item = items.add();
        item.setValue("itemnum", "WASHER");
        item.setValue("itemsetid", "E1MSET");
        item.setValue("description", "Washer");
        items.save();
        // storeloc is cleared before the second item is set. Only the description is checked for
        // WASHER, because it has no inventory row.
        line.setValueNull("storeloc");
        line.setValue("itemnum", "WASHER");
        assertEquals("Washer", line.getString("description"));
    }

    /**
     * A line read on its own (as /maxrest reads one to change it) finds its request, so an item
     * entered on it gives it the storeroom that stocks it.
     */
    @Test
    public void lineReadOnItsOwnTakesAnItem() throws Exception
    {
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        // X5MR7 is created through the MR set with one ITEM line that has no number or item, and
        // is saved together with that line.
        MboRemote mr = mrs.add();
        mr.setValue("mrnum", "X5MR7");
        mr.setValue("siteid", "E1MSITE");
        mr.getMboSet("MRLINE").add().setValue("linetype", "ITEM");
        mrs.save();
        // The line is read through its own MRLINE set rather than through its request, so the
        // storeroom lookup must find the request starting from the line.
        MboSetRemote lines = MXServer.getMXServer().getMboSet("MRLINE", ui);
        lines.setWhere("mrnum = 'X5MR7'");
        MboRemote line = lines.moveFirst();
        line.setValue("itemnum", "GASKET");
        assertEquals("WEST", line.getString("storeloc"));
        lines.save();
    }

    /**
     * A request is made with its lines over the REST API (MXAPIMR): the lines are added from their
     * request, and an item gives its line the storeroom that stocks it; one with a blank status is
     * refused.
     */
    @Test
    public void requestIsMadeWithItsLinesOverRest() throws Exception
    {
        // The JSON body holds a request with two GASKET lines, quantity 3 and quantity 1, nested
        // under mrline.
        String body = "{\"mrnum\":\"E1MR3\",\"siteid\":\"E1MSITE\",\"orgid\":\"E1MORG\",\"mrline\":["
            + "{\"mrlinenum\":1,\"linetype\":\"ITEM\",\"itemnum\":\"GASKET\",\"qty\":3},{\"mrlinenum\":2,\"linetype\":\"ITEM\",\"itemnum\":\"GASKET\",\"qty\":1}]}";
        // lean=1 asks for plain attribute names. The maxauth header carries a Base64-encoded user
        // and password.
        HttpRequest request = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapimr?lean=1"))
            .header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A 201 status is expected. The response body serves as the assertion message, so a
        // failure prints the server's reply.
        assertEquals(resp.body(), 201, resp.statusCode());
        // A second request with an empty status string must be rejected with 400.
        request = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapimr?lean=1"))
            .header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"mrnum\":\"E1MR4\",\"siteid\":\"E1MSITE\",\"status\":\"\"}")).build();
        assertEquals(400, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        List<Object[]> lines = DBManager.query("select mrlinenum, qty, storeloc from mrline where mrnum = 'E1MR3' order by mrlinenum");
        assertEquals(2, lines.size());
        assertEquals(3.0, ((Number) lines.get(0)[1]).doubleValue(), 0);
        assertEquals("WEST", lines.get(1)[2]);
    }

    /**
     * A request line made a favorite of its user (MRService.addToFavorites, once: a second time is
     * refused) comes back, with the quantity chosen, as a new line of a request numbered after its
     * last (addFromFavorites).
     */
    @Test
    public void favoriteComesBackAsANewLine() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // E1MR6 is seeded for this test alone. The line added below has no mrlinenum set.
        c.createStatement().execute("insert into mr (mrnum, siteid, orgid, status, mrid) values ('E1MR6', 'E1MSITE', 'E1MORG', 'WAPPR', mrseq.nextval)");
        c.commit();
        c.close();
        MRService service = (MRService) MXServer.getMXServer().lookup("MR");
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        mrs.setWhere("mrnum = 'E1MR6'");
        MboRemote mr = mrs.getMbo(0);
        MboRemote line = mr.getMboSet("MRLINE").add();
        line.setValue("linetype", "ITEM");
        line.setValue("itemnum", "SEAL");
        line.setValue("qty", 4);
        // The line is saved before it becomes a favorite.
        mrs.save();
        // The first call records the saved line as a favorite of the user. Repeating it with the
        // same line fails with favoriteAddedAlready.
        service.addToFavorites(ui, line);
        try
        {
            service.addToFavorites(ui, line);
            fail();
        }
        catch (MXException e)
        {
            assertEquals("favoriteAddedAlready", e.getErrorKey());
        }
        // The quantity is set to 2 on the first favorite before the set is handed to
        // addFromFavorites.
        MboSetRemote favorites = service.getFavorites(ui);
        favorites.getMbo(0).setValue("quantity", 2);
        // addFromFavorites adds to the request's MRLINE set from the favorites set. The save below
        // writes the new line.
        service.addFromFavorites(mr, mr.getMboSet("MRLINE"), favorites);
        mrs.save();
        List<Object[]> lines = DBManager.query("select mrlinenum, itemnum, qty from mrline where mrnum = 'E1MR6' order by mrlinenum");
        assertEquals(2, lines.size());
        // The second line by number is 2, for SEAL, with quantity 2.0. It takes the quantity
        // chosen on the favorite, not the original line's 4.
        assertEquals("2 SEAL 2.0", lines.get(1)[0] + " " + lines.get(1)[1] + " " + ((Number) lines.get(1)[2]).doubleValue());
    }

    /**
     * A request deleted takes its lines with it (MR.delete).
     */
    @Test
    public void deletedRequestTakesItsLines() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into mr (mrnum, siteid, orgid, status, mrid) values ('X11MR', 'E1MSITE', 'E1MORG', 'WAPPR', mrseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote mrs = MXServer.getMXServer().getMboSet("MR", ui);
        mrs.setWhere("mrnum = 'X11MR'");
        MboRemote line = mrs.getMbo(0).getMboSet("MRLINE").add();
        line.setValue("mrlinenum", 1);
        // The line is a MATERIAL line with quantity 2 and no item.
        line.setValue("linetype", "MATERIAL");
        line.setValue("qty", 2);
        mrs.save();
        assertEquals(1, DBManager.query("select mrlinenum from mrline where mrnum = 'X11MR'").size());
        // reset makes the delete act on the request as read again after the save.
        mrs.reset();
        mrs.getMbo(0).delete();
        mrs.save();
        // Deleting the request and saving leaves no mr row and no mrline row for X11MR.
        assertEquals(0, DBManager.query("select mrnum from mr where mrnum = 'X11MR'").size());
        assertEquals(0, DBManager.query("select mrlinenum from mrline where mrnum = 'X11MR'").size());
    }
}
