/*
 * Runs the PM work order generation cron instance PMWOGEN01 through the cron task manager,
 * reloading it before each runNow. It checks the work orders generated, how far the PM moves on,
 * and the mail sent. It also covers the PM status dialog, PM parent filing and the asset
 * generation flag. setUp seeds PMORG, PMSITE, five MAXVARS rows for the site, and the instance's
 * siteid parameter. Helpers change one MAXVARS row, and the tests put it back in finally blocks.
 * The mail test starts a local GreenMail SMTP server and points the mail.smtp system properties at
 * it.
 */
package psdi.app.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The PMWOGENCRONTASK instance, run by the cron manager, generates the work order of the
 * active PM that is due within the site's lead time, moves the PM on by its frequency, and mails
 * what it did to the site's WOGENEMAIL.
 */
public class PMWoGenCronTaskTest
{
    /**
     * Server returned by the fixture, which supplies both the MboSets and the cron task manager.
     */
    private static MXServer mx;
    private static UserInfo ui;

    /**
     * Runs once, so every test shares the site and its MAXVARS rows.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, description) values ('PMORG', 'PM organization')");
        s.execute("insert into site (siteid, orgid, description) values ('PMSITE', 'PMORG', 'PM site')");
        // Five settings are seeded for the site: AUTOPMWOGEN 1, the WOGENEMAIL address,
        // WOGENERATIONDAYS 7, WOGENUSEFREQCRITRA 0, and WOGENWHERECLAUSE holding the text NULL.
        String[][] vars = { { "AUTOPMWOGEN", "1" }, { "WOGENEMAIL", "planner@example.com" }, { "WOGENERATIONDAYS", "7" },
                { "WOGENUSEFREQCRITRA", "0" }, { "WOGENWHERECLAUSE", "NULL" } };
        for (String[] v : vars)
            s.execute("insert into maxvars (varname, varvalue, siteid, orgid, maxvarsid) values ('" + v[0] + "', '" + v[1]
                    + "', 'PMSITE', 'PMORG', maxvarsseq.nextval)");
        // Points the instance's siteid parameter at PMSITE.
        s.execute("update crontaskparam set value = 'PMSITE' where instancename = 'PMWOGEN01' and parameter = 'siteid'");
        c.commit();
        c.close();
    }

    /**
     * Returns now plus the given number of days with milliseconds set to zero. For example,
     * inDays(2) is two days ahead. The test compares it to a stored targstartdate exactly by
     * getTime.
     */
    private static Date inDays(int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * A prepared statement is used so that a null address is bound as SQL NULL.
     */
    private static void setWoGenEmail(String address) throws Exception
    {
        Connection c = DBManager.server().newConnection();
        PreparedStatement ps = c.prepareStatement("update maxvars set varvalue = ? where varname = 'WOGENEMAIL' and siteid = 'PMSITE'");
        ps.setString(1, address);
        ps.executeUpdate();
        c.commit();
        c.close();
    }

    /**
     * Renaming takes a row out from under its expected name, and renaming it back restores it.
     */
    private static void renameVar(String from, String to) throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().executeUpdate("update maxvars set varname = '" + to + "' where varname = '" + from + "' and siteid = 'PMSITE'");
        c.commit();
        c.close();
    }

    /**
     * Adds an unsaved PM every 30 days with the given next date and makes it ACTIVE through
     * changeStatus. The caller saves the set.
     */
    private static void addPM(MboSetRemote pms, String pmnum, Date nextdate) throws Exception
    {
        MboRemote pm = pms.add();
        pm.setValue("pmnum", pmnum);
        pm.setValue("siteid", "PMSITE");
        pm.setValue("orgid", "PMORG");
        pm.setValue("description", "Inspect pump " + pmnum);
        pm.setValue("frequency", 30);
        pm.setValue("frequnit", "DAYS");
        pm.setValue("nextdate", nextdate);
        ((PMRemote) pm).changeStatus("ACTIVE", false);
    }

