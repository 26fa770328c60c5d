/*
 * Runs against a live server from MXServerFixture, with rows written straight into the database
 * over JDBC in setUp: asset PUMP9 with two active gauge meters, in-progress results on form F1, a
 * pending result and a completed result with no form, and an active form F2. The tests open
 * INSPECTIONRESULT and INSPFIELDRESULT sets as the admin user. They change status either through
 * the INSPECTION service looked up from MXServer or on the result itself. Saved outcomes are read
 * back with DBManager.query. The tests share these rows: R1 is completed in one test and gets
 * selection rows in another.
 */
package psdi.app.inspection;

import static org.junit.Assert.assertEquals;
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

/**
 * Completing an inspection result through the INSPECTION service posts its meter answers
 * as new readings of the asset's meter; a completed result does not go back to pending. A result
 * takes only a form that exists, and an active form's revision.
 */
public class InspectionResultTest
{
    /**
     * Admin user from the fixture, set once in setUp and passed to every MBO set these tests open.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The server is started first; the admin user and the JDBC connection below both come from
        // it.
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        // Fixture rows go in with plain SQL on a connection of their own and are committed before
        // any test opens an MBO set on them.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Meter ids come from a sequence, but the asset and asset meter ids are fixed numbers, so
        // each asset meter row here needs its own id (9301, 9302).
        s.execute("insert into meter (metername, description, metertype, meterid) values ('INSPTEMP', 'Temperature', 'GAUGE', meterseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('PUMP9', 'INSITE', 'INORG', 'Pump', 'OPERATING', 9301)");
        s.execute("insert into assetmeter (assetnum, siteid, orgid, metername, active, assetmeterid) values ('PUMP9', 'INSITE', 'INORG', 'INSPTEMP', 1, 9301)");
        // R1 is in progress on form F1 revision 1 for PUMP9; its single answer below carries the
        // reading that its completion posts.
        s.execute("insert into inspectionresult (resultnum, inspformnum, revision, status, asset, siteid, orgid, inspectionresultid)"
            + " values ('R1', 'F1', 1, 'INPROG', 'PUMP9', 'INSITE', 'INORG', inspectionresultseq.nextval)");
        // Answer T of R1 holds 71 for INSPTEMP, entered five minutes before now.
        // completedResultPostsMeterReading expects that meter's lastreading to start with 71 and
        // this answer's errorflag to be 2 once R1 is completed.
        s.execute("insert into inspfieldresult (resultnum, inspformnum, revision, inspfieldnum, numresponse, metername, entereddate, enteredby,"
            + " siteid, orgid, inspfieldresultid) values ('R1', 'F1', 1, 'T', 71, 'INSPTEMP', dateadd(minute, -5, current_timestamp), 'MAXADMIN',"
            + " 'INSITE', 'INORG', inspfieldresultseq.nextval)");
        // Second gauge on PUMP9. Only the dateless answer that answerWithoutDatePostsReading adds
        // to R3 gives it a reading.
        s.execute("insert into meter (metername, description, metertype, meterid) values ('INSPPRES', 'Pressure', 'GAUGE', meterseq.nextval)");
        s.execute("insert into assetmeter (assetnum, siteid, orgid, metername, active, assetmeterid) values ('PUMP9', 'INSITE', 'INORG', 'INSPPRES', 1, 9302)");
        // R3 starts with no answers at all.
        s.execute("insert into inspectionresult (resultnum, inspformnum, revision, status, asset, siteid, orgid, inspectionresultid)"
            + " values ('R3', 'F1', 1, 'INPROG', 'PUMP9', 'INSITE', 'INORG', inspectionresultseq.nextval)");
        // F2 is ACTIVE at revision 3, the revision a result given F2 is expected to take.
        s.execute("insert into inspectionform (inspformnum, name, status, revision, orgid, siteid, inspectionformid)"
            + " values ('F2', 'Pump round', 'ACTIVE', 3, 'INORG', 'INSITE', inspectionformseq.nextval)");
        // R2 and R4 have no form, revision or asset. R2 is pending and receives a form in
        // resultTakesOnlyAFormThatExists. R4 is already COMPLETED and is the result whose move
        // back to PENDING is refused.
        s.execute("insert into inspectionresult (resultnum, status, siteid, orgid, inspectionresultid)"
            + " values ('R2', 'PENDING', 'INSITE', 'INORG', inspectionresultseq.nextval)");
        s.execute("insert into inspectionresult (resultnum, status, siteid, orgid, inspectionresultid)"
            + " values ('R4', 'COMPLETED', 'INSITE', 'INORG', inspectionresultseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void resultTakesOnlyAFormThatExists() throws Exception
    {
        MboSetRemote results = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", ui);
        results.setWhere("resultnum = 'R2'");
        MboRemote result = results.getMbo(0);
        String refused = null;
        try
        {
            // NOFORM matches no inspectionform row, so setValue throws; the message is kept so it
            // can be compared whole below.
            result.setValue("inspformnum", "NOFORM");
        }
        catch (psdi.util.MXApplicationException e)
        {
            refused = e.getMessage();
        }
        // If setValue had not thrown, refused would still be null and this comparison would fail,
        // so no separate fail() call is needed.
        assertEquals("BMXAA0001E - INSPFORMNUM is not a valid value: NOFORM.", refused);
        // The same result still accepts a valid form after the refusal, and its revision is filled
        // from F2 (3) rather than left empty.
        result.setValue("inspformnum", "F2");
        assertEquals(3, result.getInt("revision"));
    }

    /** A new result is pending (the status its form's pending results and its changes start from). */
    @Test
    public void newResultIsPending() throws Exception
    {
        // Nothing is set on the new result before its status is read, so PENDING must come from
        // the add itself.
        MboRemote result = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", ui).add();
        assertEquals("PENDING", result.getString("status"));
    }

