/*
 * Drives company creation on a started server, using rows inserted straight into the database, and
 * checks the results through business objects, the REST endpoint and direct queries. The class
 * setup creates one organization, E1CORG. Its company set E1COMP has type COMPANY with autoupdate
 * on, and every test relies on that pair of rows. The first test saves SUPP1 and expects a second
 * SUPP1 in the same organization to fail. The second posts SUPP2 over HTTP. The third adds E1CORG2
 * to the same set and copies a master company into it twice.
 */
package psdi.app.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;
import psdi.webclient.UIClient;

/**
 * A vendor added to an organization whose company set takes new companies starts from the
 * organization's currency and the company defaults, and gets its master company in the set.
 */
public class CompanyTest
{
    /**
     * Administrator session made once in setUp and shared by the tests that open sets directly;
     * the third test uses its own user instead.
     */
    private static UserInfo ui;

    /**
     * Runs once for the class, so these rows stay for every test, and data committed by one test
     * (SUPP1, SUPP2) is visible to the others.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // companysetid links the organization to the set inserted next, and basecurrency1 is the
        // value a new company's currency code is expected to copy.
        s.execute("insert into organization (orgid, itemsetid, companysetid, basecurrency1) values ('E1CORG', 'E1CSET', 'E1COMP', 'EUR')");
        // Autoupdate 1 on a COMPANY set is the condition under which saving a company should also
        // give it a COMPMASTER row.
        s.execute("insert into sets (setid, settype, autoupdate, setsid) values ('E1COMP', 'COMPANY', 1, setsseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void newVendorTakesDefaultsAndGetsItsMaster() throws Exception
    {
        MboSetRemote companies = MXServer.getMXServer().getMboSet("COMPANIES", ui);
        // The insert organization must be set before add, so the new record gets orgid E1CORG and
        // with it EUR rather than the user's default organization.
        companies.setInsertOrg("E1CORG");
        MboRemote company = companies.add();
        company.setValue("company", "SUPP1");
        company.setValue("name", "First supplier");
        assertEquals("E1CORG", company.getString("orgid"));
        assertEquals("EUR", company.getString("currencycode"));
        // inclusive3 true and disabled false come from the company defaults, since the test never
        // sets them.
        assertTrue(company.getBoolean("inclusive3"));
        assertFalse(company.getBoolean("disabled"));
        companies.save();

        // A fresh COMPMASTER set, filtered on the code and the organization's set, reads back the
        // master created by the save.
        MboSetRemote masters = MXServer.getMXServer().getMboSet("COMPMASTER", ui);
        masters.setWhere("company = 'SUPP1' and companysetid = 'E1COMP'");
        assertEquals("First supplier", masters.getMbo(0).getString("name"));

        // the company is the organization's once
        companies = MXServer.getMXServer().getMboSet("COMPANIES", ui);
        // A new set keeps this add apart from the saved record; the duplicate is only reported on
        // save, not when the code is set.
        companies.setInsertOrg("E1CORG");
        companies.add().setValue("company", "SUPP1");
        try
        {
            companies.save();
            fail();
        }
        catch (MXException e)
        {
            // Only the error key is compared, so the message text can change without breaking the
            // test.
            assertEquals("duplicatekey", e.getErrorKey());
        }
    }

    /**
     * A vendor posted over /maxrest with its organization is added in that organization (not the
     * user's default one) and so takes its company set.
     */
    @Test
    public void vendorIsPostedToItsOrganization() throws Exception
    {
        // The maxauth header carries Base64 of user name and password joined by a colon, and orgid
        // in the form body is what must route the record to E1CORG.
        HttpRequest request = HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/companies"))
            .header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("company=SUPP2&name=Second+supplier&orgid=E1CORG")).build();
        HttpResponse<String> resp = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The response body is passed as the failure message, so an error page is shown when the
        // status is not 200.
        assertEquals(resp.body(), 200, resp.statusCode());
        // One master row in E1COMP shows the post landed in E1CORG and took its company set.
        assertEquals(1, DBManager.query("select name from compmaster where company = 'SUPP2' and companysetid = 'E1COMP'").size());
    }

    /**
     * A master company is added to the other organizations of its company set chosen
     * (CompMaster.createCompaniesForOrgs): the new company takes the user's organization until
     * it takes the chosen one; the set tells which organizations got it and which had it.
     */
    @Test
    public void masterCompanyIsAddedToOtherOrganizations() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, itemsetid, companysetid, basecurrency1) values ('E1CORG2', 'E1CSET', 'E1COMP', 'EUR')");
        // This site becomes the buyer's default below, so the buyer's organization is E1CORG, not
        // the chosen E1CORG2.
        s.execute("insert into site (siteid, orgid) values ('E1CSITE', 'E1CORG')");
        s.execute("insert into person (personid, status, personuid) values ('E1CBUYER', 'ACTIVE', personseq.nextval)");
        s.execute("insert into maxuser (userid, loginid, personid, status, defsite, type, maxuserid)"
            + " values ('E1CBUYER', 'e1cbuyer', 'E1CBUYER', 'ACTIVE', 'E1CSITE', 'TYPE 1', maxuserseq.nextval)");
        // SUPP3 exists only as a master with no company rows, so the first pass has nothing to
        // skip.
        s.execute("insert into compmaster (company, companysetid, name, compmasterid) values ('SUPP3', 'E1COMP', 'Third supplier', compmasterseq.nextval)");
        c.commit();
        c.close();
        UserInfo buyer = MXServer.getMXServer().getUserInfo("E1CBUYER");
        // The first pass expects E1CORG2 among the organizations that got the company and none
        // that had it; the second, after that save, expects the lists swapped.
        for (String expected : new String[] { ": E1CORG2. Organizations that had it already: .", ": . Organizations that had it already: E1CORG2." })
        {
            // Sets are rebuilt on each pass so the second reads the company saved by the first.
            MboSetRemote masters = MXServer.getMXServer().getMboSet("COMPMASTER", buyer);
            masters.setWhere("company = 'SUPP3'");
            MboSetRemote orgs = masters.getMbo(0).getMboSet("ORGANIZATIONS_USING");
            // Only E1CORG2 is selected, so the buyer's own E1CORG is never passed in.
            orgs.setWhere("orgid = 'E1CORG2'");
            orgs.selectAll();
            MboSetRemote added = ((psdi.app.compmaster.CompMaster) masters.getMbo(0)).createCompaniesForOrgs(orgs);
            added.save();
            // The summary is the first warning on the returned set after its save; only the tail
            // of the message is compared.
            String message = added.getWarnings()[0].getMessage();
            assertTrue(message, message.endsWith(expected));
        }
        // The copied company takes its name from the master.
        assertEquals("Third supplier", DBManager.query("select name from companies where company = 'SUPP3' and orgid = 'E1CORG2'").get(0)[0]);
    }
}