    @Test
    public void duePMGeneratesItsWorkOrderAndMails() throws Exception
    {
        // PM100 is due in 2 days, inside the 7-day setting. PM200 is due in 60 days, outside it.
        Date due = inDays(2);
        MboSetRemote pms = mx.getMboSet("PM", ui);
        addPM(pms, "PM100", due);
        addPM(pms, "PM200", inDays(60));
        pms.save();

        // The setup asks for port 0, and the port actually in use is read back from the started
        // server below.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try
        {
            // The mail properties are set before the reload and the run, so the mail the task
            // sends reaches the local server.
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            mx.getCronTaskManager().reload("PMWOGENCRONTASK", "PMWOGEN01");
            mx.getCronTaskManager().runNow("PMWOGENCRONTASK", "PMWOGEN01");

            List<Object[]> wos = DBManager.query("select wonum, targstartdate, status from workorder where pmnum = 'PM100'");
            assertEquals(1, wos.size());
            // The work order's target start equals the PM's next date to the millisecond.
            assertEquals(due.getTime(), ((Date) wos.get(0)[1]).getTime());
            assertTrue(DBManager.query("select wonum from workorder where pmnum = 'PM200'").isEmpty());
            List<Object[]> pm = DBManager.query("select pmcounter, nextdate, laststartdate from pm where pmnum = 'PM100'");
            // pmcounter is 1 after one generation, and the next date is 30 days after the old one,
            // matching the frequency.
            assertEquals(1, ((Number) pm.get(0)[0]).intValue());
            Calendar next = Calendar.getInstance();
            next.setTime(due);
            next.add(Calendar.DAY_OF_MONTH, 30);
            assertEquals(next.getTimeInMillis(), ((Date) pm.get(0)[1]).getTime());

            // The test waits up to 5000 ms for one message. That message must go to the WOGENEMAIL
            // address and name PM100 and its work order.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage m = smtp.getReceivedMessages()[0];
            assertEquals("planner@example.com", m.getAllRecipients()[0].toString());
            assertTrue(String.valueOf(m.getContent()).contains("PM PM100 generated work order " + wos.get(0)[0]));
        }
        finally
        {
            // Stopping the server and clearing the properties keeps this mail setup out of later
            // tests.
            smtp.stop();
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
        }
    }

