/*
 * Tests solutions two ways against a started server. The first test works on SolutionRemote
 * directly: it saves a solution with one specification, calls newSR, finds the raised request by
 * its origin fields, then activates the solution and tries to put it back to draft. The second
 * test drives the Solutions application through UIClient events as a browser would, first on an
 * unsaved record to see the refusal, then after entering and saving a number and description. Both
 * read results with SQL on the ticket tables.
 */
package psdi.app.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A solution raises a resolved service request that originates from it and carries its
 * description and specifications; an active solution does not go back to draft.
 */
public class SolutionTest
{
    /**
     * Admin user info set once in setUp for the direct business object test.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
    }

    @Test
    public void solutionRaisesResolvedRequest() throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SOLUTION", ui);
        SolutionRemote solution = (SolutionRemote) set.add();
        solution.setValue("solution", "RESETPW");
        solution.setValue("description", "Reset the password");
        MboRemote spec = solution.getMboSet("SOLUTIONSPEC").add();
        spec.setValue("assetattrid", "SYSTEM");
        spec.setValue("section", "A");
        spec.setValue("alnvalue", "MAIL");
        set.save();

        // The request is found by origrecordid equal to the solution number and origrecordclass
        // SOLUTION; exactly one row must exist.
        solution.newSR();
        List<Object[]> sr = DBManager.query("select ticketid, status, description from ticket where origrecordid = 'RESETPW' and origrecordclass = 'SOLUTION'");
        assertEquals(1, sr.size());
        assertEquals("RESOLVED", sr.get(0)[1]);
        assertEquals("Reset the password", sr.get(0)[2]);
        // The specification value is looked up on the request's own spec row, joined by its ticket
        // id.
        assertEquals("MAIL", DBManager.query("select alnvalue from ticketspec where ticketid = ?", sr.get(0)[0]).get(0)[0]);

        solution.changeStatus("ACTIVE", null, null);
        try
        {
            solution.changeStatus("DRAFT", null, null);
            assertTrue("an active solution became a draft", false);
        }
        catch (psdi.util.MXApplicationException e)
        {
            assertEquals("StatusChangeFailure", e.getErrorKey());
        }
    }

    /**
     * The Solutions page's Select Action > Create Service Request (NEWSR, SolutionAppBean) saves
     * the solution first: refused for a new one with no number, it leaves no request to be saved
     * with the solution later; then the request is raised.
     */
    @Test
    public void pageCreatesTheServiceRequest() throws Exception
    {
        // Each event call returns the rendered page, so the test reads messages straight from the
        // returned text.
        psdi.webclient.UIClient browser = new psdi.webclient.UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "solution");
        browser.event("INSERT", "mainrec", null);
        browser.event("showmenu", "solution_actions", null);
        String page = browser.event("click", "mainrec_menus", "NEWSR_OPTION");
        assertTrue(page, page.contains("BMXAA0002E - SOLUTION.SOLUTION is required."));
        // The message box id holds a number, so it is read from the page rather than written out;
        // closing it through its OK button clears the dialog before the next input.
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("id=\"(messagebox\\d+_ok)\"").matcher(page);
        box.find();
        browser.event("dialogclose", box.group(1), null);
        browser.event("setvalue", "main_sol_solution-tb", "PGSOL");
        browser.event("setvalue", "main_sol_description-tb", "Restart the spooler");
        browser.event("SAVE", "mainrec", null);
        // No request with a null origin id shows the refused attempt left nothing behind to be
        // saved with the solution.
        assertEquals(0, DBManager.query("select ticketid from ticket where origrecordclass = 'SOLUTION' and origrecordid is null").size());
        browser.event("showmenu", "solution_actions", null);
        browser.event("click", "mainrec_menus", "NEWSR_OPTION");
        List<Object[]> sr = DBManager.query("select status, description from ticket where origrecordid = 'PGSOL' and origrecordclass = 'SOLUTION'");
        assertEquals(1, sr.size());
        // Status and description are joined into one string so a single assertion reports both.
        assertEquals("RESOLVED Restart the spooler", sr.get(0)[0] + " " + sr.get(0)[1]);
    }
}
