/*
 * Tests the TICKET service and ticket rules on a started server. setUp inserts an active
 * organization TKORG, site TKSITE and two C1 templates, PRINT with sort order 5 and an owner and
 * MAIL with order 9; later tests reuse these rows and add their own users, assets and templates
 * over JDBC. The tests call createTicket, createNewWorkorder and reprocessTkTemplateSortOrder on
 * the service looked up by name, or save records through business object sets, and then check the
 * work orders, statuses, links and sort orders with SQL.
 */
package psdi.app.ticket;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The TICKET service makes a service request from a template, numbers the templates of a
 * classification again, and turns a request into a corrective work order it originates, the
 * request then in progress; the work view lists the request after each commit.
 */
public class TicketServiceTest
{
    /**
     * Admin user info set once in setUp and shared by the tests that open sets as admin.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description, active, organizationid) values ('TKORG', 'Tickets', 1, organizationseq.nextval)");
        s.execute("insert into site (siteid, orgid, description, active, siteuid) values ('TKSITE', 'TKORG', 'Tickets', 1, 9201)");
        // Sort orders 5 and 9 leave gaps to be closed by renumbering; only PRINT carries an owner.
        s.execute("insert into tktemplate (templateid, description, class, status, classstructureid, sortorder, owner, tktemplateid)"
            + " values ('PRINT', 'Printer problem', 'SR', 'ACTIVE', 'C1', 5, 'MAXADMIN', tktemplateseq.nextval)");
        s.execute("insert into tktemplate (templateid, description, class, status, classstructureid, sortorder, tktemplateid)"
            + " values ('MAIL', 'Mail problem', 'SR', 'ACTIVE', 'C1', 9, tktemplateseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void requestFromTemplateBecomesWorkOrder() throws Exception
    {
        TicketService service = (TicketService) MXServer.getMXServer().lookup("TICKET");
        // Renumbering C1 from 1 puts PRINT first and MAIL, once 9, second, so MAIL reads 2.
        service.reprocessTkTemplateSortOrder();
        assertEquals(2, ((Number) DBManager.query("select sortorder from tktemplate where templateid = 'MAIL'").get(0)[0]).intValue());

        // The new request takes description and owner from the template.
        MboRemote sr = service.createTicket("SR", "PRINT", ui);
        assertEquals("Printer problem", sr.getString("description"));
        assertEquals("MAXADMIN", sr.getString("owner"));
        // The template holds no site, so site and organization are set before the first save.
        sr.setValue("siteid", "TKSITE");
        sr.setValue("orgid", "TKORG");
        sr.getThisMboSet().save();
        String id = sr.getString("ticketid");

        // The work order and the request's new status are both stored by the save that follows.
        service.createNewWorkorder((TicketRemote) sr);
        sr.getThisMboSet().save();
        // The work order is found by origin id and class SR; it is corrective (CM) and placed at
        // the request's site.
        List<Object[]> wo = DBManager.query("select worktype, siteid from workorder where origrecordid = ? and origrecordclass = 'SR'", id);
        assertEquals(1, wo.size());
        assertEquals("CM", wo.get(0)[0]);
        assertEquals("TKSITE", wo.get(0)[1]);
        assertEquals("INPROG", DBManager.query("select status from ticket where ticketid = ?", id).get(0)[0]);
        // The relatedrecord link and the work view row both exist after the commit, the view
        // already showing INPROG.
        assertEquals(1, DBManager.query("select 1 from relatedrecord where recordkey = ? and class = 'SR'", id).size());
        assertEquals("INPROG", DBManager.query("select status from workview where recordkey = ? and class = 'SR'", id).get(0)[0]);
    }

    /**
     * A template applied to a new request makes a work order of each of its activities, which
     * originates from the request and is saved with it.
     */
    @Test
    public void templateActivitiesBecomeWorkOrders() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into tktemplate (templateid, description, class, status, tktemplateid) values ('JAM', 'Paper jam', 'SR', 'ACTIVE', tktemplateseq.nextval)");
        // One activity at sequence 10 on a template with no classification.
        s.execute("insert into tktempltactivity (templateid, jpsequence, description, tktempltactivityid) values ('JAM', 10, 'Open the tray', tktempltactivityseq.nextval)");
        // the work orders are made at the site of the user's default site while the request has none
        s.execute("insert into maxuser (userid, loginid, personid, status, defsite, type, maxuserid)"
            + " values ('TKDESK', 'tkdesk', 'TKDESK', 'ACTIVE', 'TKSITE', 'TYPE 1', maxuserseq.nextval)");
        // Putting TKDESK in the MAXADMIN group gives the new user that group's rights.
        s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'TKDESK')");
        c.commit();
        c.close();
        // The request is made as TKDESK and saved alone; the activity's work order is stored with
        // it.
        MboRemote sr = ((TicketService) MXServer.getMXServer().lookup("TICKET")).createTicket("SR", "JAM", MXServer.getMXServer().getUserInfo("TKDESK"));
        sr.getThisMboSet().save();
        List<Object[]> wo = DBManager.query("select description, siteid, wosequence from workorder where origrecordid = ? and origrecordclass = 'SR'", sr.getString("ticketid"));
        assertEquals(1, wo.size());
        assertEquals("Open the tray", wo.get(0)[0]);
        assertEquals("TKSITE", wo.get(0)[1]);
        // The work order sequence comes from the activity's jpsequence of 10.
        assertEquals(10, ((Number) wo.get(0)[2]).intValue());
    }

    /** A priority 1 request on an asset with a custodian (after its user) gives an approved work order that he owns. */
    @Test
    public void requestOnCustodiansAssetIsApprovedForHim() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into person (personid, displayname, personuid) values ('TKCUST', 'Custodian', personseq.nextval)");
        s.execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('TKPUMP', 'TKSITE', 'TKORG', 'Pump', 'OPERATING', assetseq.nextval)");
        // TKUSER is only the asset's user and TKCUST only its custodian, so the owner shows which
        // one is chosen.
        s.execute("insert into assetusercust (assetnum, siteid, personid, isuser, iscustodian, assetusercustid) values"
            + " ('TKPUMP', 'TKSITE', 'TKUSER', 1, 0, assetusercustseq.nextval), ('TKPUMP', 'TKSITE', 'TKCUST', 0, 1, assetusercustseq.nextval)");
        c.commit();
        c.close();
        psdi.mbo.MboSetRemote set = MXServer.getMXServer().getMboSet("SR", ui);
        MboRemote sr = set.add();
        sr.setValue("siteid", "TKSITE");
        sr.setValue("orgid", "TKORG");
        sr.setValue("assetnum", "TKPUMP");
        sr.setValue("reportedpriority", 1);
        set.save();

        ((TicketService) MXServer.getMXServer().lookup("TICKET")).createNewWorkorder((TicketRemote) sr);
        set.save();
        List<Object[]> wo = DBManager.query("select owner, status, wopriority from workorder where origrecordid = ?", sr.getString("ticketid"));
        // The custodian owns the work order, which is approved and keeps the reported priority 1.
        assertEquals("TKCUST", wo.get(0)[0]);
        assertEquals("APPR", wo.get(0)[1]);
        assertEquals(1, ((Number) wo.get(0)[2]).intValue());
    }

    /**
     * A template moved to a sort order that another holds pushes the templates from there on
     * down by one, up to the first gap.
     */
    @Test
    public void templateSortOrderShiftsOthers() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // SO1, SO2 and SO3 hold orders 1, 2 and 3 in C9, with no gap.
        for (int i = 1; i <= 3; i++)
            s.execute("insert into tktemplate (templateid, description, class, status, classstructureid, sortorder, tktemplateid)"
                + " values ('SO" + i + "', 'Order " + i + "', 'SR', 'ACTIVE', 'C9', " + i + ", tktemplateseq.nextval)");
        c.commit();
        c.close();
        psdi.mbo.MboSetRemote set = MXServer.getMXServer().getMboSet("TKTEMPLATE", ui);
        set.setWhere("templateid = 'SO3'");
        // SO3 takes order 1: SO1 moves from 1 to 2 and SO2 from 2 to 3, where SO3's freed slot
        // ends the shift.
        set.getMbo(0).setValue("sortorder", 1);
        set.save();
        List<Object[]> order = DBManager.query("select templateid, sortorder from tktemplate where classstructureid = 'C9' order by sortorder");
        assertEquals("SO3", order.get(0)[0]);
        assertEquals("SO1", order.get(1)[0]);
        assertEquals("SO2", order.get(2)[0]);
        assertEquals(3, ((Number) order.get(2)[1]).intValue());
    }
}
