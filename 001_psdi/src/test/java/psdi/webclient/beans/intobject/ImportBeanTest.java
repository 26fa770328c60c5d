package psdi.webclient.beans.intobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.webclient.UIClient;

/**
 * The data import dialog of the people app: a flat file uploaded to it becomes people; a preview
 * of it keeps none; the list then shows the people imported.
 */
public class ImportBeanTest
{
	@Test
	public void uploadedFileIsImported() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "person");
		browser.event("showmenu", "person_actions", null);
		browser.event("click", "mainrec_menus", "IFIMPORT_OPTION");
		// A header line and two records. The quoted field keeps its comma, so IMB1's name is
		// "Imported, one".
		String file = "PERSONID,DISPLAYNAME\nIMB1,\"Imported, one\"\nIMB2,Two\n";
		// With preview on, the file is read but nothing is saved, as the next two checks show.
		browser.event("setvalue", "ifimport_ispreview-tb", "Y");
		String page = browser.upload("loadData", "ifimport_file", "people.txt", file);
		assertTrue(page, page.contains("nothing was saved"));
		assertEquals(0, DBManager.query("select personid from person where personid in ('IMB1', 'IMB2')").size());

		// The preview results are closed and the dialog reopened before the real import.
		browser.event("dialogcancel", "ifimportpreviewresults_close", null);
		browser.event("showmenu", "person_actions", null);
		browser.event("click", "mainrec_menus", "IFIMPORT_OPTION");
		browser.event("setvalue", "ifimport_ispreview-tb", "N");
		page = browser.upload("loadData", "ifimport_file", "people.txt", file);
		assertTrue(page, page.contains("2 records were imported."));
		assertEquals("Imported, one", DBManager.query("select displayname from person where personid = 'IMB1'").get(0)[0]);
		assertEquals(1, DBManager.query("select personid from person where personid = 'IMB2'").size());
		// the app's list shows the people imported
		page = browser.event("dialogcancel", "ifimport_cancel", null);
		assertTrue(page, page.contains(">IMB1<") && page.contains(">IMB2<"));
	}

	/** The records read (readCountFile, no event of the dialog) are told when an import stops at its limit. */
	@Test
	public void limitedImportTellsTheRecordsRead() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "person");
		browser.event("showmenu", "person_actions", null);
		String page = browser.event("click", "mainrec_menus", "IFIMPORT_OPTION");
		// readCountFile must not appear among the dialog's events on the page.
		assertFalse(page, page.contains("readCountFile"));
		browser.event("setvalue", "ifimport_ispreview-tb", "N");
		// A limit of 1 stops the import after the first of the two records.
		browser.event("setvalue", "ifimport_maxcount-tb", "1");
		page = browser.upload("loadData", "ifimport_file", "people.txt", "PERSONID,DISPLAYNAME\nX12I1,One\nX12I2,Two\n");
		// The message counts 2 lines for the file's two records, leaving the header line out.
		assertTrue(page, page.contains("1 records were imported; the import stops at that number, the file has 2 lines."));
		assertEquals(1, DBManager.query("select personid from person where personid in ('X12I1', 'X12I2')").size());
	}
}
