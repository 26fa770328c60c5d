/*
 * Checks how a lease schedule line derives its line cost from a periodic payment, reaching
 * contract L100 through two views. Setup inserts L100 with a lease rate factor of 0.025 and 36
 * payments. The test adds one line under SCHLEASEVIEW and one under LEASEVIEW, then compares the
 * two costs.
 */
package psdi.app.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The periodic payment of a lease's schedule line gives its cost, over the lease rate factor
 * on the schedule alone, times the number of payments when the schedule is the lease's.
 */
public class LeaseScheduleTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        // 0.025 and 36 are the inputs the line costs below are computed from.
        c.createStatement().execute("insert into contract (contractnum, orgid, contracttype, leaseratefactor, numofpayments, contractid)"
            + " values ('L100', 'E1LORG', 'LEASE', 0.025, 36, contractseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void periodicPaymentGivesTheLineCost() throws Exception
    {
        // Reached through SCHLEASEVIEW alone, the cost is the payment divided by the rate factor:
        // 500 / 0.025 = 20000.
        MboSetRemote schedules = MXServer.getMXServer().getMboSet("SCHLEASEVIEW", ui);
        schedules.setWhere("contractnum = 'L100'");
        MboRemote line = schedules.getMbo(0).getMboSet("SCHEDULELINE").add();
        line.setValue("periodicpayment", 500.0);
        // The third argument is the tolerance for comparing doubles.
        assertEquals(20000.0, line.getDouble("linecost"), 0.001);

        // Reached through LEASEVIEW, the schedule belongs to the lease, and the cost is the
        // payment times the number of payments: 500 × 36 = 18000.
        MboSetRemote leases = MXServer.getMXServer().getMboSet("LEASEVIEW", ui);
        leases.setWhere("contractnum = 'L100'");
        line = leases.getMbo(0).getMboSet("SCHLEASEVIEW").getMbo(0).getMboSet("SCHEDULELINE").add();
        line.setValue("periodicpayment", 500.0);
        assertEquals(18000.0, line.getDouble("linecost"), 0.001);
    }
}
