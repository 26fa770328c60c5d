package psdi.app.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * E1.5: the "MR" service tells a valid (approved) material request from others and approves one;
 * an approved request takes no more lines.
 */
public class MRServiceTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into mr (mrnum, siteid, orgid, status, mrid) values ('E1MR1', 'E1MSITE', 'E1MORG', 'WAPPR', mrseq.nextval)");
        c.commit();
        c.close();
    }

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

    @Test
    public void approvedRequestIsValidAndClosedToNewLines() throws Exception
    {
        MRServiceRemote service = (MRServiceRemote) MXServer.getMXServer().lookup("MR");
        assertEquals("notValidApprovedMR", errorOf(service));

        MboSetRemote mrs = ((MRService) service).getNewMRMboSet("E1MR1", ui);
        MRRemote mr = (MRRemote) mrs.getMbo(0);
        MboSetRemote lines = mr.getMboSet("MRLINE");
        lines.add().setValue("mrlinenum", 1);
        ((MRService) service).changeStatus(mr, "APPR", new Date(), "approved");
        mrs.save();
        assertEquals(null, errorOf(service));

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
    }
}
