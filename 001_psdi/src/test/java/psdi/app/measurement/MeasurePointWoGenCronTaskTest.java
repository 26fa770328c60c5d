/*
 * Tests measurement points and the work they generate against a started server, posting form data
 * to the /maxrest MBO API and using MBO sets directly. Setup seeds organization MSRORG, site
 * MSRSITE with its maxvars, asset PUMP7, gauge meter BEARTEMP and PM PMHOT, and points the siteid
 * parameter of cron task MPWOGEN01 at MSRSITE. A second site, MSRSITE9, holds point MP9 on PUMP9
 * for the measurement delete test. The static server reference is shared so tests can reach the
 * cron task manager and MBO sets.
 */
package psdi.app.measurement;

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
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;
import psdi.webclient.UIClient;

/**
 * The MPWOGEN01 instance of the measure point cron task, run by the cron manager, generates
 * the upper-limit PM's work order of a gauge point whose last measurement is past its upper action
 * limit, and links it to the point (POINTWO, the work order's pointnum).
 */
public class MeasurePointWoGenCronTaskTest
{
    /**
     * Set once in setUp and used by the tests for the cron task manager and MBO sets.
     */
    private static MXServer mx;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('MSRORG', 'Measure organization')");
        s.execute("insert into site (siteid, orgid, description) values ('MSRSITE', 'MSRORG', 'Measure site')");
        // Site-level maxvars for MSRSITE; a null value is written as SQL null, and any other value
        // as a quoted literal.
        String[][] vars = { { "AUTOMPWOGEN", "1" }, { "MPWOGENEMAIL", null }, { "MPWOGENUSECRITERIA", "1" } };
        for (String[] v : vars)
            s.execute("insert into maxvars (varname, varvalue, siteid, orgid, maxvarsid) values ('" + v[0] + "', "
                    + (v[1] == null ? "null" : "'" + v[1] + "'") + ", 'MSRSITE', 'MSRORG', maxvarsseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, description, assetid) values ('PUMP7', 'MSRSITE', 'MSRORG', 'Pump', assetseq.nextval)");
        s.execute("insert into meter (metername, description, metertype, meterid) values ('BEARTEMP', 'Bearing temperature', 'GAUGE', meterseq.nextval)");
        s.execute("insert into pm (pmnum, siteid, orgid, description, status, assetnum, frequency, frequnit, pmuid)"
                + " values ('PMHOT', 'MSRSITE', 'MSRORG', 'Cool the bearing', 'ACTIVE', 'PUMP7', 30, 'DAYS', pmseq.nextval)");
        // Points MPWOGEN01 at MSRSITE by updating its existing siteid parameter row; if that row
        // is missing, the update changes nothing.
        s.execute("update crontaskparam set value = 'MSRSITE' where instancename = 'MPWOGEN01' and parameter = 'siteid'");
        // A second site keeps MP9 and its measurements out of the site the cron task runs on.
        s.execute("insert into site (siteid, orgid, description) values ('MSRSITE9', 'MSRORG', 'Second measure site')");
        s.execute("insert into asset (assetnum, siteid, orgid, description, assetid) values ('PUMP9', 'MSRSITE9', 'MSRORG', 'Pump', assetseq.nextval)");
        s.execute("insert into measurepoint (pointnum, siteid, orgid, assetnum, metername, measurepointid)"
                + " values ('MP9', 'MSRSITE9', 'MSRORG', 'PUMP9', 'BEARTEMP', measurepointseq.nextval)");
        // The meter starts with a last reading of 99, which the delete test expects to see
        // replaced and finally cleared.
        s.execute("insert into assetmeter (assetnum, siteid, orgid, metername, lastreading, assetmeterid)"
                + " values ('PUMP9', 'MSRSITE9', 'MSRORG', 'BEARTEMP', '99', assetmeterseq.nextval)");
        c.commit();
        c.close();
    }

    private static HttpResponse<String> post(String path, String form) throws Exception
    {
        return send(path, "POST", form);
    }

    /**
     * Each call uses a new client; paths are relative to /maxrest/rest/mbo/, and the body is
     * form-encoded even for DELETE, where it is empty.
     */
    private static HttpResponse<String> send(String path, String method, String form) throws Exception
    {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/" + path))
            .header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A measurement deleted over /maxrest leaves its point's meter the last reading of the
     * measurements left; the last one deleted clears it.
     */
    @Test
    public void deletedMeasurementLeavesTheMeterTheReadingBefore() throws Exception
    {
        // Common fields of MP9's readings; each call adds the value and the measure date.
        String reading = "pointnum=MP9&siteid=MSRSITE9&assetnum=PUMP9&metername=BEARTEMP&inspector=MAXADMIN&measurementvalue=";
        // Two readings a day apart, 61 and then 64, so 64 is the meter's last reading.
        assertEquals(200, post("measurement", reading + "61&measuredate=2021-03-01T08:00:00").statusCode());
        assertEquals(200, post("measurement", reading + "64&measuredate=2021-03-02T08:00:00").statusCode());
        // Ordered by measuredate, so index 1 is the later reading, 64, and index 0 is 61.
        List<Object[]> ids = DBManager.query("select measurementid from measurement where pointnum = 'MP9' order by measuredate");
        // Deleting the later measurement should put the meter back to the earlier one's value,
        // date and inspector.
        assertEquals(200, send("measurement/" + ids.get(1)[0], "DELETE", "").statusCode());
        Object[] meter = DBManager.query("select lastreading, lastreadingdate, lastreadinginspctr from assetmeter where assetnum = 'PUMP9'").get(0);
        // The reading comes back as text with two decimals.
        assertEquals("61.00", meter[0]);
        assertEquals("2021-03-01 08:00:00.0", String.valueOf(meter[1]));
        assertEquals("MAXADMIN", meter[2]);
        assertEquals(200, send("measurement/" + ids.get(0)[0], "DELETE", "").statusCode());
        // With no measurement left the last reading is null, not the seeded 99.
        assertEquals(null, DBManager.query("select lastreading from assetmeter where assetnum = 'PUMP9'").get(0)[0]);
    }

    /**
     * The point and its measurement are posted over /maxrest, the values set in the order given
     * (the PM after the asset it is checked against); the point is written on the asset's meter.
     */
    @Test
    public void measurementPastLimitGeneratesWorkOrder() throws Exception
    {
        // Upper action limit 80 with no upper-limit PM; this form alone is refused.
        String point = "pointnum=MP1&siteid=MSRSITE&description=Bearing&assetnum=PUMP7&metername=BEARTEMP&upperwarning=70&upperaction=80";
        HttpResponse<String> resp = post("measurepoint", point);
        // The point without ulpmnum must fail with 400 and BMXAA9104E.
        assertTrue(resp.body(), resp.statusCode() == 400 && resp.body().contains("BMXAA9104E"));
        // The PM is added last, after assetnum, and the point is then accepted.
        resp = post("measurepoint", point + "&ulpmnum=PMHOT");
        assertEquals(resp.body(), 200, resp.statusCode());
        // Saving the point writes its pointnum on PUMP7's BEARTEMP asset meter row.
        assertEquals("MP1", DBManager.query("select pointnum from assetmeter where assetnum = 'PUMP7' and metername = 'BEARTEMP'").get(0)[0]);
        // 95 is above the upper action limit of 80, so the point is past its limit.
        resp = post("measurement", "pointnum=MP1&siteid=MSRSITE&assetnum=PUMP7&metername=BEARTEMP&measurementvalue=95&measuredate=2020-01-01T08:00:00");
        assertEquals(resp.body(), 200, resp.statusCode());

        // Reload makes the task pick up the siteid parameter changed in SQL, and runNow runs it at
        // once instead of waiting for its schedule.
        mx.getCronTaskManager().reload("MEASUREPOINTWOGEN", "MPWOGEN01");
        mx.getCronTaskManager().runNow("MEASUREPOINTWOGEN", "MPWOGEN01");

        // Exactly one work order must carry MP1: made from PMHOT, on PUMP7, and linked in POINTWO
        // by the same wonum.
        List<Object[]> wos = DBManager.query("select wonum, pmnum, assetnum from workorder where pointnum = 'MP1'");
        assertEquals(1, wos.size());
        assertEquals("PMHOT", wos.get(0)[1]);
        assertEquals("PUMP7", wos.get(0)[2]);
        assertEquals(wos.get(0)[0], DBManager.query("select wonum from pointwo where pointnum = 'MP1'").get(0)[0]);
    }

    /**
     * An action of a characteristic point (CHARPOINTACTION, made under the point, whose asset it
     * takes) names an active PM of that asset or a job plan, and takes its priority; choosing one
     * clears the other. A PM that is none is refused (BMXAA9141E). The action whose VALUE is the
     * observation of the point's last measurement gives the work to generate (at another site than
     * the cron task's).
     */
    @Test
    public void characteristicPointActionTakesPlanOrPM() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // MSRSITE2 is not the cron task's site, so this point's action is read here through the
        // MBO and not by a cron run.
        s.execute("insert into site (siteid, orgid) values ('MSRSITE2', 'MSRORG')");
        s.execute("insert into asset (assetnum, siteid, orgid, assetid) values ('FAN2', 'MSRSITE2', 'MSRORG', assetseq.nextval)");
        s.execute("insert into meter (metername, metertype, meterid) values ('NOISE', 'CHARACTERISTIC', meterseq.nextval)");
        s.execute("insert into measurepoint (pointnum, siteid, orgid, assetnum, metername, measurepointid)"
                + " values ('MP2', 'MSRSITE2', 'MSRORG', 'FAN2', 'NOISE', measurepointseq.nextval)");
        // The last, and only, measurement of MP2 has the observation LOUD.
        s.execute("insert into measurement (pointnum, siteid, orgid, assetnum, metername, observation, measuredate, measurementid)"
                + " values ('MP2', 'MSRSITE2', 'MSRORG', 'FAN2', 'NOISE', 'LOUD', timestamp '2026-01-05 08:00:00', measurementseq.nextval)");
        // PMNOISE is an active PM on FAN2 with priority 3, and JPNOISE is a job plan with priority
        // 1, so the priority shows which one the action took.
        s.execute("insert into pm (pmnum, siteid, orgid, status, assetnum, priority, pmuid) values ('PMNOISE', 'MSRSITE2', 'MSRORG', 'ACTIVE', 'FAN2', 3, pmseq.nextval)");
        s.execute("insert into jobplan (jpnum, orgid, status, priority, jobplanid) values ('JPNOISE', 'MSRORG', 'ACTIVE', 1, jobplanseq.nextval)");
        c.commit();
        c.close();
        MboSetRemote points = mx.getMboSet("MEASUREPOINT", MXServerFixture.admin());
        points.setWhere("pointnum = 'MP2'");
        // An action added under the point takes the point's asset FAN2 without being told.
        MboRemote action = points.getMbo(0).getMboSet("CHARPOINTACTION").add();
        assertEquals("FAN2", action.getString("assetnum"));
        // VALUE LOUD matches the last measurement's observation, so this action is the one that
        // gives the work.
        action.setValue("value", "LOUD");
        try
        {
            // PMNOSE is no PM and is refused at setValue with BadPMforMeasurePoint.
            action.setValue("pmnum", "PMNOSE");
            fail("a PM that is none was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("BadPMforMeasurePoint", e.getErrorKey());
        }
        // Choosing the PM copies its priority of 3.
        action.setValue("pmnum", "PMNOISE");
        assertEquals(3, action.getInt("priority"));
        // Choosing the job plan after the PM clears pmnum and takes priority 1.
        action.setValue("jpnum", "JPNOISE");
        points.save();
        // coalesce shows a null pmnum as the text null, so one string checks job plan, priority
        // and cleared PM together.
        assertEquals("JPNOISE 1 null", DBManager.query("select jpnum || ' ' || priority || ' ' || coalesce(pmnum, 'null')"
                + " from charpointaction where pointnum = 'MP2'").get(0)[0]);
        // Reset so the point is read again from the database with the saved action.
        points.reset();
        // The array comes back as a field name, the job plan, and its priority, here JPNUM,
        // JPNOISE and 1.
        Object[] work = (Object[]) ((MeasurePoint) points.getMbo(0)).getJobPlanOrPMToGenWOForCharacteristicMeter();
        assertEquals("JPNUM JPNOISE 1", work[0] + " " + work[1] + " " + work[2]);
    }
}
