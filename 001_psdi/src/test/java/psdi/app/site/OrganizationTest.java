package psdi.app.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;

/**
 * A new organization is saved inactive, with its sites, and with its own settings, autokeys,
 * work package edit settings, tax order, account defaults and work types.
 */
public class OrganizationTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
    }

    private static int count(String table) throws Exception
    {
        return ((Number) DBManager.query("select count(*) from " + table + " where orgid = 'EAGLE'").get(0)[0]).intValue();
    }

    @Test
    public void newOrganizationIsSeeded() throws Exception
    {
        // a site made before its organization is made inactive with it
        MboSetRemote sites = MXServer.getMXServer().getMboSet("SITE", ui);
        MboRemote site = sites.add();
        site.setValue("siteid", "EAGLE1", 11L);
        site.setValue("orgid", "EAGLE", 11L);
        site.setValue("active", true, 11L);
        sites.save();
        MboSetRemote set = MXServer.getMXServer().getMboSet("ORGANIZATION", ui);
        MboRemote org = set.add();
        org.setValue("orgid", "EAGLE");
        org.setValue("description", "Eagle");
        org.setValue("itemsetid", "SET1");
        org.setValue("companysetid", "COMPSET1");
        org.setValue("basecurrency1", "USD");
        set.save();

        assertEquals(0, ((Number) DBManager.query("select active from organization where orgid = 'EAGLE'").get(0)[0]).intValue());
        assertEquals(0, ((Number) DBManager.query("select active from site where siteid = 'EAGLE1'").get(0)[0]).intValue());
        assertEquals("EN", DBManager.query("select varvalue from maxvars where orgid = 'EAGLE' and varname = 'DEFLANGUAGE'").get(0)[0]);
        assertEquals(6, count("wpeditsetting"));
        assertEquals(4, count("taxorder"));
        assertEquals(2, count("worktype"));
        // its own counter of the autokeys of organization and site objects (work orders, locations)
        assertEquals(2, DBManager.query("select seed from autokey where orgid = 'EAGLE' and autokeyname in ('WORKORDERNUM', 'LOCATION')").size());
    }

    /**
     * An organization id with a quote, or two equal base currencies, is refused on save; a site
     * names an organization that exists, a user's default site a site.
     */
    @Test
    public void invalidOrganizationIsRefused() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("ORGANIZATION", ui);
        MboRemote org = set.add();
        org.setValue("orgid", "O'HARE");
        org.setValue("description", "Quoted");
        assertRefused(set, "InvalidChar");
        org.setValue("orgid", "HARE");
        org.setValue("basecurrency1", "EUR");
        org.setValue("basecurrency2", "EUR");
        assertRefused(set, "baseCurrenciesEqual");
        assertEquals(0, DBManager.query("select 1 from organization where orgid in ('HARE', 'O''HARE')").size());
        MboRemote site = MXServer.getMXServer().getMboSet("SITE", ui).add();
        try
        {
            site.setValue("orgid", "HARE");
            fail("a site of no organization");
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("notvalid", e.getErrorKey());
        }
        // an organization is known by its id, its key: a second one of the id is refused as such
        for (int i = 0; i < 2; i++)
        {
            MboSetRemote orgs = MXServer.getMXServer().getMboSet("ORGANIZATION", ui);
            orgs.add().setValue("orgid", "TWICE");
            if (i == 0)
                orgs.save();
            else
                assertRefused(orgs, "duplicatekey");
        }
        // a user's default site is a site
        MboRemote user = MXServer.getMXServer().getMboSet("MAXUSER", ui).getMbo(0);
        try
        {
            user.setValue("defsite", "HARE1");
            fail("a default site that is no site");
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("BMXAA0001E - DEFSITE is not a valid value: HARE1.", e.getMessage());
        }
    }

    /** Ids typed in lower case are kept upper case, so the site names its organization and is a default site. */
    @Test
    public void lowerCaseIdsAreUpperCase() throws Exception
    {
        MboSetRemote orgs = MXServer.getMXServer().getMboSet("ORGANIZATION", ui);
        orgs.add().setValue("orgid", "x96org");
        orgs.save();
        MboSetRemote sites = MXServer.getMXServer().getMboSet("SITE", ui);
        MboRemote site = sites.add();
        site.setValue("siteid", "x96site");
        site.setValue("orgid", "x96org");
        sites.save();
        assertEquals("X96ORG", DBManager.query("select orgid from site where siteid = 'X96SITE'").get(0)[0]);
        MboRemote user = MXServer.getMXServer().getMboSet("MAXUSER", ui).getMbo(0);
        user.setValue("defsite", "x96site");
        assertEquals("X96SITE", user.getString("defsite"));
    }

    private static void assertRefused(MboSetRemote set, String key) throws Exception
    {
        try
        {
            set.save();
            fail("saved although " + key);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals(key, e.getErrorKey());
        }
    }
    /**
     * A default value of a synonym domain that belongs to an organization is deleted by a user at
     * the screen only when the user answers OK to the question; Cancel keeps it.
     */
    @Test
    public void cancelledDeleteKeepsAnOrganizationsDefaultValue() throws Exception
    {
        UserInfo user = MXServer.getMXServer().getUserInfo("MAXADMIN");
        user.setInteractive(true);
        MboSetRemote values = MXServer.getMXServer().getMboSet("SYNONYMDOMAIN", user);
        MboRemote value = values.add();
        value.setValue("domainid", "WOSTATUS");
        value.setValue("maxvalue", "APPR");
        value.setValue("value", "OAPPR");
        value.setValue("defaults", true);
        value.setValue("orgid", "EAGLE", 11L);
        values.save();
        MXServer.getMXServer().postUserInput("allowdeletedefultorgsitedomain", MXApplicationYesNoCancelException.CANCEL, user);
        try
        {
            value.delete();
            fail("the value was deleted though the user cancelled");
        }
        catch (MXApplicationException e)
        {
            assertEquals("noDeleteSynonymDefaults", e.getErrorKey());
        }
    }
}
