/*
 * Seeds a class tree in which SSCENTRIF sits below SSPUMPS, a separate SSMOTORS, and an SSWOONLY
 * class used only with work orders, plus one asset each in SSCENTRIF and SSMOTORS. The test opens
 * the classification search from the assets list and checks that only classes used with assets are
 * listed. It then chooses SSPUMPS through its row link and expects the asset of the child class,
 * but not the motor. The ancestor rows are what tie a parent class to the assets of its children.
 */
package psdi.webclient.beans.common;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The assets list searched by classification: the class chosen in the classification dialog
 * (SearchSpecBean, over the class structures used with assets) lists the assets of that class and
 * of the classes below it, and shows its hierarchy path.
 */
public class SearchSpecTest
{
	@Test
	public void listAssetsOfClassification() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('SSORG', 'SSSET', 'USD')");
		s.execute("insert into site (siteid, orgid) values ('SSSITE', 'SSORG')");
		// In Java source "\\" is one backslash, so the child's path reads "SSPUMPS \ SSCENTRIF".
		s.execute("insert into classstructure (classstructureid, hierarchypath, parent, classstructureuid) values"
				+ " ('SSPUMPS', 'SSPUMPS', null, classstructureseq.nextval), ('SSCENTRIF', 'SSPUMPS \\ SSCENTRIF', 'SSPUMPS', classstructureseq.nextval),"
				+ " ('SSMOTORS', 'SSMOTORS', null, classstructureseq.nextval), ('SSWOONLY', 'SSWOONLY', null, classstructureseq.nextval)");
		// each class's path is made of its classifications (FldClassStructureHierarchyPath)
		s.execute("update classstructure set classificationid = classstructureid where classstructureid like 'SS%'");
		// The dialog offers classes used with ASSET, so SSWOONLY, which is used only with
		// WORKORDER, must not appear.
		s.execute("insert into classusewith (classstructureid, objectname, classusewithid) values ('SSPUMPS', 'ASSET', classusewithseq.nextval),"
				+ " ('SSCENTRIF', 'ASSET', classusewithseq.nextval), ('SSMOTORS', 'ASSET', classusewithseq.nextval), ('SSWOONLY', 'WORKORDER', classusewithseq.nextval)");
		// Each class is its own ancestor at level 0, and SSCENTRIF also has SSPUMPS at level 1;
		// that row lets SSA1 match a search on SSPUMPS.
		s.execute("insert into classancestor (classstructureid, ancestor, hierarchylevels, classancestorid) values"
				+ " ('SSPUMPS', 'SSPUMPS', 0, classancestorseq.nextval), ('SSCENTRIF', 'SSCENTRIF', 0, classancestorseq.nextval),"
				+ " ('SSCENTRIF', 'SSPUMPS', 1, classancestorseq.nextval), ('SSMOTORS', 'SSMOTORS', 0, classancestorseq.nextval)");
		// SSA1 is in the child class SSCENTRIF, and SSA2 is in the unrelated SSMOTORS.
		s.execute("insert into asset (assetnum, siteid, orgid, description, classstructureid, status, assetid) values"
				+ " ('SSA1', 'SSSITE', 'SSORG', 'Feed pump', 'SSCENTRIF', 'OPERATING', assetseq.nextval),"
				+ " ('SSA2', 'SSSITE', 'SSORG', 'Fan motor', 'SSMOTORS', 'OPERATING', assetseq.nextval)");
		c.commit();
		c.close();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "asset");
		String page = browser.event("searchspec", "results_classify", null);
		assertTrue(page, page.contains("SSMOTORS") && !page.contains("SSWOONLY"));
		// the row's link chooses its class
		java.util.regex.Matcher row = java.util.regex.Pattern.compile("targetid=searchspec_classes&amp;uisessionid=1&amp;row=(\\d+)\">SSPUMPS<").matcher(page);
		// The pattern includes uisessionid=1 literally, so it only matches links of that session
		// id.
		assertTrue(page, row.find());
		page = browser.event("selectrecord", "searchspec_classes", null, "row=" + row.group(1));
		// SSA1 is listed through its class's ancestor SSPUMPS, SSA2 is left out, and the chosen
		// class's path is shown.
		assertTrue(page, page.contains("SSA1") && !page.contains("SSA2") && page.contains("SSPUMPS"));
	}
}
