/*
 * Starts the server fixture and a JDK HttpServer on a free local port that answers every request
 * under /arcgis/VectorTileServer with one fixed JSON body. It then seeds an organization, two
 * sites, a user defaulting to MAPSITE and a WORKORDER map tip default. addMap builds an unsaved
 * open map that points at that server, with a MAPSITE row and one preload area. Tests save that
 * map and read it back through MapManager as MAPUSER, build a map in the Map Manager UI, or add a
 * second active map for the same site. The HTTP server is stopped after all tests.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration.MapConfiguration;
import com.sun.net.httpserver.HttpServer;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;
import psdi.webclient.UIClient;

/**
 * A saved open map gets the default map tips; the active map of the user's insert site is
 * found and its configuration is built from its map service (an ArcGIS vector tile service on
 * 127.0.0.1) with the site's initial view; a second active map of the same site is refused. A map
 * is made in the Map Manager app, its provider taken from the provider's value list, active, with a site
 * whose start location is taken from the service (Select Location).
 */
public class MapManagerTest
{
	private static MXServer mx;
	private static HttpServer service;

	@BeforeClass
	public static void setUp() throws Exception
	{
		mx = MXServerFixture.start();
		// Port 0 lets the system pick a free port, and the URLs built later read the chosen port
		// from getAddress.
		service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/arcgis/VectorTileServer", exchange -> {
			// The initial extent spans x -72 to -70 and y 42 to 44. Its centre of -71 is the
			// initialx that newMapInTheApp expects after Select Location.
			byte[] body = "{\"type\":\"indexedVector\",\"name\":\"Streets\",\"initialExtent\":{\"xmin\":-72,\"ymin\":42,\"xmax\":-70,\"ymax\":44}}"
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, description) values ('MAPORG', 'Map organization')");
		s.execute("insert into site (siteid, orgid, description) values ('MAPSITE', 'MAPORG', 'Map site')");
		s.execute("insert into site (siteid, orgid, description) values ('BAYSITE', 'MAPORG', 'Bay site')");
		// MAPSITE, this user's default site, is the site by which
		// activeMapOfTheSiteReadsItsConfiguration finds the map.
		s.execute("insert into maxuser (userid, loginid, personid, status, defsite, maxuserid)"
				+ " values ('MAPUSER', 'mapuser', 'MAPUSER', 'ACTIVE', 'MAPSITE', maxuserseq.nextval)");
		// activeMapOfTheSiteReadsItsConfiguration expects exactly one maptip row for CITY and
		// WORKORDER after the save.
		s.execute("insert into maptipdefaults (objectname, maptiptemplate, maptipdefaultsid)"
				+ " values ('WORKORDER', '<b>:wonum</b>', maptipdefaultsseq.nextval)");
		c.commit();
		c.close();
		// The cached site data is reloaded so that the directly inserted MAPSITE and BAYSITE are
		// known to the server.
		mx.getFromMaximoCache("SITE").reload();
	}

	@AfterClass
	public static void tearDown()
	{
		service.stop(0);
	}

	/**
	 * The set is returned unsaved so the caller decides when to save. Every call uses MAPSITE with
	 * active set to true, so a second saved map collides with the first.
	 */
	private static MboSetRemote addMap(String name) throws Exception
	{
		MboSetRemote maps = mx.getMboSet("MAPMANAGER", MXServerFixture.admin());
		MboRemote map = maps.add();
		map.setValue("mapname", name);
		map.setValue("mapprovider", "OPENMAPS");
		// carbonmap is already true once the provider is set, before any save.
		assertTrue("an open map is a carbon map", map.getBoolean("carbonmap"));
		map.setValue("openmapprovider", "ARCGISOMAPS");
		map.setValue("openmapurl", "http://127.0.0.1:" + service.getAddress().getPort() + "/arcgis/VectorTileServer");
		map.setValue("active", true);
		MboRemote site = map.getMboSet("MAPSITES").add();
		site.setValue("siteid", "MAPSITE");
		site.setValue("zoomlevel", 12.0);
		site.setValue("initialx", -71.05);
		site.setValue("initialy", 42.36);
		// The area spans x -71.1 to -71.0 and y 42.3 to 42.4, and updateOfflineArea runs before
		// the save. The stored mblextent later has lat 42.35, the middle of 42.3 and 42.4.
		MAFMapPreloadCFG area = (MAFMapPreloadCFG) site.getMboSet("MAFMAPPRELOADCFG").add();
		area.setValue("areaname", "Harbour");
		area.setValue("xmin", -71.1);
		area.setValue("xmax", -71.0);
		area.setValue("ymin", 42.3);
		area.setValue("ymax", 42.4);
		area.setValue("spatialreference", "4326");
		area.setValue("initialzoom", 12);
		area.setValue("finalzoom", 12);
		area.updateOfflineArea();
		return maps;
	}

	@Test
	public void spatialMapIsACarbonMapAndNotListedWithoutItsLicence() throws Exception
	{
		MboSetRemote maps = mx.getMboSet("MAPMANAGER", MXServerFixture.admin());
		MboRemote map = maps.add();
		map.setValue("mapprovider", "SPATIAL");
		assertTrue(map.getBoolean("carbonmap"));
		assertFalse(map.getMboValueData("openmapurl").isRequired());
		MboSetRemote providers = map.getList("mapprovider");
		// The loop walks the provider list until getMbo returns null.
		for (int i = 0; providers.getMbo(i) != null; i++)
			assertNotEquals("SPATIAL", providers.getMbo(i).getString("maxvalue"));
		// Reset discards the unsaved map.
		maps.reset();
	}

	@Test
	public void newMapInTheApp() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "mapmanager");
		browser.event("INSERT", "mainrec", null);
		browser.event("setvalue", "main_map_mapname-tb", "BAY");
		// Typing OPEN must leave OPENMAPS as the field's value on the page.
		String page = browser.event("setvalue", "main_map_mapprovider-tb", "OPEN");
		assertTrue(page, page.contains("value=\"OPENMAPS\""));
		browser.event("setvalue", "main_map_openmapprovider-tb", "ARCGISOMAPS");
		browser.event("setvalue", "main_map_openmapurl-tb", "http://127.0.0.1:" + service.getAddress().getPort() + "/arcgis/VectorTileServer");
		browser.event("setvalue", "main_map_active-cb", "true");
		browser.event("addrow", "main_sites", null);
		// A site that is not in the table is refused with BMXAA0001E, and the next call sets a
		// real one.
		page = browser.event("setvalue", "main_sites_row_siteid-tb", "NOSITE");
		assertTrue(page, page.contains("BMXAA0001E - SITEID is not a valid value: NOSITE."));
		browser.event("setvalue", "main_sites_row_siteid-tb", "BAYSITE");
		// row=0 is the only site row, and its initialx is filled from the service's initial
		// extent.
		browser.event("openmapSelectLocation", "main_sites", null, "row=0");
		page = browser.event("save", null, null);
		assertEquals("the centre of the service's initial extent", -71.0, ((Number) DBManager.query("select initialx from mapsites"
				+ " where mapname = 'BAY'").get(0)[0]).doubleValue(), 1e-9);
		// The columns are joined into one string, with carbonmap and active read back as 1.
		assertEquals(page, "OPENMAPS 1 1 BAYSITE", DBManager.query("select mapprovider, carbonmap, active, siteid from mapmanager"
				+ " m join mapsites s on s.mapname = m.mapname where m.mapname = 'BAY'").stream().map(r -> r[0] + " " + r[1] + " " + r[2] + " " + r[3])
				.findFirst().orElse(null));
	}

	@Test
	public void activeMapOfTheSiteReadsItsConfiguration() throws Exception
	{
		addMap("CITY").save();
		assertEquals(1, DBManager.query("select 1 from maptip where mapname = 'CITY' and objectname = 'WORKORDER'").size());

		UserInfo user = mx.getUserInfo("MAPUSER");
		MapManagerRemote map = MapManager.getCarbonMapManager(user);
		assertEquals("CITY", map.getString("mapname"));
		assertTrue(map.evaluateCondition("OPENMAP") && map.evaluateCondition("ARCGISFREEMAP"));
		assertFalse("an open map takes no map tips", map.evaluateCondition("MAPTIPS") || map.evaluateCondition("OPENSTREETMAP"));
		MapConfiguration conf = map.retrieveMapConfigurationObject(user);
		// The base map's type is read from the Gson JSON form of the configuration.
		assertEquals("esriVectorTile", new Gson().toJsonTree(conf.getBaseMaps().get(0)).getAsJsonObject().get("type").getAsString());
		assertEquals(-71.05, conf.getInitialView().getPointDefined().getX(), 1e-9);
		assertEquals(12.0, conf.getInitialView().getPointDefined().getZoomLevel(), 1e-9);
		// The single preload area of addMap yields one entry in preloadBboxList.
		assertEquals(1, new Gson().toJsonTree(conf).getAsJsonObject().get("preloadBboxList").getAsJsonArray().size());
		String extent = (String) DBManager.query("select mblextent from oslcofflinearea where mapname = 'CITY'").get(0)[0];
		assertEquals(42.35, ((Number) JSONObject.parse(extent).get("lat")).doubleValue(), 1e-9);

		try
		{
			// TOWN is refused on save with the key duplicateactivesite because CITY is already the
			// active map of MAPSITE.
			addMap("TOWN").save();
			fail("a second active map of the site was saved");
		}
		catch (MXApplicationException e)
		{
			assertEquals("duplicateactivesite", e.getErrorKey());
		}
	}
}
