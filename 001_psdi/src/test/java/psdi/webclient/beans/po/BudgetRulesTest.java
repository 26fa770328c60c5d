package psdi.webclient.beans.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Budget rules (app BUDGETRL, db/73-beans.sql): Configure on the list (BudgetRulesBean) sets the
 * organization's rules from the rules file at once when it has none (saved with the app); the Default Rules dialog
 * (BudgetRulesDialogBean) asks, then replaces them by its default rules; asked again, it asks again.
 */
public class BudgetRulesTest
{
    /**
     * The rules are removed again: the budget service registers listeners for every rule it finds
     * when it starts, and other tests' transactions are not meant to meet these.
     */
    @After
    public void removeRules() throws Exception
    {
        // A connection of its own, committed, so the deletes are seen by the budget service and by
        // later tests.
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // Only this organization's rows go, in all three rule tables.
            for (String table : new String[] { "budgetrule", "budgetruleassoc", "budgetruletransdate" })
                s.execute("delete from " + table + " where orgid = 'BRORG'");
            c.commit();
        }
    }

    @Test
    public void rulesFromFileThenDefaults() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('BRORG', 'BRSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('BRSITE', 'BRORG')");
            // The VENDOR axis is the one the file's rule associations name; see the association
            // count below.
            s.execute("insert into budgetanalysisaxis (budgetanalysisaxisnum, orgid, objectname, attributename, descattributename, budgetanalysisaxisid)"
                + " values ('VENDOR', 'BRORG', 'COMPANIES', 'COMPANY', 'NAME', budgetanalysisaxisseq.nextval)");
            s.execute("insert into person (personid, displayname, status, personuid) values ('BRUSER', 'Budget controller', 'ACTIVE', personseq.nextval)");
            // The new user shares MAXADMIN's password, so the login below works with "maxadmin".
            // His default site BRSITE puts him in BRORG, the organization whose rules are set.
            s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid) select 'BRUSER', 'bruser', 'BRUSER',"
                + " 'ACTIVE', password, 'BRSITE', 'TYPE 1', maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
            // Membership of MAXADMIN gives him access to the app.
            s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'BRUSER')");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("bruser", "maxadmin");
        browser.event("loadapp", null, "budgetrl");
        // BRORG has no rules yet, so Configure sets them from the file at once and lists them.
        String page = browser.event("CONFIGOBJS", "results_configobjs", null);
        assertTrue(page, page.contains(">MATUSETRANS<") && page.contains(">POLINE<"));
        // The rules reach the table only when the app saves.
        browser.event("save", null, null);
        // The file gives two rules, the MATUSETRANS one and the POLINE one.
        assertEquals(2, DBManager.query("select budgetrulenum from budgetrule where orgid = 'BRORG'").size());
        // the dates of a rule are tried in the file's order (TRANSDATE, then ACTUALDATE)
        List<Object[]> dates = DBManager.query("select attributename, sequence from budgetruletransdate where orgid = 'BRORG' order by budgetrulenum, sequence");
        // Three dates in all. Sorted by rule and sequence, rows 1 and 2 are the second rule's two
        // dates.
        assertEquals(3, dates.size());
        assertEquals("TRANSDATE 1, ACTUALDATE 2", dates.get(1)[0] + " " + dates.get(1)[1] + ", " + dates.get(2)[0] + " " + dates.get(2)[1]);
        // an association the file gives no data accessor reads its attribute itself
        assertEquals(2, DBManager.query("select 1 from budgetruleassoc where orgid = 'BRORG' and budgetanalysisaxisnum = 'VENDOR' and dataaccessor is null").size());

        browser.event("defaultrules", "results_defaultrules", null);
        // With rules already in place, OK does not replace them straight away; it asks first.
        page = browser.event("CONFIGOBJS", "defaultrules_ok", null);
        assertTrue(page, page.contains("Replace the budget rules of your organization?"));
        // Answering yes replaces the two file rules with the 53 default rules.
        browser.event("dialogyes", "messagebox1", null);
        assertEquals(53, DBManager.query("select budgetrulenum from budgetrule where orgid = 'BRORG'").size());
        // No default rule covers POLINE's LINECOST.
        assertEquals(0, DBManager.query("select budgetrulenum from budgetrule where orgid = 'BRORG' and attributename = 'LINECOST' and objectname = 'POLINE'").size());
        // the answer holds for the request it was given in: asked again, the question is asked anew
        page = browser.event("CONFIGOBJS", "defaultrules_ok", null);
        assertTrue(page, page.contains("Replace the budget rules of your organization?"));
    }
}
