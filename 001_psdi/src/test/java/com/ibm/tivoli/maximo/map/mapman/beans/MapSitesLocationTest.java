/*
 * Checks that locating a map site takes its start point from the centre of the map service's
 * initial extent. A local HTTP server answers the map service request with a fixed extent. A map
 * manager row points its open map URL at that server, and its one site starts at 0, 0. The Map
 * Manager app is then driven through the UI client to run the locate event and save. Last, the
 * site row is read back through the server's MBO layer.
 */
package com.ibm.tivoli.maximo.map.mapman.beans;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Map manager: the sites table of a map (MapSitesTableDataBean) takes a site's start location
 * from the centre of the initial extent of the map's open map service.
 */
public class MapSitesLocationTest
{
	@Test
	public void siteLocationFromServiceExtent() throws Exception
	{
		// Port 0 lets the system pick a free port; the URL inserted below reads it back through
		// getAddress().
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/arcgis/MapServer", exchange -> {
			// Centre of this extent: x = (-71.5 + -70.5) / 2 = -71.0, y = (42.25 + 42.75) / 2 =
			// 42.5, the values asserted at the end.
			byte[] body = "{\"initialExtent\":{\"xmin\":-71.5,\"ymin\":42.25,\"xmax\":-70.5,\"ymax\":42.75}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		try
		{
			UIClient.base();
			MXServerFixture.start();
			UIClient browser = new UIClient();
			Connection c = DBManager.server().newConnection();
			Statement s = c.createStatement();
			s.execute("insert into mapmanager (mapname, mapprovider, openmapurl, mapmanagerid) values ('SITEMAP', 'SPATIAL',"
					+ " 'http://127.0.0.1:" + service.getAddress().getPort() + "/arcgis/MapServer?f=json', mapmanagerseq.nextval)");
			// Starting at 0, 0 means the asserted coordinates can only come from the locate event.
			s.execute("insert into mapsites (mapname, siteid, initialx, initialy, mapsitesid) values ('SITEMAP', 'MSSITE', 0, 0, mapsitesseq.nextval)");
			c.commit();
			c.close();
			browser.login("maxadmin", "maxadmin");
			browser.event("loadapp", null, "mapmanager");
			browser.event("filter", "results_showlist", null, "qbe_mapname=SITEMAP");
			browser.event("selectrecord", "results_showlist", null, "row=0");
			browser.event("openmapSelectLocation", "main_sites_locate", null);
			// Without the save, the located point would stay in the UI session and the MAPSITES
			// query would still read 0, 0.
			browser.event("save", null, null);
			MboSetRemote sites = MXServerFixture.start().getMboSet("MAPSITES", MXServerFixture.admin());
			sites.setWhere("mapname = 'SITEMAP'");
			assertEquals(-71.0, sites.getMbo(0).getDouble("initialx"), 1e-9);
			assertEquals(42.5, sites.getMbo(0).getDouble("initialy"), 1e-9);
		}
		finally
		{
			// Stopping in finally frees the port and server thread even when an assertion fails.
			service.stop(0);
		}
	}
}
