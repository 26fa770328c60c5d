/*
 * Seeds an organization and site whose location system holds a plant, two buildings and a room,
 * with a pump in the room and a fan in one building, then drives the asset app over HTTP. The test
 * opens the drilldown from the asset's location field, picks a location by its locationsid, and
 * confirms with OK. It then types partial location names into the field and checks both cases of
 * the smart fill: a single match fills the field directly, and several matches open a lookup. The
 * seeded rows are committed before any request, so the server sees them.
 */
package psdi.webclient.beans.common;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The location field of an asset drilled down (AssetLocDrilldownBean): the dialog lists the
 * locations of the system of the asset's location; the location chosen there shows its assets,
 * and OK puts it in the field.
 */
public class AssetLocDrilldownTest
{
	@Test
	public void chooseLocationOfAsset() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('DDORG', 'DDSET', 'USD')");
		s.execute("insert into site (siteid, orgid) values ('DDSITE', 'DDORG')");
		s.execute("insert into locsystem (systemid, siteid, orgid, primarysystem, locsystemid) values ('DDSYS', 'DDSITE', 'DDORG', 1, locsystemseq.nextval)");
		s.execute("insert into locations (location, siteid, orgid, description, status, locationsid) values"
				+ " ('DDPLANT', 'DDSITE', 'DDORG', 'Plant', 'OPERATING', locationsseq.nextval), ('DDBLDG1', 'DDSITE', 'DDORG', 'Boiler house', 'OPERATING', locationsseq.nextval),"
				+ " ('DDBLDG2', 'DDSITE', 'DDORG', 'Store', 'OPERATING', locationsseq.nextval), ('DDROOM', 'DDSITE', 'DDORG', 'Pump room', 'OPERATING', locationsseq.nextval)");
		// DDPLANT is the root with DDBLDG1 and DDBLDG2; DDROOM sits under DDBLDG1 only.
		s.execute("insert into lochierarchy (location, parent, systemid, siteid, orgid, children, lochierarchyid) values"
				+ " ('DDPLANT', null, 'DDSYS', 'DDSITE', 'DDORG', 1, lochierarchyseq.nextval), ('DDBLDG1', 'DDPLANT', 'DDSYS', 'DDSITE', 'DDORG', 1, lochierarchyseq.nextval),"
				+ " ('DDBLDG2', 'DDPLANT', 'DDSYS', 'DDSITE', 'DDORG', 0, lochierarchyseq.nextval), ('DDROOM', 'DDBLDG1', 'DDSYS', 'DDSITE', 'DDORG', 0, lochierarchyseq.nextval)");
		s.execute("insert into asset (assetnum, siteid, orgid, description, location, status, assetid) values"
				+ " ('DDPUMP', 'DDSITE', 'DDORG', 'Feed pump', 'DDROOM', 'OPERATING', assetseq.nextval)");
		// The fan is placed in a different branch from the pump, so the page that shows each one
		// tells which location is chosen.
		s.execute("insert into asset (assetnum, siteid, orgid, description, location, status, assetid) values"
				+ " ('DDFAN', 'DDSITE', 'DDORG', 'Exhaust fan', 'DDBLDG2', 'OPERATING', assetseq.nextval)");
		// This dialog names nodes by the locations table, "LOCATIONS:" plus locationsid, not by
		// the lochierarchyid.
		ResultSet rs = s.executeQuery("select locationsid from locations where location = 'DDBLDG2'");
		rs.next();
		long bldg2 = rs.getLong(1);
		c.commit();
		c.close();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "asset");
		browser.event("filter", "results_showlist", null, "qbe_assetnum=DDPUMP");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		String page = browser.event("drilldown", "main_asset_location", null);
		// The dialog shows the system's locations and the pump at its own location, but not DDFAN,
		// whose location is not chosen.
		assertTrue(page, page.contains("DDPLANT") && page.contains("DDBLDG2") && page.contains("DDPUMP Feed pump") && !page.contains("DDFAN"));
		page = browser.event("selectnode", "drilldown_locations", "LOCATIONS:" + bldg2);
		// Choosing DDBLDG2 swaps the asset list: the fan appears and the pump leaves.
		assertTrue(page, page.contains("DDFAN Exhaust fan") && !page.contains("DDPUMP Feed pump"));
		page = browser.event("dialogok", "drilldown_ok", null);
		// OK closes the dialog and writes DDBLDG2 into the field.
		assertTrue(page, page.contains("value=\"DDBLDG2\"") && !page.contains("class=\"dialog\""));
		// smart fill: part of one location fills it; part of several opens its lookup over those
		page = browser.event("setvalue", "main_asset_location-tb", "DDRO");
		// "DDRO" matches DDROOM alone, so the field takes that value without a lookup.
		assertTrue(page, page.contains("value=\"DDROOM\""));
		page = browser.event("setvalue", "main_asset_location-tb", "DDBLDG");
		// "DDBLDG" matches both buildings, so the lookup lists them; the absence of Pump room
		// shows that non-matching locations are left out.
		assertTrue(page, page.contains("<div id=\"locationlookup\" class=\"dialog\">") && page.contains("Boiler house") && !page.contains("Pump room"));
		page = browser.event("selectrecord", "locationlookup_locations", null, "row=0");
		// The test expects row 0 of the lookup to be DDBLDG1; choosing it fills the field and
		// closes the lookup.
		assertTrue(page, page.contains("value=\"DDBLDG1\"") && !page.contains("class=\"dialog\""));
	}
}
