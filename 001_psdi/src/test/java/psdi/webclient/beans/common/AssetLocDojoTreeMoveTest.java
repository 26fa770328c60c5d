/*
 * Seeds one organization and site with a location system that holds a plant, two child locations
 * under it and a spare pump at the plant, committed once for the whole class. Each test then
 * drives the asset app over HTTP: it opens the pump's drilldown, copies one tree node, pastes it
 * onto another, confirms the move dialog and reads the result back from the database. Tree nodes
 * are named as a table and a key, such as "ASSET:" plus the assetid or "LOCHIERARCHY:" plus the
 * lochierarchyid. Neither move changes a row that the other test looks up.
 */
package psdi.webclient.beans.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * A node of the drilldown tree (AssetLocDojoTreeBean) dropped on another opens a move dialog
 * (drilldown_moveswap for an asset, drilldown_movelocation for a location); its OK moves the node
 * under the target.
 */
public class AssetLocDojoTreeMoveTest
{
	/**
	 * Runs once before both tests, so the rows are shared; the ids come from sequences, so tests
	 * find them by name rather than by number.
	 */
	@BeforeClass
	public static void hierarchy() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		// The organization and site come first because every later row names them.
		s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('TMORG', 'TMSET', 'USD')");
		s.execute("insert into site (siteid, orgid) values ('TMSITE', 'TMORG')");
		s.execute("insert into locsystem (systemid, siteid, orgid, primarysystem, locsystemid) values ('TMSYS', 'TMSITE', 'TMORG', 1, locsystemseq.nextval)");
		s.execute("insert into locations (location, siteid, orgid, description, status, locationsid) values ('TMPLANT', 'TMSITE', 'TMORG', 'Plant', 'OPERATING', locationsseq.nextval),"
				+ " ('TMSTORE', 'TMSITE', 'TMORG', 'Store', 'OPERATING', locationsseq.nextval), ('TMYARD', 'TMSITE', 'TMORG', 'Yard', 'OPERATING', locationsseq.nextval)");
		// TMPLANT is the root (null parent, children 1); TMSTORE and TMYARD are its leaves, so
		// both drops move a node to a sibling branch.
		s.execute("insert into lochierarchy (location, parent, systemid, siteid, orgid, children, lochierarchyid) values ('TMPLANT', null, 'TMSYS', 'TMSITE', 'TMORG', 1, lochierarchyseq.nextval),"
				+ " ('TMSTORE', 'TMPLANT', 'TMSYS', 'TMSITE', 'TMORG', 0, lochierarchyseq.nextval), ('TMYARD', 'TMPLANT', 'TMSYS', 'TMSITE', 'TMORG', 0, lochierarchyseq.nextval)");
		// The pump starts at TMPLANT, so a move to TMSTORE is a visible change.
		s.execute("insert into asset (assetnum, siteid, orgid, description, location, status, assetid) values"
				+ " ('TMPUMP', 'TMSITE', 'TMORG', 'Spare pump', 'TMPLANT', 'OPERATING', assetseq.nextval)");
		// The rows must be committed so that the server's own connections and query can see them.
		c.commit();
		c.close();
	}

	/**
	 * Returns column one of the first row as text, so a numeric id comes back as the digits that a
	 * node name appends.
	 */
	private static String query(String sql) throws Exception
	{
		Connection c = DBManager.server().newConnection();
		ResultSet rs = c.createStatement().executeQuery(sql);
		rs.next();
		String value = rs.getString(1);
		c.close();
		return value;
	}

	/** Drops node on target in the drilldown of the asset TMPUMP, then OK of the dialog that opens. */
	private static void drop(String node, String target, String dialog) throws Exception
	{
		// A fresh client signs in for each call, so no UI state passes between the two tests.
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "asset");
		browser.event("filter", "results_showlist", null, "qbe_assetnum=TMPUMP");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("extended_drilldown", "main_drilldown", null);
		browser.event("copynode", "extended_drilldown", node);
		// Pasting onto the target is the drop; the page must offer the dialog's OK, for example
		// drilldown_moveswap_ok.
		String page = browser.event("pastenode", "extended_drilldown", target);
		assertTrue(page, page.contains(dialog + "_ok"));
		// The outcome is checked in the database, not on the page.
		browser.event("dialogok", dialog + "_ok", null);
	}

	@Test
	public void dropAssetOnLocationMovesIt() throws Exception
	{
		drop("ASSET:" + query("select assetid from asset where assetnum = 'TMPUMP'"),
				"LOCHIERARCHY:" + query("select lochierarchyid from lochierarchy where location = 'TMSTORE'"), "drilldown_moveswap");
		// The asset's location column now names the target location.
		assertEquals("TMSTORE", query("select location from asset where assetnum = 'TMPUMP'"));
	}

	@Test
	public void dropLocationOnLocationMovesIt() throws Exception
	{
		drop("LOCHIERARCHY:" + query("select lochierarchyid from lochierarchy where location = 'TMYARD'"),
				"LOCHIERARCHY:" + query("select lochierarchyid from lochierarchy where location = 'TMSTORE'"), "drilldown_movelocation");
		// The hierarchy parent of TMYARD changes from TMPLANT to TMSTORE.
		assertEquals("TMSTORE", query("select parent from lochierarchy where location = 'TMYARD'"));
	}
}
