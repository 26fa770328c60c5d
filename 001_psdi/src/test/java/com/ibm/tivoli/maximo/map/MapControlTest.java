/*
 * Seeds, once and through SQL, a site, a user in the MAXADMIN group, map tip defaults, a MAPVIEW
 * app with a map control and two dialogs, work orders with positions and assignment statuses,
 * labor and crew positions and a scheduling project. It then saves an active map for that site
 * through the MAPMANAGER set. Most tests log in as mapadmin through a UIClient, load an app and
 * send map control events, checking the returned text or the database rows against the seeded
 * data. The tests share these rows but each opens its own browser session. The last test adds its
 * own app and sets a system property that it clears in finally.
 */
package com.ibm.tivoli.maximo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The map control of an app, from the UI front: the map tip menus of the active map of the
 * user's site, as the map asks for them.
 */
public class MapControlTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		UIClient.base();
		MXServer mx = MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		// All inserts go through one raw JDBC statement and become visible to the server only at
		// the commit below. Most ids come from the database sequences.
		s.execute("insert into organization (orgid, description) values ('MCORG', 'Map control organization')");
		s.execute("insert into site (siteid, orgid, description) values ('MCSITE', 'MCORG', 'Map control site')");
		s.execute("insert into person (personid, displayname) values ('MAPADMIN', 'Map administrator')");
		// MAPADMIN copies MAXADMIN's password and type, and each test logs in as mapadmin with the
		// password maxadmin, so the tests rely on that copied value.
		s.execute("insert into maxuser (userid, loginid, personid, status, password, defsite, type, maxuserid)"
				+ " select 'MAPADMIN', 'mapadmin', 'MAPADMIN', 'ACTIVE', password, 'MCSITE', type, maxuserseq.nextval from maxuser where userid = 'MAXADMIN'");
		// Group MAXADMIN gets READ on MAPVIEW through the applicationauth row below. The SAEDIT
		// option gets no such row, which is what mapOpensADialogOnARecord relies on.
		s.execute("insert into groupuser (groupname, userid) values ('MAXADMIN', 'MAPADMIN')");
		// Templates name attributes in braces. mapTipOfARecord expects the SERVICEADDRESS one to
		// render as "Address DEPOT: Depot".
		s.execute("insert into maptipdefaults (objectname, maptiptemplate, maptipdefaultsid) values ('ASSET', '{assetnum}', maptipdefaultsseq.nextval)");
		s.execute("insert into maptipdefaults (objectname, maptiptemplate, maptipdefaultsid)"
				+ " values ('SERVICEADDRESS', 'Address {addresscode}: {description}', maptipdefaultsseq.nextval)");
		// SERVICEADDRESS is the app's main table. The id 1901 is fixed, and
		// mapOfItsOwnRecordsBeyondTheLimit uses 1902 for its own app.
		s.execute("insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('MAPVIEW', 'Service address map', 'SERVICEADDRESS', 'RUN', 1901)");
		s.execute("insert into sigoption (app, optionname, description, sigoptionid) values ('MAPVIEW', 'READ', 'Access to the app', sigoptionseq.nextval)");
		s.execute("insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'MAPVIEW', 'READ')");
		// The events below target map1 on page mainrec, and the dialog test opens sadetails and
		// saedit by these ids.
		s.execute("insert into maxpresentation (app, maxpresentationid, presentation) values ('MAPVIEW', maxpresentationseq.nextval,"
				+ " '<presentation id=\"mapview\" mboname=\"SERVICEADDRESS\" label=\"Service address map\"><page id=\"mainrec\">"
				+ "<mapcontrol id=\"map1\" height=\"400\" width=\"600\"/></page><dialog id=\"sadetails\" label=\"Address details\">"
				+ "<textbox id=\"sadetails_code\" dataattribute=\"addresscode\"/></dialog><dialog id=\"saedit\" label=\"Edit address\">"
				+ "<textbox id=\"saedit_code\" dataattribute=\"addresscode\"/></dialog></presentation>')");
		// the dialog saedit needs an option of the app that the user's group lacks
		s.execute("insert into sigoption (app, optionname, description, sigoptionid) values ('MAPVIEW', 'SAEDIT', 'Edit address', sigoptionseq.nextval)");
		// DEPOT is the record that the location, dialog and map tip tests look up by its
		// addresscode.
		s.execute("insert into serviceaddress (addresscode, orgid, siteid, description, serviceaddressid)"
				+ " values ('DEPOT', 'MCORG', 'MCSITE', 'Depot', serviceaddressseq.nextval)");
		// WO100 waits for assignment inside the map's area, WO200 outside it, WO300 is assigned
		String[][] work = { { "WO100", "42.36", "WAITASGN" }, { "WO200", "48.85", "WAITASGN" }, { "WO300", "42.37", "ASSIGNED" } };
		// Each row is wonum, latitude and status, with longitude fixed at -71.05. Against the
		// later bounds (lat 42 to 43, lng -72 to -71), WO100 and WO300 lie inside and WO200
		// outside, and only WO100 is WAITASGN.
		for (String[] w : work)
		{
			s.execute("insert into workorder (wonum, siteid, orgid, description, workorderid) values ('" + w[0]
					+ "', 'MCSITE', 'MCORG', 'Repair', workorderseq.nextval)");
			s.execute("insert into woserviceaddress (wonum, siteid, orgid, latitudey, longitudex, woserviceaddressid) values ('"
					+ w[0] + "', 'MCSITE', 'MCORG', " + w[1] + ", -71.05, woserviceaddressseq.nextval)");
			s.execute("insert into assignment (wonum, siteid, orgid, status, assignmentid) values ('" + w[0]
					+ "', 'MCSITE', 'MCORG', '" + w[2] + "', assignmentseq.nextval)");
		}
		// labor NEAR and crew CNEAR reported positions inside the map's area an hour ago, labor FAR outside it
		s.execute("insert into labor (laborcode, orgid, status, laborid) values ('NEAR', 'MCORG', 'ACTIVE', laborseq.nextval)");
		s.execute("insert into labor (laborcode, orgid, status, laborid) values ('FAR', 'MCORG', 'ACTIVE', laborseq.nextval)");
		s.execute("insert into amcrew (amcrew, orgid, amcrewid) values ('CNEAR', 'MCORG', amcrewseq.nextval)");
		// Each entry is split on ":" into refobject, keyvalue1 and latitude, with longitude -71.5.
		// NEAR at 42.5 and CNEAR at 42.6 fall in the bounds used later, while FAR at 48.85 does
		// not.
		for (String p : new String[] { "LABOR:NEAR:42.5", "LABOR:FAR:48.85", "AMCREW:CNEAR:42.6" })
			s.execute("insert into lbslocation (refobject, keyvalue1, keyvalue2, latitude, longitude, lastupdate, lbslocationid) values ('"
					+ p.split(":")[0] + "', '" + p.split(":")[1] + "', 'MCORG', " + p.split(":")[2]
					+ ", -71.5, current_timestamp - interval '1' hour, lbslocationseq.nextval)");
		// a dispatcher's scheduling project holding WO100 and WO300
		s.execute("insert into skdproject (skdprojectid, name, orgid, siteid) values (9101, 'DISPATCH', 'MCORG', 'MCSITE')");
		// The fixed project id 9101 is reopened by unassignedWorkOfTheDispatchersProject.
		// Activities point at work orders by workorderid, and WO200 is left out.
		s.execute("insert into skdactivity (skdprojectid, objectname, objectid) select 9101, 'WORKORDER', workorderid"
				+ " from workorder where wonum in ('WO100', 'WO300')");
		c.commit();
		c.close();
		// The cached site data is reloaded so that MCSITE, inserted directly, is known before the
		// map's site row refers to it.
		mx.getFromMaximoCache("SITE").reload();

		// The map is built through the business objects and saved once. Its site row sets x -71.15
		// and y 42.25, which mapShownOnThePage reads back as lng and lat.
		MboSetRemote maps = mx.getMboSet("MAPMANAGER", MXServerFixture.admin());
		MboRemote map = maps.add();
		map.setValue("mapname", "STREETS");
		map.setValue("mapprovider", "GMAPS");
		map.setValue("gmapsapikey", "local");
		map.setValue("active", true);
		MboRemote site = map.getMboSet("MAPSITES").add();
		site.setValue("siteid", "MCSITE");
		site.setValue("initialx", -71.15);
		site.setValue("initialy", 42.25);
		maps.save();
	}

	@Test
	public void mapTipMenusOfTheSitesMap() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "mapview");
		// The answer is JSON text, and the check looks for the ASSET entry's first item and a
		// drilldown dialog id.
		String menus = browser.event("loadMenuItems", "map1", null);
		assertTrue(menus, menus.contains("\"ASSET\":[{\"name\":\"Asset Details\"") && menus.contains("\"dialogid\":\"drilldown\""));
	}

	@Test
	public void mapShownOnThePage() throws Exception
	{
		// the page writes the map's configuration for the user's site and the map's script, which the web application serves
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		String page = browser.event("loadapp", null, "mapview");
		// The lazy group 1 takes the JSON inside the mapconf script tag, and group 2 takes the src
		// of the script tag for map1 that follows it.
		Matcher map = Pattern.compile("<script type=\"application/json\" class=\"mapconf\">(.*?)</script><script src=\"([^\"]+)\" data-targetid=\"map1\"").matcher(page);
		assertTrue(page, map.find());
		JSONObject start = (JSONObject) JSONObject.parse(map.group(1)).get("initialLocation");
		assertEquals(42.25, ((Number) start.get("lat")).doubleValue(), 1e-9);
		assertEquals(-71.15, ((Number) start.get("lng")).doubleValue(), 1e-9);
		// The script fetched from that src must contain setCurrentSALocation, the event that
		// mapSetsTheRecordsLocation sends.
		assertTrue(browser.get(map.group(2)).contains("setCurrentSALocation"));
	}

	@Test
	public void mapSetsTheRecordsLocation() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "mapview");
		Object depot = DBManager.query("select serviceaddressid from serviceaddress where addresscode = 'DEPOT'").get(0)[0];
		// DEPOT is made the current record, so setCurrentSALocation writes to it.
		browser.event("movetorecordbyid", null, depot.toString());
		// a place that is no number is refused with its message, and nothing of it is taken
		String page = browser.event("setCurrentSALocation", "map1", "{\"lat\":\"abc\",\"lng\":-71.05,\"formattedaddress\":\"9 Wrong St\"}");
		assertTrue(page, page.contains("abc is not a valid number."));
		// A second call with numeric values is taken. The row then holds 42.36, -71.05 and "1
		// Harbour St", not the refused "9 Wrong St".
		browser.event("setCurrentSALocation", "map1", "{\"lat\":42.36,\"lng\":-71.05,\"formattedaddress\":\"1 Harbour St\"}");
		Object[] row = DBManager.query("select latitudey, longitudex, formattedaddress from serviceaddress where addresscode = 'DEPOT'").get(0);
		assertEquals(42.36, ((Number) row[0]).doubleValue(), 1e-9);
		assertEquals(-71.05, ((Number) row[1]).doubleValue(), 1e-9);
		assertEquals("1 Harbour St", row[2]);
	}

	@Test
	public void unassignedWorkInTheMapsArea() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "mapview");
		// The box spans lat 42 to 43 and lng -72 to -71, and queryData is empty.
		String work = browser.event("refreshQueryUnassignedWork", "map1", "{\"bounds\":{\"southWest\":{\"lat\":42.0,\"lng\":-72.0},"
				+ "\"northEast\":{\"lat\":43.0,\"lng\":-71.0}},\"queryData\":{}}");
		assertTrue(work, work.contains("\"wonum\":\"WO100\"") && work.contains("\"lat\":42.36"));
		// WO200 is excluded by its position and WO300 by its ASSIGNED status.
		assertTrue(work, !work.contains("WO200") && !work.contains("WO300"));
	}

	@Test
	public void laborAndCrewsNearby() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "mapview");
		// This event takes its JSON as a URL-encoded value parameter rather than as the event
		// value.
		String nearby = browser.event("getCrewLaborByQueryParams", "map1", null, "value=" + UIClient.enc("{\"filterOption\":\"all\","
				+ "\"bounds\":{\"southWest\":{\"lat\":42.0,\"lng\":-72.0},\"northEast\":{\"lat\":43.0,\"lng\":-71.0}}}"));
		// The check !contains("FAR") covers labor FAR, whose latitude of 48.85 lies outside the
		// box.
		assertTrue(nearby, nearby.contains("\"laborcode\":\"NEAR\"") && nearby.contains("\"amcrew\":\"CNEAR\"")
				&& nearby.contains("\"lat\":42.5") && !nearby.contains("FAR"));
	}

	@Test
	public void mapOpensADialogOnARecord() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "mapview");
		Object id = DBManager.query("select serviceaddressid from serviceaddress where addresscode = 'DEPOT'").get(0)[0];
		// The dialog id, object name and object id travel as extra event parameters.
		String page = browser.event("showDialog", "map1", null, "dialogid=sadetails", "objectname=SERVICEADDRESS", "objectid=" + id);
		assertTrue(page, page.contains("id=\"sadetails\"") && page.contains("Address details"));
		page = browser.event("showDialog", "map1", null, "dialogid=saedit", "objectname=SERVICEADDRESS", "objectid=" + id);
		assertTrue(page, !page.contains("id=\"saedit\"") && page.contains("You are not authorized to open this dialog"));
	}

	@Test
	public void amountSentToTheMapWithItsFraction() throws Exception
	{
		// The asset is added but never saved. The check is that 12.5 comes back with its fraction
		// rather than rounded.
		MboRemote asset = MXServer.getMXServer().getMboSet("ASSET", MXServerFixture.admin()).add();
		asset.setValue("depstartingcostnp", 12.5);
		assertEquals(12.5, ((Number) new MapDataUtils().getInternalValue(asset, "depstartingcostnp")).doubleValue(), 1e-9);
	}

	@Test
	public void mapTipOfARecord() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "mapview");
		Object id = DBManager.query("select serviceaddressid from serviceaddress where addresscode = 'DEPOT'").get(0)[0];
		// The DEPOT id is placed unquoted as a JSON number.
		String tip = browser.event("loadMapTipTemplate", "map1", "{\"objectName\":\"SERVICEADDRESS\",\"objectId\":" + id + "}");
		assertTrue(tip, tip.startsWith("Address DEPOT: Depot"));
	}

	@Test
	public void unassignedWorkOfTheDispatchersProject() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		// the Map tab of the graphical work assignment app; other tests make projects too: open the dispatcher's own
		browser.event("loadapp", null, "gwassign");
		// 9101 is the DISPATCH project id seeded in setUp.
		browser.event("movetorecordbyid", null, "9101");
		browser.event("changetab", "maintabs", "map");
		// The Map tab's control is map_map. WO200 is not in the project and WO300 is assigned, so
		// only WO100 qualifies.
		String work = browser.event("queryUnassignedWorkDispatcher", "map_map", "{\"queryData\":{\"siteid\":\"MCSITE\"}}");
		assertTrue(work, work.contains("\"wonum\":\"WO100\"") && !work.contains("WO200") && !work.contains("WO300"));
	}

	@Test
	public void mapRefusesADialogOnTheUnsavedRecord() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "srvad");
		// INSERT adds an unsaved service address, and its SERVICEADDRESSID is read from the
		// returned page.
		String page = browser.event("INSERT", "mainrec", null);
		Matcher id = Pattern.compile("\"uid\":\\{\"name\":\"SERVICEADDRESSID\",\"value\":(\\d+)").matcher(page);
		assertTrue(page, id.find());
		// The dialog is asked for on that unsaved id through the srvad map control main_map.
		page = browser.event("showDialog", "main_map", null, "dialogid=sadetails", "objectname=SERVICEADDRESS", "objectid=" + id.group(1));
		assertTrue(page, page.contains("Save the record before you open it from the map."));
	}

	@Test
	public void mapShownWithNoRecord() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("mapadmin", "maxadmin");
		browser.event("loadapp", null, "srvad");
		// Filtering on a code that matches nothing leaves no record, yet the main tab must still
		// render the map configuration.
		browser.event("filter", "results_showlist", null, "qbe_addresscode=NOSUCH");
		String page = browser.event("changetab", "main", "main");
		assertTrue(page, page.contains("class=\"mapconf\">"));
	}

	@Test
	public void mapOfItsOwnRecordsBeyondTheLimit() throws Exception
	{
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		// This app's map control mapall_map is bound to SERVICEADDRESS and has no size.
		s.execute("insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('MAPALL', 'All addresses map', 'SERVICEADDRESS', 'RUN', 1902)");
		s.execute("insert into sigoption (app, optionname, description, sigoptionid) values ('MAPALL', 'READ', 'Access to the app', sigoptionseq.nextval)");
		s.execute("insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'MAPALL', 'READ')");
		s.execute("insert into maxpresentation (app, maxpresentationid, presentation) values ('MAPALL', maxpresentationseq.nextval,"
				+ " '<presentation id=\"mapall\" mboname=\"SERVICEADDRESS\" label=\"All addresses map\"><page id=\"mainrec\">"
				+ "<mapcontrol id=\"mapall_map\" mboname=\"SERVICEADDRESS\"/></page></presentation>')");
		c.commit();
		c.close();
		// the map's own records (the addresses) are more than it shows at once: the map is shown, with none of them
		System.setProperty("mxe.map.queryLimit", "0");
		try
		{
			UIClient browser = new UIClient();
			browser.login("mapadmin", "maxadmin");
			String page = browser.event("loadapp", null, "mapall");
			assertTrue(page, page.contains("class=\"mapconf\">"));
		}
		finally
		{
			System.clearProperty("mxe.map.queryLimit");
		}
	}
}
