/*
 * Sets up a table AJTEST with three rows, registers it as an object, and defines a SETVALUE action
 * AJPRI3 that puts 3 in its priority column. submit then saves a MAXASYNCJOB row naming a handler
 * class, the where clause code like 'A%' and the action as an ACTION parameter. The test runs the
 * cron task instance at once and reads the job status, the rows and the job messages back through
 * plain SQL. setUp must run before submit, because the job names both the AJTEST object and the
 * AJPRI3 action.
 */
package psdi.common.asyncjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A job submitted to MAXASYNCJOB is claimed by the ASYNCIMMEDIATEJOB cron task, its handler
 * runs on the records its where clause selects, and the job ends COMPLETE with its messages.
 */
public class AsyncJobCronTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        // The server fixture must be up before DBManager.server() can hand out a connection.
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("create table ajtest (code varchar2(10), priority integer, ajtestid bigint)");
        s.execute("create sequence ajtestseq");
        // The job's objectname is AJTEST, so the table is registered as an object of that name
        // here.
        s.execute("insert into maxobject (objectname, entityname) values ('AJTEST', 'AJTEST')");
        // The value '3' and the parameter 'priority' are what the test later expects to find in
        // A2's priority column.
        s.execute("insert into action (action, type, objectname, value, parameter, actionid) values ('AJPRI3', 'SETVALUE', 'AJTEST', '3', 'priority', actionseq.nextval)");
        // A1 and A2 match the job's where clause code like 'A%' and B1 does not, so B1's priority
        // must stay null after the run.
        s.execute("insert into ajtest values ('A1', null, ajtestseq.nextval)");
        s.execute("insert into ajtest values ('A2', null, ajtestseq.nextval)");
        s.execute("insert into ajtest values ('B1', null, ajtestseq.nextval)");
        // Commits so the rows and metadata are visible outside this connection before the server
        // works on them.
        c.commit();
        c.close();
    }

    private static String submit(String handler) throws Exception
    {
        MboSetRemote jobs = MXServer.getMXServer().getMboSet("MAXASYNCJOB", MXServerFixture.admin());
        MboRemote job = jobs.add();
        job.setValue("jobname", "SETPRIORITY");
        job.setValue("classname", handler);
        job.setValue("objectname", "AJTEST");
        job.setValue("whereclause", "code like 'A%'");
        job.setValue("runimmediately", true);
        // The parameter row is added through the job's MAXASYNCJOBPARAM set before jobs.save(),
        // and names AJPRI3 as the job's ACTION.
        MboRemote param = job.getMboSet("MAXASYNCJOBPARAM").add();
        param.setValue("name", "ACTION");
        param.setValue("maxtype", "ALN");
        param.setValue("value", "AJPRI3");
        // The job number is read before save and returned, so status() can find the row
        // afterwards.
        String jobNum = job.getString("jobnum");
        jobs.save();
        return jobNum;
    }

    private static String status(String jobNum) throws Exception
    {
        // Takes the first column of the first row, so it fails if no job has that number.
        return (String) DBManager.query("select status from maxasyncjob where jobnum = ?", jobNum).get(0)[0];
    }

    @Test
    public void submittedJobIsClaimedAndRun() throws Exception
    {
        String jobNum = submit("psdi.common.asyncjob.ActionAsyncJobHandler");
        // Runs the ASYNCIMMEDIATEJOB01 instance now instead of on its schedule; the checks after
        // it assume the run has finished when this call returns.
        MXServer.getMXServer().getCronTaskManager().runNow("ASYNCIMMEDIATEJOB", "ASYNCIMMEDIATEJOB01");
        assertEquals("COMPLETE", status(jobNum));
        // The value is read as a Number because the column's Java type is not fixed here;
        // intValue() is compared with the action's 3.
        assertEquals(3, ((Number) DBManager.query("select priority from ajtest where code = 'A2'").get(0)[0]).intValue());
        assertNull(DBManager.query("select priority from ajtest where code = 'B1'").get(0)[0]);
        // Exactly one AsyncJobComplete message must exist for this job.
        assertTrue(DBManager.query("select 1 from maxasyncjobmsg where jobnum = ? and msgkey = 'AsyncJobComplete'", jobNum).size() == 1);
    }
}
