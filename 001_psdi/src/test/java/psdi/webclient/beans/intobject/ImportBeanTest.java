package psdi.webclient.beans.intobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.webclient.UIClient;

/**
 * The data import dialog of the people app: a flat file uploaded to it becomes people.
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
		String page = browser.upload("loadData", "ifimport_file", "people.txt", "PERSONID,DISPLAYNAME\nIMB1,\"Imported, one\"\nIMB2,Two\n");
		assertTrue(page, page.contains("2 records were imported."));
		assertEquals("Imported, one", DBManager.query("select displayname from person where personid = 'IMB1'").get(0)[0]);
		assertEquals(1, DBManager.query("select personid from person where personid = 'IMB2'").size());
	}
}
