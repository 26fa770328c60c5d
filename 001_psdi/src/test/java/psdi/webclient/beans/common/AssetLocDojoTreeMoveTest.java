package psdi.webclient.beans.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * An asset node of the drilldown tree (AssetLocDojoTreeBean) dropped on a location node opens the
 * move dialog drilldown_moveswap; its OK moves the asset to that location.
 */
public class AssetLocDojoTreeMoveTest
{
	@Test
	public void dropAssetOnLocationMovesIt() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('TMORG', 'TMSET', 'USD')");
		s.execute("insert into site (siteid, orgid) values ('TMSITE', 'TMORG')");
		s.execute("insert into locsystem (systemid, siteid, orgid, primarysystem, locsystemid) values ('TMSYS', 'TMSITE', 'TMORG', 1, locsystemseq.nextval)");
		s.execute("insert into locations (location, siteid, orgid, description, status, locationsid) values"
				+ " ('TMPLANT', 'TMSITE', 'TMORG', 'Plant', 'OPERATING', locationsseq.nextval), ('TMSTORE', 'TMSITE', 'TMORG', 'Store', 'OPERATING', locationsseq.nextval)");
		s.execute("insert into lochierarchy (location, parent, systemid, siteid, orgid, children, lochierarchyid) values"
				+ " ('TMPLANT', null, 'TMSYS', 'TMSITE', 'TMORG', 1, lochierarchyseq.nextval), ('TMSTORE', 'TMPLANT', 'TMSYS', 'TMSITE', 'TMORG', 0, lochierarchyseq.nextval)");
		s.execute("insert into asset (assetnum, siteid, orgid, description, location, status, assetid) values"
				+ " ('TMPUMP', 'TMSITE', 'TMORG', 'Spare pump', 'TMPLANT', 'OPERATING', assetseq.nextval)");
		ResultSet rs = s.executeQuery("select (select lochierarchyid from lochierarchy where location = 'TMSTORE'), (select assetid from asset where assetnum = 'TMPUMP') from dual");
		rs.next();
		long store = rs.getLong(1);
		long pump = rs.getLong(2);
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "asset");
		browser.event("filter", "results_showlist", null, "qbe_assetnum=TMPUMP");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("extended_drilldown", "main_drilldown", null);
		browser.event("copynode", "extended_drilldown", "ASSET:" + pump);
		String page = browser.event("pastenode", "extended_drilldown", "LOCHIERARCHY:" + store);
		assertTrue(page, page.contains("drilldown_moveswap_ok"));
		browser.event("dialogok", "drilldown_moveswap_ok", null);
		rs = s.executeQuery("select location from asset where assetnum = 'TMPUMP'");
		rs.next();
		assertEquals("TMSTORE", rs.getString(1));
		c.close();
	}
}