    @Test
    public void completedResultPostsMeterReading() throws Exception
    {
        // The service is found by its registered name; the cast gives access to
        // changeResultStatus.
        InspectionService service = (InspectionService) MXServer.getMXServer().lookup("INSPECTION");
        MboSetRemote results = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", ui);
        results.setWhere("resultnum = 'R1'");
        InspectionResultRemote result = (InspectionResultRemote) results.getMbo(0);
        // Status changes through the service and the set is then saved, so the queries below see
        // the committed rows.
        service.changeResultStatus(result, "COMPLETED");
        results.save();

        assertEquals("COMPLETED", DBManager.query("select status from inspectionresult where resultnum = 'R1'").get(0)[0]);
        // Only the start of lastreading is compared with 71, so any decimals or formatting after
        // it do not matter.
        assertTrue(((String) DBManager.query("select lastreading from assetmeter where assetnum = 'PUMP9'").get(0)[0]).startsWith("71"));
        assertEquals(2, ((Number) DBManager.query("select errorflag from inspfieldresult where resultnum = 'R1'").get(0)[0]).intValue());

        try
        {
            // The result is now COMPLETED in memory. Going back to PENDING must throw
            // CannotChangeStatus, and the assertTrue(false) line runs only if nothing was thrown.
            result.changeStatus("PENDING", null, null);
            assertTrue("a completed result went back to pending", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("CannotChangeStatus", e.getErrorKey());
        }
    }

    /** A status change the result refuses reaches the caller of the INSPECTION service with its error. */
    @Test
    public void refusedStatusChangeReachesTheCaller() throws Exception
    {
        MboSetRemote results = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", ui);
        results.setWhere("resultnum = 'R4'");
        try
        {
            ((InspectionService) MXServer.getMXServer().lookup("INSPECTION")).changeResultStatus((InspectionResultRemote) results.getMbo(0), "PENDING");
            assertTrue("a refused status change answered as done", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("CannotChangeStatus", e.getErrorKey());
        }
    }

    /** An answer entered without a date takes the time it is entered, and its reading is posted. */
    @Test
    public void answerWithoutDatePostsReading() throws Exception
    {
        MboSetRemote answers = MXServer.getMXServer().getMboSet("INSPFIELDRESULT", ui);
        MboRemote answer = answers.add();
        answer.setValue("resultnum", "R3");
        // siteid and orgid are set with NOVALIDATION_AND_NOACTION, so their validation and field
        // actions are skipped. entereddate is never set, which is the case under test.
        answer.setValue("siteid", "INSITE", psdi.mbo.MboConstants.NOVALIDATION_AND_NOACTION);
        answer.setValue("orgid", "INORG", psdi.mbo.MboConstants.NOVALIDATION_AND_NOACTION);
        answer.setValue("metername", "INSPPRES");
        // 6.5 is later looked for at the start of INSPPRES's lastreading.
        answer.setValue("numresponse", 6.5);
        answers.save();

        MboSetRemote results = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", ui);
        results.setWhere("resultnum = 'R3'");
        ((InspectionService) MXServer.getMXServer().lookup("INSPECTION")).changeResultStatus((InspectionResultRemote) results.getMbo(0), "COMPLETED");
        results.save();
        // INSPPRES appears only on R3's new answer, so its reading can only have come from
        // completing R3.
        assertTrue(((String) DBManager.query("select lastreading from assetmeter where metername = 'INSPPRES'").get(0)[0]).startsWith("6.5"));
    }

    /**
     * The answers selected for a field of a result (INSPFIELDRESULTSELECTION) are kept under the
     * field result, with its result, field and site.
     */
    @Test
    public void fieldResultKeepsItsSelectedAnswers() throws Exception
    {
        MboSetRemote fields = MXServer.getMXServer().getMboSet("INSPFIELDRESULT", ui);
        fields.setWhere("resultnum = 'R1' and inspfieldnum = 'T'");
        MboSetRemote selected = fields.getMbo(0).getMboSet("INSPFIELDRESULTSELECTION");
        // The first selection is checked to be an InspFieldResultSelection, which shows the
        // relationship builds that class of record.
        MboRemote answer = selected.add();
        assertTrue(answer instanceof InspFieldResultSelection);
        answer.setValue("txtresponse", "Leak");
        selected.add().setValue("txtresponse", "Noise");
        // Only the parent field set is saved, and the test expects both selections to be written
        // with it.
        fields.save();
        // Each row is joined as result, field, site and response and ordered by txtresponse, so
        // Leak comes before Noise. This expects no other selection rows in the table.
        assertEquals("R1 T INSITE Leak, R1 T INSITE Noise", String.join(", ", DBManager.query("select resultnum || ' ' || inspfieldnum"
            + " || ' ' || siteid || ' ' || txtresponse from inspfieldresultselection order by txtresponse").stream()
            .map(r -> (String) r[0]).toArray(String[]::new)));
    }

    /** A reading refused once keeps the result from completing only until its answer is corrected. */
    @Test
    public void correctedReadingLetsTheResultComplete() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into meter (metername, description, metertype, meterid) values ('INSPFLOW', 'Flow', 'GAUGE', meterseq.nextval)");
        s.execute("insert into assetmeter (assetnum, siteid, orgid, metername, active, assetmeterid) values ('PUMP9', 'INSITE', 'INORG', 'INSPFLOW', 1, 9303)");
        s.execute("insert into inspectionresult (resultnum, inspformnum, revision, status, asset, siteid, orgid, inspectionresultid)"
            + " values ('R5', 'F1', 1, 'INPROG', 'PUMP9', 'INSITE', 'INORG', inspectionresultseq.nextval)");
        // Answer Q of R5 gives the text 'high' for the gauge INSPFLOW instead of a number, which
        // is the reading the first completion refuses.
        s.execute("insert into inspfieldresult (resultnum, inspformnum, revision, inspfieldnum, txtresponse, metername, entereddate, enteredby,"
            + " siteid, orgid, inspfieldresultid) values ('R5', 'F1', 1, 'Q', 'high', 'INSPFLOW', dateadd(minute, -5, current_timestamp), 'MAXADMIN',"
            + " 'INSITE', 'INORG', inspfieldresultseq.nextval)");
        c.commit();
        c.close();

        InspectionService service = (InspectionService) MXServer.getMXServer().lookup("INSPECTION");
        MboSetRemote results = MXServer.getMXServer().getMboSet("INSPECTIONRESULT", ui);
        results.setWhere("resultnum = 'R5'");
        InspectionResultRemote result = (InspectionResultRemote) results.getMbo(0);
        service.changeResultStatus(result, "COMPLETED");
        // The refused completion does not throw: the status stays INPROG and the call returns.
        assertEquals("INPROG", result.getString("status"));
        // INSPFIELDRESULTMET holds R5's meter answers. Its first one (the only one in the fixture)
        // is corrected to '12'.
        result.getMboSet("INSPFIELDRESULTMET").getMbo(0).setValue("txtresponse", "12");
        service.changeResultStatus(result, "COMPLETED");
        // Only the in-memory status is checked; nothing is saved after either completion.
        assertEquals("COMPLETED", result.getString("status"));
    }
}