    /**
     * With no WOGENEMAIL and no mxe.adminEmail the run still generates the work order and sends no
     * mail, without an error.
     */
    @Test
    public void noMailAddressSendsNoMailAndNoError() throws Exception
    {
        MboSetRemote pms = mx.getMboSet("PM", ui);
        addPM(pms, "PM300", inDays(2));
        pms.save();
        // The site's address is cleared after the PM is saved. Standard error is captured with
        // autoflush during the run.
        setWoGenEmail(null);
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(seen, true));
        try
        {
            mx.getCronTaskManager().reload("PMWOGENCRONTASK", "PMWOGEN01");
            mx.getCronTaskManager().runNow("PMWOGENCRONTASK", "PMWOGEN01");
        }
        finally
        {
            System.setErr(err);
            // The address is restored even when the run throws.
            setWoGenEmail("planner@example.com");
        }
        assertEquals(1, DBManager.query("select wonum from workorder where pmnum = 'PM300'").size());
        // The captured text is the failure message, so any exception printed during the run is
        // shown.
        assertFalse(seen.toString(), seen.toString().contains("Exception"));
    }

    /**
     * A site lacking one of the five MAXVARS rows generates nothing (BMXAA2017E).
     */
    @Test
    public void siteWithoutAllFiveSettingsGeneratesNothing() throws Exception
    {
        MboSetRemote pms = mx.getMboSet("PM", ui);
        addPM(pms, "PM400", inDays(2));
        pms.save();
        // With WOGENWHERECLAUSE renamed, the site has four of the five settings. The rename is
        // undone in finally.
        renameVar("WOGENWHERECLAUSE", "WOGENWHERECLAUSX");
        try
        {
            mx.getCronTaskManager().reload("PMWOGENCRONTASK", "PMWOGEN01");
            mx.getCronTaskManager().runNow("PMWOGENCRONTASK", "PMWOGEN01");
        }
        finally
        {
            renameVar("WOGENWHERECLAUSX", "WOGENWHERECLAUSE");
        }
        assertTrue(DBManager.query("select wonum from workorder where pmnum = 'PM400'").isEmpty());
    }

    /**
     * The change status dialog (PMCHANGESTATUS) of a PM changes its status and saves it.
     */
    @Test
    public void statusDialogActivatesPM() throws Exception
    {
        MboSetRemote pms = mx.getMboSet("PM", ui);
        MboRemote pm = pms.add();
        pm.setValue("pmnum", "PMDLG");
        pm.setValue("siteid", "PMSITE");
        pm.setValue("orgid", "PMORG");
        pm.setValue("frequency", 30);
        pm.setValue("frequnit", "DAYS");
        // Saved without a status change, the PM is stored as DRAFT.
        pms.save();
        assertEquals("DRAFT", DBManager.query("select status from pm where pmnum = 'PMDLG'").get(0)[0]);

        pms = mx.getMboSet("PM", ui);
        pms.setWhere("pmnum = 'PMDLG'");
        MboSetRemote dialog = pms.getMbo(0).getMboSet("PMCHANGESTATUS");
        // setup returns the dialog's parameter Mbo. Calling execute after setting status ACTIVE
        // stores the new status, as the query shows.
        MboRemote param = ((NonPersistentMboSetRemote) dialog).setup();
        param.setValue("status", "ACTIVE");
        ((NonPersistentMboSetRemote) dialog).execute();
        assertEquals("ACTIVE", DBManager.query("select status from pm where pmnum = 'PMDLG'").get(0)[0]);
    }

    /**
     * The PM service's listener files a PM added under a parent as the parent's descendant.
     */
    @Test
    public void childPMIsFiledUnderItsParent() throws Exception
    {
        MboSetRemote pms = mx.getMboSet("PM", ui);
        // Both PMs go in one set and one save, with PMSUB naming PMTOP as its parent.
        for (String pmnum : new String[] { "PMTOP", "PMSUB" })
        {
            MboRemote pm = pms.add();
            pm.setValue("pmnum", pmnum);
            pm.setValue("siteid", "PMSITE");
            pm.setValue("orgid", "PMORG");
            pm.setValue("frequency", 30);
            pm.setValue("frequnit", "DAYS");
            if (pmnum.equals("PMSUB"))
                pm.setValue("parent", "PMTOP");
        }
        pms.save();
        // pmancestor holds PMTOP as an ancestor of PMSUB, one hierarchy level up.
        assertEquals(1, ((Number) DBManager.query("select hierarchylevels from pmancestor where pmnum = 'PMSUB' and ancestor = 'PMTOP'").get(0)[0]).intValue());
    }

    /**
     * A PM of an asset at a location that generates work orders for its asset (FldPMAssetWogen)
     * marks that asset to have its work generated (AUTOWOGEN).
     */
    @Test
    public void pmGeneratingForItsAssetMarksTheAsset() throws Exception
    {
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into locations (location, siteid, orgid, locationsid) values ('PMBAY', 'PMSITE', 'PMORG', locationsseq.nextval)");
            s.execute("insert into asset (assetnum, siteid, orgid, location, assetid) values ('PMFAN', 'PMSITE', 'PMORG', 'PMBAY', assetseq.nextval)");
            // PMAW1 is on asset PMFAN at location PMBAY. PMAW2 has only the location.
            s.execute("insert into pm (pmnum, siteid, orgid, status, assetnum, location, pmactmeter, pmuid)"
                    + " values ('PMAW1', 'PMSITE', 'PMORG', 'ACTIVE', 'PMFAN', 'PMBAY', 1, pmseq.nextval)");
            s.execute("insert into pm (pmnum, siteid, orgid, status, location, pmactmeter, pmuid)"
                    + " values ('PMAW2', 'PMSITE', 'PMORG', 'ACTIVE', 'PMBAY', 1, pmseq.nextval)");
            c.commit();
        }
        MboSetRemote pms = mx.getMboSet("PM", ui);
        pms.setWhere("pmnum = 'PMAW1'");
        // Turning on pmassetwogen for PMAW1 sets the asset's autowogen to 1 and leaves the
        // location at 0.
        pms.getMbo(0).setValue("pmassetwogen", true);
        pms.save();
        assertEquals(1, ((Number) DBManager.query("select autowogen from asset where assetnum = 'PMFAN'").get(0)[0]).intValue());
        assertEquals(0, ((Number) DBManager.query("select autowogen from locations where location = 'PMBAY'").get(0)[0]).intValue());
        pms.setWhere("pmnum = 'PMAW2'");
        // reset after setWhere makes the set read PMAW2.
        pms.reset();
        pms.getMbo(0).setValue("pmassetwogen", true);
        pms.save();
        // For the PM that has only a location, the flag sets the location's autowogen to 1.
        assertEquals(1, ((Number) DBManager.query("select autowogen from locations where location = 'PMBAY'").get(0)[0]).intValue());
    }
}
