package psdi.app.measurement;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * E2.5: the MPWOGEN01 instance of the measure point cron task, run by the cron manager, generates
 * the upper-limit PM's work order of a gauge point whose last measurement is past its upper action
 * limit, and links it to the point (POINTWO, the work order's pointnum).
 */
public class MeasurePointWoGenCronTaskTest
{
    private static MXServer mx;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('MSRORG', 'Measure organization')");
        s.execute("insert into site (siteid, orgid, description) values ('MSRSITE', 'MSRORG', 'Measure site')");
        String[][] vars = { { "AUTOMPWOGEN", "1" }, { "MPWOGENEMAIL", null }, { "MPWOGENUSECRITERIA", "1" } };
        for (String[] v : vars)
            s.execute("insert into maxvars (varname, varvalue, siteid, orgid, maxvarsid) values ('" + v[0] + "', "
                    + (v[1] == null ? "null" : "'" + v[1] + "'") + ", 'MSRSITE', 'MSRORG', maxvarsseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, description, assetid) values ('PUMP7', 'MSRSITE', 'MSRORG', 'Pump', assetseq.nextval)");
        s.execute("insert into meter (metername, description, metertype, meterid) values ('BEARTEMP', 'Bearing temperature', 'GAUGE', meterseq.nextval)");
        s.execute("insert into pm (pmnum, siteid, orgid, description, status, assetnum, frequency, frequnit, pmuid)"
                + " values ('PMHOT', 'MSRSITE', 'MSRORG', 'Cool the bearing', 'ACTIVE', 'PUMP7', 30, 'DAYS', pmseq.nextval)");
        s.execute("insert into measurepoint (pointnum, siteid, orgid, description, assetnum, metername, upperaction, ulpmnum, measurepointid)"
                + " values ('MP1', 'MSRSITE', 'MSRORG', 'Bearing', 'PUMP7', 'BEARTEMP', 80, 'PMHOT', measurepointseq.nextval)");
        s.execute("insert into measurement (pointnum, siteid, orgid, assetnum, metername, measurementvalue, measuredate, measurementid)"
                + " values ('MP1', 'MSRSITE', 'MSRORG', 'PUMP7', 'BEARTEMP', 95, current_timestamp(0), measurementseq.nextval)");
        s.execute("update crontaskparam set value = 'MSRSITE' where instancename = 'MPWOGEN01' and parameter = 'siteid'");
        c.commit();
        c.close();
    }

    @Test
    public void measurementPastLimitGeneratesWorkOrder() throws Exception
    {
        mx.getCronTaskManager().reload("MEASUREPOINTWOGEN", "MPWOGEN01");
        mx.getCronTaskManager().runNow("MEASUREPOINTWOGEN", "MPWOGEN01");

        List<Object[]> wos = DBManager.query("select wonum, pmnum, assetnum from workorder where pointnum = 'MP1'");
        assertEquals(1, wos.size());
        assertEquals("PMHOT", wos.get(0)[1]);
        assertEquals("PUMP7", wos.get(0)[2]);
        assertEquals(wos.get(0)[0], DBManager.query("select wonum from pointwo where pointnum = 'MP1'").get(0)[0]);
    }
}
