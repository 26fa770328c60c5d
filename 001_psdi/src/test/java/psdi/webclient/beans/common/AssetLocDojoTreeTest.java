/*
 * Each test seeds its own organization, site, location systems, locations, hierarchy and assets
 * under a distinct prefix, then drives the asset app's extended drilldown over HTTP and checks the
 * HTML it returns. The first test starts at a pump in a room, asks for the path to the top,
 * chooses buildings by their lochierarchyid, and follows the page's own links into the Locations
 * and Assets apps. The second test asks for all systems and expects the top of each system. The
 * follow helper turns a link's text into the next request by taking the href of the matching
 * anchor.
 */
package psdi.webclient.beans.common;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * An asset drilled down in the tree of its locations (AssetLocDojoTreeBean): the path to the top
 * opens the hierarchy down to the asset; a location chosen in the tree shows its children and
 * its details; OK then offers the chosen node's own app, which opens on the node's record.
 */
public class AssetLocDojoTreeTest
{
	@Test
	public void drillDownToChildrenOfLocation() throws Exception
	{
		// The server is started before the inserts, which use its sequences.
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('TRORG', 'TRSET', 'USD')");
		s.execute("insert into site (siteid, orgid) values ('TRSITE', 'TRORG')");
		s.execute("insert into locsystem (systemid, siteid, orgid, primarysystem, locsystemid) values ('TRSYS', 'TRSITE', 'TRORG', 1, locsystemseq.nextval)");
		s.execute("insert into locations (location, siteid, orgid, description, status, locationsid) values"
				+ " ('TRPLANT', 'TRSITE', 'TRORG', 'Plant', 'OPERATING', locationsseq.nextval), ('TRBLDG1', 'TRSITE', 'TRORG', 'Boiler house', 'OPERATING', locationsseq.nextval),"
				+ " ('TRBLDG2', 'TRSITE', 'TRORG', 'Store', 'OPERATING', locationsseq.nextval), ('TRROOM', 'TRSITE', 'TRORG', 'Pump room', 'OPERATING', locationsseq.nextval)");
		// The hierarchy is TRPLANT over TRBLDG1 and TRBLDG2, with TRROOM under TRBLDG1 only; the
		// pump sits in TRROOM and the fan in TRBLDG2.
		s.execute("insert into lochierarchy (location, parent, systemid, siteid, orgid, children, lochierarchyid) values"
				+ " ('TRPLANT', null, 'TRSYS', 'TRSITE', 'TRORG', 1, lochierarchyseq.nextval), ('TRBLDG1', 'TRPLANT', 'TRSYS', 'TRSITE', 'TRORG', 1, lochierarchyseq.nextval),"
				+ " ('TRBLDG2', 'TRPLANT', 'TRSYS', 'TRSITE', 'TRORG', 0, lochierarchyseq.nextval), ('TRROOM', 'TRBLDG1', 'TRSYS', 'TRSITE', 'TRORG', 0, lochierarchyseq.nextval)");
		s.execute("insert into asset (assetnum, siteid, orgid, description, location, status, assetid) values"
				+ " ('TRPUMP', 'TRSITE', 'TRORG', 'Feed pump', 'TRROOM', 'OPERATING', assetseq.nextval), ('TRFAN', 'TRSITE', 'TRORG', 'Fan', 'TRBLDG2', 'OPERATING', assetseq.nextval)");
		// Ordering by location puts TRBLDG1 first, so the first row is bldg1 and the second is
		// bldg2. The query runs before the commit and still sees the rows, because the same
		// connection inserted them.
		ResultSet rs = s.executeQuery("select lochierarchyid from lochierarchy where location in ('TRBLDG1', 'TRBLDG2') order by location");
		rs.next();
		long bldg1 = rs.getLong(1);
		rs.next();
		long bldg2 = rs.getLong(1);
		c.commit();
		c.close();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "asset");
		browser.event("filter", "results_showlist", null, "qbe_assetnum=TRPUMP");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		String page = browser.event("extended_drilldown", "main_drilldown", null);
		// At first only the asset's own node shows, not the root TRPLANT.
		assertTrue(page, page.contains("TRPUMP Feed pump") && !page.contains("TRPLANT"));
		page = browser.event("showPathToTop", "extended_drilldown_pathtotop", null);
		// The path to the top opens the root and its branches, so the sibling TRBLDG2 also
		// appears.
		assertTrue(page, page.contains("TRPLANT") && page.contains("TRBLDG2") && page.contains("TRROOM") && page.contains("TRPUMP Feed pump"));
		page = browser.event("selectnode", "extended_drilldown", "LOCHIERARCHY:" + bldg1);
		// With TRBLDG1 chosen, the tree shows its child TRROOM in place of TRBLDG2, and the
		// details show the building's description.
		assertTrue(page, page.contains("TRROOM") && !page.contains("TRBLDG2") && page.contains("Boiler house"));
		// The inner follow runs first: it clicks OK, and then Go To Locations on the page that OK
		// returns.
		page = follow(browser, follow(browser, page, "OK"), "Go To Locations");
		assertTrue(page, page.contains("<title>Locations</title>") && page.contains("value=\"TRBLDG1\""));
		// an asset chosen opens in the app it is chosen from, on its own record
		browser.event("loadapp", null, "asset");
		browser.event("filter", "results_showlist", null, "qbe_assetnum=TRPUMP");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("extended_drilldown", "main_drilldown", null);
		browser.event("showPathToTop", "extended_drilldown_pathtotop", null);
		// With TRBLDG2 chosen, its asset TRFAN appears as a link whose text is "TRFAN Fan".
		page = browser.event("selectnode", "extended_drilldown", "LOCHIERARCHY:" + bldg2);
		// The nesting gives the click order: the fan node, then OK, then Go To Assets.
		page = follow(browser, follow(browser, follow(browser, page, "TRFAN Fan"), "OK"), "Go To Assets");
		assertTrue(page, page.contains("<title>Assets</title>") && page.contains("value=\"TRFAN\""));
	}

	@Test
	public void showAllSystemsShowsTheTopsOfTheSystems() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('TDORG', 'TDSET', 'USD')");
		s.execute("insert into site (siteid, orgid) values ('TDSITE', 'TDORG')");
		// TASYS1 is flagged primary and TASYS2 is not, so two systems exist at the site.
		s.execute("insert into locsystem (systemid, siteid, orgid, primarysystem, locsystemid) values ('TASYS1', 'TDSITE', 'TDORG', 1, locsystemseq.nextval),"
				+ " ('TASYS2', 'TDSITE', 'TDORG', 0, locsystemseq.nextval)");
		s.execute("insert into locations (location, siteid, orgid, status, locationsid) values"
				+ " ('TAMILL', 'TDSITE', 'TDORG', 'OPERATING', locationsseq.nextval), ('TAGRID', 'TDSITE', 'TDORG', 'OPERATING', locationsseq.nextval)");
		// Each location is the top (null parent) of its own system and has no children.
		s.execute("insert into lochierarchy (location, parent, systemid, siteid, orgid, children, lochierarchyid) values"
				+ " ('TAMILL', null, 'TASYS1', 'TDSITE', 'TDORG', 0, lochierarchyseq.nextval), ('TAGRID', null, 'TASYS2', 'TDSITE', 'TDORG', 0, lochierarchyseq.nextval)");
		// The asset sits in TAMILL, so the drilldown opens inside TASYS1.
		s.execute("insert into asset (assetnum, siteid, orgid, description, location, status, assetid) values ('TAFAN', 'TDSITE', 'TDORG', 'Mill fan', 'TAMILL', 'OPERATING', assetseq.nextval)");
		c.commit();
		c.close();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "asset");
		browser.event("filter", "results_showlist", null, "qbe_assetnum=TAFAN");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("extended_drilldown", "main_drilldown", null);
		// Both tops must be listed, and the message BMXAA1826E must not appear.
		String page = browser.event("showAllSystems", "extended_drilldown_allsystems", null);
		assertTrue(page, page.contains(">TAMILL<") && page.contains(">TAGRID<") && !page.contains("BMXAA1826E"));
	}

	/** The page a link of the page leads to. */
	private static String follow(UIClient browser, String page, String text) throws Exception
	{
		// Matches href="?query">text</a> and captures the query; the text is quoted so that spaces
		// and other characters match literally.
		Matcher link = Pattern.compile("href=\"\\?([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);
		// A miss fails with the whole page as the message.
		assertTrue(page, link.find());
		// The HTML escapes ampersands, so they are decoded before the request; for example
		// event=x&amp;value=y becomes event=x&value=y.
		return browser.get("/ui/?" + link.group(1).replace("&amp;", "&"));
	}
}
