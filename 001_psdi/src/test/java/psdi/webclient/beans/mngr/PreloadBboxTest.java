/*
 * A single test seeds one preloaded-area row and opens it in the app. It sends the map's current
 * view as JSON through storeUserLocation. It then opens the Use Map View dialog, confirms it and
 * saves, and reads the area and its offline area back by SQL. The view has to be stored before the
 * dialog opens.
 */
package psdi.webclient.beans.mngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Preloaded map areas (app MAPPRELD, db/73-beans.sql): the map stores the user's view; the Use
 * Map View dialog (PreloadBboxBean) copies its extent and zoom level into the area, and the area
 * into its offline area.
 */
public class PreloadBboxTest
{
    @Test
    public void mapViewBecomesPreloadedArea() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into mafmappreloadcfg (mapname, siteid, areaname, mafmappreloadcfgid) values ('PBMAP', 'PBSITE', 'PBHARBOUR', mafmappreloadcfgseq.nextval)");
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "mappreld");
        browser.event("filter", "results_showlist", null, "qbe_areaname=PBHARBOUR");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // The extent is x -71.1 to -71.0 and y 42.3 to 42.4, in spatial reference 4326 at level
        // 12.
        browser.event("storeUserLocation", "main_map", "{\"xmin\":-71.1,\"xmax\":-71.0,\"ymin\":42.3,\"ymax\":42.4,\"spatialReference\":\"4326\",\"level\":12}");
        String page = browser.event("preloadbbox", "main_area_usemap", null);
        assertTrue(page, page.contains("<div id=\"preloadbbox\" class=\"dialog\">"));
        browser.event("dialogok", "preloadbbox_ok", null);
        browser.event("save", null, null);
        // Only xmin and ymax of the extent are checked. Level 12 should land in both initialzoom
        // and finalzoom.
        Object[] area = DBManager.query("select xmin, ymax, initialzoom, finalzoom, spatialreference from mafmappreloadcfg where areaname = 'PBHARBOUR'").get(0);
        assertEquals(-71.1, ((Number) area[0]).doubleValue(), 1e-9);
        assertEquals(42.4, ((Number) area[1]).doubleValue(), 1e-9);
        assertEquals("12 12 4326", area[2] + " " + area[3] + " " + area[4]);
        // The offline area with the same area name receives the same level, 12, as mblinitzoom.
        assertEquals(12, ((Number) DBManager.query("select mblinitzoom from oslcofflinearea where areaname = 'PBHARBOUR'").get(0)[0]).intValue());
    }
}
