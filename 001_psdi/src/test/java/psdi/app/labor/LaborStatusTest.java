package psdi.app.labor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * E2.4: a labor record assigned to an open work order cannot be made inactive; once the work
 * order is complete it can, and the change is kept in its status history.
 */
public class LaborStatusTest
{
    private static MXServer mx;
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('LBORG', 'Labor organization')");
        s.execute("insert into site (siteid, orgid, description) values ('LBSITE', 'LBORG', 'Labor site')");
        s.execute("insert into labor (laborcode, orgid, status, laborid) values ('FITTER1', 'LBORG', 'ACTIVE', laborseq.nextval)");
        s.execute("insert into workorder (wonum, siteid, orgid, status, historyflag, workorderid)"
                + " values ('LB100', 'LBSITE', 'LBORG', 'APPR', 0, workorderseq.nextval)");
        s.execute("insert into assignment (wonum, siteid, orgid, laborcode, status, assignmentid)"
                + " values ('LB100', 'LBSITE', 'LBORG', 'FITTER1', 'ASSIGNED', assignmentseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void assignedLaborStaysActiveUntilItsWorkIsDone() throws Exception
    {
        MboSetRemote labor = mx.getMboSet("LABOR", ui);
        labor.setWhere("laborcode = 'FITTER1'");
        try
        {
            ((StatefulMboRemote) labor.getMbo(0)).changeStatus("INACTIVE", null, null);
            fail("assigned labor was made inactive");
        }
        catch (MXApplicationException e)
        {
            assertEquals("AssignedLaborStatus", e.getErrorKey());
        }

        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("update workorder set status = 'COMP' where wonum = 'LB100'");
        c.commit();
        c.close();
        labor = mx.getMboSet("LABOR", ui);
        labor.setWhere("laborcode = 'FITTER1'");
        ((StatefulMboRemote) labor.getMbo(0)).changeStatus("INACTIVE", null, null);
        labor.save();
        assertEquals("INACTIVE", DBManager.query("select status from labor where laborcode = 'FITTER1'").get(0)[0]);
        assertEquals(1, DBManager.query("select status from laborstatus where laborcode = 'FITTER1' and status = 'INACTIVE'").size());
    }
}
