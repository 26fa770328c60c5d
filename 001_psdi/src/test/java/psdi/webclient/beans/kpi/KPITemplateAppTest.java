/*
 * Each test seeds template rows straight into the database over JDBC and commits them. It then
 * drives the KPI template app through a UIClient session that sends the same events a browser
 * would. Finally it reads the resulting KPIMAIN rows back, either through the business-object
 * layer or by SQL. The openList helper logs in, loads the app and filters the list to one template
 * number. Each test then works on row 0 of that filtered list before it fires GENKPI.
 */
package psdi.webclient.beans.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * KPI template app (KPITemplateAppBean): Generate KPIs makes one KPI for each KPI of the
 * template, named TEMPLATE_MAIN, its query the template's SELECT with the KPI's where clause, its
 * description the KPI's or else the template's; a KPI of such a name that was not made from the
 * template is left as it is. On the list it works on the templates selected (Select Records, then
 * their rows).
 */
public class KPITemplateAppTest
{
    @Test
    public void generateKPIs() throws Exception
    {
        UIClient.base();
        MXServerFixture.start();
        // All inserts share one connection and become visible to the app's own session only
        // through the commit at the end of this block.
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into kpitemplate (kpitemplatenum, description, selectstmt, app, kpitemplateid)"
                + " values ('KT', 'KPI history rows', 'select count(*) from kpihist', 'KPI', kpitemplateseq.nextval)");
            s.execute("insert into kpitemplatemain (kpitemplatenum, kpitemplatemainnum, description, clause, target, kpitemplatemainid)"
                + " values ('KT', '1', 'High values', 'kpivalue > 100', 5, kpitemplatemainseq.nextval)");
            s.execute("insert into kpitemplatemain (kpitemplatenum, kpitemplatemainnum, description, clause, target, kpitemplatemainid)"
                + " values ('KT', '2', null, 'kpivalue <= 100', 7, kpitemplatemainseq.nextval)");
            s.execute("insert into kpitemplatemain (kpitemplatenum, kpitemplatemainnum, description, clause, target, kpitemplatemainid)"
                + " values ('KT', '3', 'Low values', 'kpivalue < 10', 9, kpitemplatemainseq.nextval)");
            s.execute("insert into kpimain (kpiname, description, selectstmt, kpimainid)"
                + " values ('KT_3', 'Made by hand', 'select 1 from dual', kpimainseq.nextval)");
            c.commit();
        }
        UIClient browser = openList("KT");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("changetab", "maintabs", "main");
        // GENKPI is sent with no control id, and the page it returns carries the message about the
        // hand-made KT_3 that was skipped.
        String page = browser.event("GENKPI", null, null);
        assertTrue(page, page.contains("KPI KT_3 was not created from a template and is not updated."));
        // Ordering by kpiname puts KT_1, KT_2 and KT_3 at indexes 0, 1 and 2, and the assertions
        // below rely on those positions.
        MboSetRemote kpis = MXServerFixture.start().getMboSet("KPIMAIN", MXServerFixture.admin());
        kpis.setWhere("kpiname like 'KT%'");
        kpis.setOrderBy("kpiname");
        // There are two generated KPIs (KT_1 and KT_2) plus the untouched KT_3, so a second KT_3
        // would make this four.
        assertEquals(3, kpis.count());
        MboRemote generated = kpis.getMbo(0);
        assertEquals("KT_1", generated.getString("kpiname"));
        assertEquals("select count(*) from kpihist where kpivalue > 100", generated.getString("selectstmt"));
        assertEquals("High values", generated.getString("description"));
        assertEquals(5, generated.getDouble("target"), 0);
        assertEquals("KPI history rows", kpis.getMbo(1).getString("description"));
        // KT_3 keeps its hand-written description, which shows the existing KPI was not
        // overwritten.
        assertEquals("Made by hand", kpis.getMbo(2).getString("description"));
    }

    /**
     * The three SQL commands, including the commit, go in one execute call, so no separate
     * c.commit() follows.
     */
    @Test
    public void generateKPIsOfTheTemplatesSelectedOnTheList() throws Exception
    {
        UIClient.base();
        try (Connection c = DBManager.server().newConnection())
        {
            c.createStatement().execute("insert into kpitemplate (kpitemplatenum, description, selectstmt, app, kpitemplateid) values"
                + " ('X6TPL', 'Work orders', 'select count(*) from workorder', 'KPI', kpitemplateseq.nextval); insert into kpitemplatemain"
                + " (kpitemplatenum, kpitemplatemainnum, description, clause, target, kpitemplatemainid) values ('X6TPL', 'X6M1', 'All', '1=1', 5,"
                + " kpitemplatemainseq.nextval); commit");
        }
        UIClient browser = openList("X6TPL");
        // This turns on the list's select-records mode. In that mode the selectrecord event on row
        // 0 ticks the template (shown as "[x] X6TPL") instead of opening it.
        String page = browser.event("toggleselectrecords", "results_showlist", null);
        assertTrue(page, page.contains("Select Records"));
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        assertTrue(page, page.contains("[x] X6TPL"));
        page = browser.event("GENKPI", null, null);
        // The generated name is the template number, an underscore and the line number: 'X6TPL' +
        // '_' + 'X6M1' gives X6TPL_X6M1. Exactly one such row must exist.
        assertEquals(page, 1, DBManager.query("select kpiname from kpimain where kpiname = 'X6TPL_X6M1'").size());
    }

    /** The app's list filtered on the templates of the number. */
    private static UIClient openList(String template) throws Exception
    {
        // Each call builds a new session, so the two tests share no UI state.
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "kpitemp");
        browser.event("filter", "results_showlist", null, "qbe_kpitemplatenum=" + template);
        return browser;
    }
}
