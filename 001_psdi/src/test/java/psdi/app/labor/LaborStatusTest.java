/*
 * Tests labor status changes, calendar copying and certificate history against a started server,
 * mostly by sending JSON to the OSLC REST API and then reading the rows back over JDBC. A one-time
 * setup seeds an organization, a site, the active labor FITTER1, the approved work order LB100 and
 * an assignment that ties them together; later tests add their own rows under other codes. The
 * send helper builds each authenticated request, and the labor helper turns a labor code into the
 * record path that tests patch with lean=1. Two tests share FITTER1: the status test makes it
 * inactive, and the certificate test adds history under it.
 */
package psdi.app.labor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.app.persongroup.PersonGroupTeamRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;
import psdi.webclient.UIClient;

/**
 * A labor record assigned to an open work order cannot be made inactive; once the work
 * order is complete it can, and the change is kept in its status history. The status is sent
 * through the REST API (MXLABOR, whose MaxLaborProcess changes it as a status change); a status that
 * is no labor status is refused.
 */
public class LaborStatusTest
{
    /**
     * Runs once before every test in the class; each insert takes its key from the matching
     * sequence's nextval.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        // The server starts before any database work, so the connection below comes from its
        // DBManager.
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('LBORG', 'Labor organization')");
        s.execute("insert into site (siteid, orgid, description) values ('LBSITE', 'LBORG', 'Labor site')");
        s.execute("insert into labor (laborcode, orgid, status, laborid) values ('FITTER1', 'LBORG', 'ACTIVE', laborseq.nextval)");
        // Status APPR with historyflag 0 leaves LB100 open, which is why the first test's request
        // to make FITTER1 inactive is refused.
        s.execute("insert into workorder (wonum, siteid, orgid, status, historyflag, workorderid)"
                + " values ('LB100', 'LBSITE', 'LBORG', 'APPR', 0, workorderseq.nextval)");
        // The assignment is the row that binds FITTER1 to the open LB100; without it the inactive
        // status would be taken at once.
        s.execute("insert into assignment (wonum, siteid, orgid, laborcode, status, assignmentid)"
                + " values ('LB100', 'LBSITE', 'LBORG', 'FITTER1', 'ASSIGNED', assignmentseq.nextval)");
        // Committed so the REST requests, which the server handles on its own connections, can see
        // the seeded rows.
        c.commit();
        c.close();
    }

    /**
     * With a null body this sends a GET; otherwise it sends a JSON POST that the server treats as
     * a PATCH. Every request carries the admin login in the maxauth header as Base64 of
     * user:password. The status code is not checked here, so each caller asserts it.
     */
    private static HttpResponse<String> send(HttpClient http, String uri, String body) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(UIClient.base() + uri))
            .header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)));
        // The builder defaults to GET; the x-method-override header turns the POST into a partial
        // update, so only the attributes named in the body change.
        if (body != null)
            request.header("Content-Type", "application/json").header("x-method-override", "PATCH").POST(HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The address of a labor record of MXLABOR. */
    private static String labor(HttpClient http, String laborcode) throws Exception
    {
        // Filters MXLABOR on the code, quoted in double quotes and URL-encoded, and asks only for
        // laborcode, since the href is all that is needed.
        HttpResponse<String> resp = send(http, "/oslc/os/mxlabor?lean=1&oslc.select=laborcode&oslc.where="
            + URLEncoder.encode("laborcode=\"" + laborcode + "\"", StandardCharsets.UTF_8), null);
        // Only the raw path of the first member's href is kept, so send can put it after
        // UIClient.base() again. An unknown code gives an empty member array and get(0) fails
        // before any assertion.
        return URI.create((String) ((JSONObject) ((JSONArray) JSONObject.parse(resp.body()).get("member")).get(0)).get("href")).getRawPath();
    }

    @Test
    public void assignedLaborStaysActiveUntilItsWorkIsDone() throws Exception
    {
        HttpClient http = HttpClient.newHttpClient();
        String labor = labor(http, "FITTER1");
        // GONE is no labor status, so the request must fail with 400 and message BMXAA0001E.
        HttpResponse<String> resp = send(http, labor + "?lean=1", "{\"status\":\"GONE\"}");
        assertEquals(resp.body(), 400, resp.statusCode());
        assertTrue(resp.body(), resp.body().contains("BMXAA0001E"));
        // The memo goes with the status in np_statusmemo and is later looked for in the
        // laborstatus history.
        String inactive = "{\"status\":\"INACTIVE\",\"np_statusmemo\":\"left\"}";
        resp = send(http, labor + "?lean=1", inactive);
        // While LB100 is open the change is refused; only the body's error key is checked, not the
        // status code.
        assertTrue(resp.body(), resp.body().contains("AssignedLaborStatus"));
        // Checking the row itself shows that the refused request left the status as it was.
        assertEquals("ACTIVE", DBManager.query("select status from labor where laborcode = 'FITTER1'").get(0)[0]);

        Connection c = DBManager.server().newConnection();
        // The work order is completed straight in SQL and committed, so the next request sees COMP
        // without going through any status change.
        c.createStatement().execute("update workorder set status = 'COMP' where wonum = 'LB100'");
        c.commit();
        c.close();
        resp = send(http, labor + "?lean=1", inactive);
        // 204 is success with no body; the same body that was refused above is now accepted.
        assertEquals(resp.body(), 204, resp.statusCode());
        assertEquals("INACTIVE", DBManager.query("select status from labor where laborcode = 'FITTER1'").get(0)[0]);
        // The memo sent with the status is kept on the INACTIVE history row.
        assertEquals("left", DBManager.query("select memo from laborstatus where laborcode = 'FITTER1' and status = 'INACTIVE'").get(0)[0]);
    }

    /** A labor planned on an open work order (WPLABOR) is not made inactive either. */
    @Test
    public void plannedLaborStaysActiveWhileItsWorkIsOpen() throws Exception
    {
        // Own labor FITTER6 and work order LB200, so this test does not depend on FITTER1 or
        // LB100.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into labor (laborcode, orgid, status, laborid) values ('FITTER6', 'LBORG', 'ACTIVE', laborseq.nextval)");
        s.execute("insert into workorder (wonum, siteid, orgid, status, historyflag, workorderid)"
                + " values ('LB200', 'LBSITE', 'LBORG', 'APPR', 0, workorderseq.nextval)");
        // A planned-labor row only, with no assignment, shows that planning alone keeps the labor
        // active.
        s.execute("insert into wplabor (wonum, siteid, orgid, laborcode, wplaborid) values ('LB200', 'LBSITE', 'LBORG', 'FITTER6', wplaborseq.nextval)");
        c.commit();
        c.close();
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> resp = send(http, labor(http, "FITTER6") + "?lean=1", "{\"status\":\"INACTIVE\"}");
        assertTrue(resp.body(), resp.body().contains("AssignedLaborStatus"));
        // The refused request leaves FITTER6 still ACTIVE in the database.
        assertEquals("ACTIVE", DBManager.query("select status from labor where laborcode = 'FITTER6'").get(0)[0]);
    }

    /**
     * A person made with no status is ACTIVE (PERSONSTATUS), so his labor can be made active again;
     * the labor of a person made INACTIVE cannot (labor#InactivePersonStatus).
     */
    @Test
    public void laborIsMadeActiveOnlyForAnActivePerson() throws Exception
    {
        // start() hands back the running server, and the person is made through its MBO set so the
        // default status is applied on save.
        MboSetRemote people = MXServerFixture.start().getMboSet("PERSON", MXServerFixture.admin());
        MboRemote person = people.add();
        person.setValue("personid", "FITTER3");
        people.save();
        // The status was set to ACTIVE though none was given.
        assertEquals("ACTIVE", person.getString("status"));
        Connection c = DBManager.server().newConnection();
        // The labor is inserted already INACTIVE and linked to the person. The connection stays
        // open here and is reused after the first request.
        c.createStatement().execute("insert into labor (laborcode, orgid, personid, status, laborid)"
            + " values ('FITTER3', 'LBORG', 'FITTER3', 'INACTIVE', laborseq.nextval)");
        c.commit();
        HttpClient http = HttpClient.newHttpClient();
        String labor = labor(http, "FITTER3");
        HttpResponse<String> resp = send(http, labor + "?lean=1", "{\"status\":\"ACTIVE\"}");
        // Reactivating the labor of an active person succeeds with 204.
        assertEquals(resp.body(), 204, resp.statusCode());

        // Both rows are reset in SQL: the person goes INACTIVE, and the labor is put back to
        // INACTIVE because the request above made it ACTIVE.
        c.createStatement().execute("update person set status = 'INACTIVE' where personid = 'FITTER3'");
        c.createStatement().execute("update labor set status = 'INACTIVE' where laborcode = 'FITTER3'");
        c.commit();
        c.close();
        resp = send(http, labor + "?lean=1", "{\"status\":\"ACTIVE\"}");
        // With the person inactive the same request is refused with BMXAA9150E, and the labor row
        // stays INACTIVE.
        assertTrue(resp.body(), resp.body().contains("BMXAA9150E"));
        assertEquals("INACTIVE", DBManager.query("select status from labor where laborcode = 'FITTER3'").get(0)[0]);
    }

    /** Over /maxrest, a labor posted with the status it has (a new one's too) is taken as MXLABOR takes it. */
    @Test
    public void laborPostedWithTheStatusItHas() throws Exception
    {
        HttpClient http = HttpClient.newHttpClient();
        String uri = "/maxrest/rest/mbo/labor";
        // The first pass posts a new labor to the collection; the second posts status=ACTIVE again
        // to that record's own URI.
        for (int i = 0; i < 2; i++)
        {
            // /maxrest takes form-encoded fields, unlike the JSON sent to MXLABOR by the send
            // helper.
            HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + uri))
                .header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(i == 0 ? "laborcode=FITTER4&orgid=LBORG&status=ACTIVE" : "status=ACTIVE")).build(),
                HttpResponse.BodyHandlers.ofString());
            // Both passes must return 200: a status equal to the one already held is taken and not
            // refused.
            assertEquals(resp.body(), 200, resp.statusCode());
            // After the first pass, LABORID from the LABOR object in the response is added to the
            // URI; on the second pass nothing is added.
            uri += i == 0 ? "/" + ((JSONObject) JSONObject.parse(resp.body()).get("LABOR")).get("LABORID") : "";
        }
        assertEquals("ACTIVE", DBManager.query("select status from labor where laborcode = 'FITTER4'").get(0)[0]);
    }

    /**
     * A labor's calendar and shift, given or changed, are copied to its work calendar (PERSONCAL,
     * Labor.updateCalendar); a calendar once given is not cleared.
     */
    @Test
    public void calendarAndShiftGoToTheWorkCalendar() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        // FITTER5 has a personid, so its calendar and shift have a person's work calendar to land
        // on.
        c.createStatement().execute("insert into labor (laborcode, orgid, personid, status, laborid)"
            + " values ('FITTER5', 'LBORG', 'FITTER5', 'ACTIVE', laborseq.nextval)");
        c.commit();
        c.close();
        HttpClient http = HttpClient.newHttpClient();
        String labor = labor(http, "FITTER5");
        // Calendar and shift are set together in one request.
        assertEquals(204, send(http, labor + "?lean=1", "{\"calnum\":\"DAY\",\"shiftnum\":\"EARLY\"}").statusCode());
        // Changing only the shift keeps the calendar DAY and makes the shift LATE.
        assertEquals(204, send(http, labor + "?lean=1", "{\"shiftnum\":\"LATE\"}").statusCode());
        // Clearing calnum is refused with BMXAA0002E. The whole request fails, so NIGHT is not
        // written either.
        HttpResponse<String> resp = send(http, labor + "?lean=1", "{\"shiftnum\":\"NIGHT\",\"calnum\":\"\"}");
        assertTrue(resp.body(), resp.body().contains("BMXAA0002E"));
        Object[] cal = DBManager.query("select orgid, calnum, shiftnum from personcal where personid = 'FITTER5'").get(0);
        // The single work calendar row carries the labor's organization with DAY and LATE, the
        // last values that were accepted.
        assertEquals("LBORG DAY LATE", cal[0] + " " + cal[1] + " " + cal[2]);
    }

    /**
     * A labor's calendar is its person's first work calendar and so the primary one, by which a
     * person group member is found available where no organization is given.
     */
    @Test
    public void calendarIsThePersonsPrimaryOne() throws Exception
    {
        // Today at local midnight, used as the work period's workdate; the hour is set to 22 later
        // for the availability check.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into labor (laborcode, orgid, personid, status, laborid)"
            + " values ('X66D2', 'LBORG', 'X66D2', 'ACTIVE', laborseq.nextval)");
        // A person group named X66D2 whose only member, at sequence 1, is the person X66D2.
        c.createStatement().execute("insert into persongroupteam (persongroup, respparty, resppartygroupseq, persongroupteamid)"
            + " values ('X66D2', 'X66D2', 1, persongroupteamseq.nextval)");
        // One NIGHT work period today on calendar X66D2, running from 22:00 to 23:00 as times of
        // day.
        PreparedStatement ps = c.prepareStatement("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workperiodid)"
            + " values ('LBORG', 'X66D2', 'NIGHT', ?, timestamp '1970-01-01 22:00:00', timestamp '1970-01-01 23:00:00', workperiodseq.nextval)");
        ps.setTimestamp(1, new Timestamp(day.getTimeInMillis()));
        ps.execute();
        c.commit();
        c.close();
        HttpClient http = HttpClient.newHttpClient();
        // Giving the labor this calendar and shift creates the person's work calendar, which
        // becomes the primary one.
        assertEquals(204, send(http, labor(http, "X66D2") + "?lean=1", "{\"calnum\":\"X66D2\",\"shiftnum\":\"NIGHT\"}").statusCode());
        MboSetRemote team = MXServerFixture.start().getMboSet("PERSONGROUPTEAM", MXServerFixture.admin());
        team.setWhere("persongroup = 'X66D2'");
        // 22:00 today lies inside the 22:00–23:00 period, so the member should be found available.
        day.set(Calendar.HOUR_OF_DAY, 22);
        // The last two arguments are passed as empty strings, and availability is found through
        // the primary calendar alone.
        assertTrue(((PersonGroupTeamRemote) team.getMbo(0)).isAvailableByCalendar(day.getTime(), "", ""));
    }

    /**
     * A labor's certificate history (LABORCERTHIST) takes a validation date of today or before;
     * a later day is refused (labor#YearInFuture).
     */
    @Test
    public void certificateIsValidatedNoLaterThanToday() throws Exception
    {
        MboSetRemote labor = MXServerFixture.start().getMboSet("LABOR", MXServerFixture.admin());
        labor.setWhere("laborcode = 'FITTER1'");
        // The history rows are reached through FITTER1's LABORCERTHIST relationship, so saving the
        // labor set saves them too.
        MboSetRemote history = labor.getMbo(0).getMboSet("LABORCERTHIST");
        MboRemote validation = history.add();
        // Today's date is accepted as the validation date.
        validation.setValue("validationdate", new Date());
        try
        {
            // 86400000 ms is one day, so this date is two days ahead and setValue must throw.
            validation.setValue("validationdate", new Date(System.currentTimeMillis() + 86400000L * 2));
            fail("a validation date ahead of today was taken");
        }
        catch (MXApplicationException e)
        {
            // The refusal comes at setValue with key YearInFuture; the record keeps today's date,
            // so the save below succeeds.
            assertEquals("YearInFuture", e.getErrorKey());
        }
        labor.save();
        // The saved history row takes its orgid, LBORG, from the labor.
        assertEquals("LBORG", DBManager.query("select orgid from laborcerthist where laborcode = 'FITTER1'").get(0)[0]);
    }
}
