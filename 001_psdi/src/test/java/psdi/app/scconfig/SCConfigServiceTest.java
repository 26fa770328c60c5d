/*
 * Checks start-center setup against a running server fixture. The first test saves a template with
 * three portlets and assigns it to the MAXADMIN group by direct SQL. It then checks that the
 * service builds one start center from that template, that a later template change date makes the
 * start center updatable, and that the update leaves a single SCCONFIG row with three layouts. The
 * second test checks that a result-set portlet's colour rows are refused on save until each
 * required value is set, reading each refusal through the save helper.
 */
package psdi.app.scconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * Start centers: a user without start centers gets his group's template with its portlets;
 * the start center can be updated once the template changes.
 */
public class SCConfigServiceTest
{
    @Test
    public void startCenterLoadedFromGroupTemplate() throws Exception
    {
        // This class has no class-level setup, so each test starts the fixture and takes the admin
        // user itself.
        MXServerFixture.start();
        UserInfo ui = MXServerFixture.admin();
        MXServer server = MXServer.getMXServer();
        MboSetRemote templates = server.getMboSet("SCTEMPLATE", ui);
        MboRemote template = templates.add();
        template.setValue("description", "Administrator");
        template.setValue("pagelayout", "NW");
        MboSetRemote layout = template.getMboSet("LAYOUT");
        // Each row is portlet id, layout column and row number; in column A, BBOARD has row 0 and
        // INBOXASSIGN row 1, which is why BBOARD is expected first in column A's list below.
        for (String[] p : new String[][] { { "INBOXASSIGN", "A", "1" }, { "BBOARD", "A", "0" }, { "RSCONFIG", "B", "0" } })
        {
            MboRemote l = layout.add();
            l.setValue("sctemplateid", template.getLong("sctemplateid"));
            l.setValue("portletid", p[0]);
            l.setValue("layoutcolumn", p[1]);
            l.setValue("rowno", p[2]);
        }
        templates.save();
        // The group's template id is written over a plain JDBC connection with the fixture's URL
        // and the sa user, outside the Mbo layer.
        try (Connection c = DriverManager.getConnection(MXServerFixture.URL, "sa", ""))
        {
            c.createStatement().executeUpdate("update maxgroup set sctemplateid = " + template.getLong("sctemplateid")
                + " where groupname = 'MAXADMIN'");
        }

        SCConfigServiceRemote service = (SCConfigServiceRemote) server.lookup("SCCONFIG");
        // The first element of the returned array is a list of hashtables, one per start center;
        // the second call below still gives one entry, so asking again does not make another start
        // center.
        ArrayList list = (ArrayList) service.getStartCenters(ui)[0];
        assertEquals(1, list.size());
        Hashtable entry = (Hashtable) list.get(0);
        assertEquals("Administrator", entry.get("description"));
        assertEquals(1, ((ArrayList) service.getStartCenters(ui)[0]).size());

        SCConfigSetRemote scs = (SCConfigSetRemote) server.getMboSet("SCCONFIG", ui);
        // This loads the user's start centers into the set; moveFirst only has something to return
        // after it.
        scs.getUserStartCenters();
        SCConfigRemote sc = (SCConfigRemote) scs.moveFirst();
        assertEquals("NW", sc.getPageLayout());
        TreeMap columns = sc.getAllPortletsByColumns();
        assertEquals("BBOARD", ((Hashtable) ((List) columns.get("A")).get(0)).get("portletid"));
        assertEquals(2, ((List) columns.get("A")).size());
        // The template has not changed since the start center was built from it, so no update is
        // offered yet.
        assertFalse(scs.canUpdateSC());

        // The change date is set one minute ahead so that it is later than the start center's.
        template.setValue("changedate", new java.util.Date(System.currentTimeMillis() + 60000));
        templates.save();
        assertTrue(scs.canUpdateSC());
        long newId = service.updateStartCenter(sc);
        // The returned id must be the highest and only SCCONFIG id of MAXADMIN, so the update
        // replaces the old start center; its three template layouts come with it.
        assertEquals(newId, ((Number) DBManager.query("select max(scconfigid) from scconfig where userid = 'MAXADMIN'").get(0)[0]).longValue());
        assertEquals(1, ((Number) DBManager.query("select count(*) from scconfig where userid = 'MAXADMIN'").get(0)[0]).intValue());
        assertEquals(3, ((Number) DBManager.query("select count(*) from layout where scconfigid = ?", newId).get(0)[0]).intValue());
    }

    /**
     * The colours of a result-set portlet (PORTLETDISPLAY under its LAYOUT, PortletDisplaySet) are kept
     * once the layout names the attribute they test (scconfig#colorattribempty) and each has its
     * expression, value and colour (scconfig#colorparamempty).
     */
    @Test
    public void portletColoursNeedTheirAttribute() throws Exception
    {
        MXServerFixture.start();
        MboSetRemote layouts = MXServer.getMXServer().getMboSet("LAYOUT", MXServerFixture.admin());
        MboRemote layout = layouts.add();
        layout.setValue("portletid", "RESULTSET");
        MboRemote colour = layout.getMboSet("PORTLETDISPLAY").add();
        colour.setValue("expression", "=");
        colour.setValue("expvalue", "WAPPR");
        // The first save is refused because the layout does not yet name the attribute its colours
        // test.
        assertEquals("colorattribempty", save(layouts));
        layout.setValue("rsconditionattr", "status");
        // With the attribute named, the save is still refused because the colour row has no
        // colour.
        assertEquals("colorparamempty", save(layouts));
        colour.setValue("color", "RED");
        layouts.save();
        // The layout's attribute is joined with the colour row's expression, value and colour,
        // separated by spaces, giving "status = WAPPR RED".
        assertEquals("status = WAPPR RED", DBManager.query("select l.rsconditionattr || ' ' || d.expression || ' ' || d.expvalue"
            + " || ' ' || d.color from portletdisplay d join layout l on l.layoutid = d.layoutid").get(0)[0]);
    }

    /** The key of the message a save is refused with, or null. */
    private static String save(MboSetRemote set) throws Exception
    {
        // Returns null when the save succeeds and the error key of the MXException otherwise, so a
        // test can assert on the refusal.
        try
        {
            set.save();
            return null;
        }
        catch (MXException e)
        {
            return e.getErrorKey();
        }
    }
}
