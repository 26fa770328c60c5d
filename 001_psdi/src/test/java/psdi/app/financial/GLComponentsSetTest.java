/*
 * Exercises GLComponentsSet on GL account formats and components inserted by SQL. Setup gives
 * E1GORG a two-segment format, with lengths 4 and 3 joined by '-'. Its first segment has active
 * 6000 and inactive 7000, its second has active 100, and there is an inactive account 7000-100.
 * The first test filters the valid components, then activates 7000 together with its account. The
 * second adds X72ORG's three-segment format and activates 8000, and the third posts formats over
 * REST through post. Each set is positioned with setWhere and moveFirst before
 * activateGLComponents is called.
 */
package psdi.app.financial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The GL components offered for a segment are the active ones of its order; activating a
 * component reactivates the accounts of the chart of accounts that use it.
 */
public class GLComponentsSetTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('E1GORG', 'E1GSET', 'USD')");
        // One row per segment: order 0 has length 4 and order 1 length 3, matching the 7000-100
        // shape of the account below.
        s.execute("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('E1GORG', 0, 4, '-'), ('E1GORG', 1, 3, '-')");
        s.execute("insert into glcomponents (glorder, compvalue, orgid, active, glcomponentsid) values"
            + " (0, '6000', 'E1GORG', 1, glcomponentsseq.nextval), (0, '7000', 'E1GORG', 0, glcomponentsseq.nextval),"
            + " (1, '100', 'E1GORG', 1, glcomponentsseq.nextval)");
        // The account starts inactive and uses the inactive component 7000, so activating 7000 is
        // what should make it active.
        s.execute("insert into chartofaccounts (glaccount, orgid, glcomp01, glcomp02, active, activedate, chartofaccountsid)"
            + " values ('7000-100', 'E1GORG', '7000', '100', 0, timestamp '2020-01-01 00:00:00', chartofaccountsseq.nextval)");
        c.commit();
        c.close();
    }

    @Test
    public void validComponentsAndActivation() throws Exception
    {
        GLComponentsSet comps = (GLComponentsSet) MXServer.getMXServer().getMboSet("GLCOMPONENTS", ui);
        // Asks for segment 0, with both segments blank, in E1GORG. Of the three components, only
        // 6000 is both at order 0 and active, so the count is 1.
        comps.findValidComponents(0, new String[] { "", "" }, false, false, "E1GORG");
        assertEquals(1, comps.count());
        assertEquals("6000", comps.getMbo(0).getString("compvalue"));

        // The same set is refiltered to all of E1GORG's components and reset, then positioned on
        // its first row for the activation.
        comps.setWhere("orgid = 'E1GORG'");
        comps.reset();
        comps.moveFirst();
        // Four parallel vectors with one entry per component: name 7000, description Travel,
        // whether the description serves as the name, and segment order 0.
        Vector<Object> names = new Vector<Object>();
        names.add("7000");
        Vector<Object> descs = new Vector<Object>();
        descs.add("Travel");
        Vector<Object> descAsName = new Vector<Object>();
        descAsName.add(Boolean.FALSE);
        Vector<Object> orders = new Vector<Object>();
        orders.add(Integer.valueOf(0));
        // Returns an account set whose first record must now be active.
        AccountSetRemote accounts = comps.activateGLComponents("7000-100", names, descs, descAsName, orders, null, null, "E1");
        assertTrue(accounts.getMbo(0).getBoolean("active"));
        // Saving the component set writes the activation, which a new set then reads back with
        // Travel as comptext.
        comps.save();

        MboSetRemote reread = MXServer.getMXServer().getMboSet("GLCOMPONENTS", ui);
        reread.setWhere("orgid = 'E1GORG' and compvalue = '7000'");
        assertTrue(reread.getMbo(0).getBoolean("active"));
        assertEquals("Travel", reread.getMbo(0).getString("comptext"));
    }

    /**
     * With the formats of other organizations (here five GLCONFIGURE rows in all), activation names
     * GLCOMP05 too, a column of the chart of accounts.
     */
    @Test
    public void activationBesideOtherOrganizationsFormats() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // With E1GORG's two rows this makes five GLCONFIGURE rows; X72ORG alone has three
        // segments.
        s.execute("insert into glconfigure (orgid, glorder, glcomplength, delimiter) values ('X72ORG', 0, 4, '-'), ('X72ORG', 1, 3, '-'), ('X72ORG', 2, 3, '-')");
        s.execute("insert into glcomponents (glorder, compvalue, orgid, active, glcomponentsid) values (0, '8000', 'X72ORG', 0, glcomponentsseq.nextval)");
        // The account has only its first component filled.
        s.execute("insert into chartofaccounts (glaccount, orgid, glcomp01, active, chartofaccountsid) values ('8000', 'X72ORG', '8000', 0, chartofaccountsseq.nextval)");
        c.commit();
        c.close();
        GLComponentsSet comps = (GLComponentsSet) MXServer.getMXServer().getMboSet("GLCOMPONENTS", ui);
        comps.setWhere("orgid = 'X72ORG'");
        comps.moveFirst();
        // Single-element vectors again: name 8000, an empty description, flag false and order 0.
        Vector<Object> none = new Vector<Object>(java.util.Arrays.asList(""));
        AccountSetRemote accounts = comps.activateGLComponents("8000", new Vector<Object>(java.util.Arrays.asList("8000")), none,
            new Vector<Object>(java.util.Arrays.asList(Boolean.FALSE)), new Vector<Object>(java.util.Arrays.asList(Integer.valueOf(0))), null, null, "X72");
        assertTrue(accounts.getMbo(0).getBoolean("active"));
    }

    /**
     * Each segment posted to /maxrest is answered with the row it made: the second (GLORDER 1) is
     * read back by its own unique id, not taken for the first.
     */
    @Test
    public void eachPostedSegmentIsAnsweredWithItsRow() throws Exception
    {
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into organization (orgid, itemsetid, basecurrency1) values ('X66D3ORG', 'X66D3SET', 'USD')");
        c.commit();
        c.close();
        // The first segment must come back with GLORDER 0.
        assertTrue(post("orgid=X66D3ORG&glorder=0&glcomplength=4&delimiter=-").contains("\"GLORDER\":0"));
        // The second post has no delimiter and must return its own row, so both GLORDER 1 and
        // GLCOMPLENGTH 3 are checked, with the body as the failure message.
        String second = post("orgid=X66D3ORG&glorder=1&glcomplength=3");
        assertTrue(second, second.contains("\"GLORDER\":1") && second.contains("\"GLCOMPLENGTH\":3"));
    }

    /**
     * Posts a form-encoded body to the GLCONFIGURE REST resource as the admin user and returns the
     * response body whatever the status.
     */
    private static String post(String form) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/glconfigure"))
            .header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
