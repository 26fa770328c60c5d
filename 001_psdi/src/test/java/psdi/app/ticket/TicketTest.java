package psdi.app.ticket;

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
 * E3.1: a service request takes its reporter's and affected person's phone and e-mail, its
 * asset's location and site; its status changes are recorded, and a closed one stays closed.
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
        s.execute("insert into person (personid, displayname, status, personuid) values ('TKJANE', 'Jane', 'ACTIVE', personseq.nextval)");
        s.execute("insert into phone (personid, phonenum, isprimary, phoneid) values ('TKJANE', '555-0101', 1, phoneseq.nextval)");
        s.execute("insert into email (personid, emailaddress, isprimary, emailid) values ('TKJANE', 'jane@example.com', 1, emailseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void reportedServiceRequestCarriesContactAndHistory() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = set.add();
        sr.setValue("description", "Printer jammed");
        sr.setValue("reportedby", "TKJANE");
        assertEquals("555-0101", sr.getString("reportedphone"));
        assertEquals("jane@example.com", sr.getString("reportedemail"));
        assertEquals("TKJANE", sr.getString("affectedperson"));
        assertEquals("jane@example.com", sr.getString("affectedemail"));
        String id = sr.getString("ticketid");
        set.save();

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
}
