package psdi.iface.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The data import of an application (the record behind ImportBean): a flat file with its own
 * delimiter and text qualifier is loaded through the application's object structure, one
 * transaction a record; a record that fails is a warning and the others are kept.
 */
public class MaxIfaceLoadTest
{
	@Test
	public void flatFileIsImportedThroughTheAppsStructure() throws Exception
	{
		MXServerFixture.start();
		MaxIfaceLoadSetRemote set = (MaxIfaceLoadSetRemote) MXServer.getMXServer().getMboSet("MAXIFACELOAD", MXServerFixture.admin());
		// setImportExport fills the new record from the PERSON application, so its object
		// structure is already set when the test checks it.
		set.setImportExport("IFIMPORT", "PERSON", "PERSON", true, 0);
		MaxIfaceLoadRemote load = (MaxIfaceLoadRemote) set.getMbo(0);
		assertEquals("MXPERSON", load.getString("intobjectname"));
		// These two values override the defaults for this file only. The file's lines are parsed
		// with ';' and "'".
		load.setValue("delimiter", ";");
		load.setValue("textqualifier", "'");

		// A header and three data lines. 'Imported; first' must stay one field because its ';' is
		// inside the qualifier. IMPP3's value is 300 characters long.
		String file = "PERSONID;DISPLAYNAME\nIMPP1;'Imported; first'\nIMPP2;Second\nIMPP3;'" + "x".repeat(300) + "'\n";
		// 3 counts the data lines; the header line is not one of them.
		assertEquals(3, load.importData(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8))));

		assertEquals("Imported; first", DBManager.query("select displayname from person where personid = 'IMPP1'").get(0)[0]);
		assertEquals(1, DBManager.query("select personid from person where personid = 'IMPP2'").size());
		// The two stored persons are checked above, and the run still ends with a warning on the
		// set.
		assertTrue(set.hasWarnings());
	}
}
