package psdi.iface.util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.webclient.UIClient;

/**
 * The command-line client posts a file of records to the started server: an XML file loaded into
 * an object structure over /oslc, signed in by the login of its address.
 */
public class HttpPostClientTest
{
	@Test
	public void fileIsPostedToTheServer() throws Exception
	{
		// The records are written to a temporary file because the client reads them from a file
		// path.
		Path file = Files.createTempFile("people", ".xml");
		Files.writeString(file, "<MXAPIPERSONSet><PERSON><PERSONID>HPC1</PERSONID><DISPLAYNAME>Posted by the client</DISPLAYNAME></PERSON></MXAPIPERSONSet>");
		// The client signs in with _lid and _lpwd in the address; no other credentials are passed.
		HttpPostClient.main(new String[] { "-uri", UIClient.base() + "/oslc/os/mxapiperson?lean=1&fileload=1&_lid=maxadmin&_lpwd=maxadmin",
				"-file", file.toString() });
		assertEquals("Posted by the client", DBManager.query("select displayname from person where personid = 'HPC1'").get(0)[0]);
	}
}
