/*
 * Exercises the bulletin board's attachment dialog with UIClient events, pointing the default
 * attachment folder at a temporary directory through a JVM system property and registering that
 * directory as a doclink path in the server config. The first test uploads a refused file type and
 * an accepted text file, attaches an existing file by path without upload, saves, checks the
 * DOCINFO and DOCLINKS rows and the bytes on disk, then has a second client follow the rendered
 * links to download both files. The second test places the default folder below a regular file so
 * the upload cannot be written. Each test clears the system property in a finally block, so a
 * failed assertion does not leave it set for later tests in the same JVM.
 */
package psdi.webclient.beans.doclinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * A file uploaded through the bulletin board's attachments dialog is written to the attachments
 * folder, linked to the message (DOCLINKS, DOCINFO) and downloads through its secured link once
 * saved; one not uploaded is attached at the address given.
 */
public class RegisterDocBeanTest
{
	@Test
	public void uploadedFileIsAttachedAndDownloads() throws Exception
	{
		MXServer mx = MXServerFixture.start();
		Path root = Files.createTempDirectory("doclinks");
		System.setProperty("mxe.doclink.doctypes.defpath", root.resolve("default").toString());
		// The doclink path entry is a pair separated by '=', with the temporary root on both
		// sides.
		mx.getConfig().setProperty("mxe.doclink.path01", root + "=" + root);
		MboSetRemote messages = mx.getMboSet("BULLETINBOARD", MXServerFixture.admin());
		// The message is made and saved through the server API first, so the subject filter finds
		// it at row 0.
		messages.add().setValue("subject", "Upload");
		messages.save();

		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "bboard");
		browser.event("filter", "results_showlist", null, "qbe_subject=Upload");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("showmenu", "bboard_actions", null);
		browser.event("click", "mainrec_menus", "ADDATTACH_OPTION");
		browser.event("setvalue", "addattach_description", "Agenda");
		browser.event("setvalue", "addattach_upload", "Y");
		String page;
		try
		{
			// An exe upload must be refused with a message and must leave no run.exe in the
			// default folder.
			page = browser.upload("dialogok", "addattach_file", "run.exe", "MZ");
			assertTrue(page, page.contains("Files of type exe cannot be attached"));
			assertTrue(!Files.exists(root.resolve("default").resolve("run.exe")));
			browser.event("dialogclose", "messagebox1_ok", null);
			page = browser.upload("dialogok", "addattach_file", "agenda.txt", "Nine o'clock: the plan.");
			// not saved yet, the row holds the name the file was sent by, which no folder serves: no link
			assertTrue(page, page.contains(">agenda.txt<") && !page.contains("class=\"attachment\""));
		}
		finally
		{
			// The upload's target path is fixed when the file is sent: the property is cleared
			// before the save, yet the stored urlname still lies under root/default.
			System.clearProperty("mxe.doclink.doctypes.defpath");
		}
		// a file not uploaded is attached at the address given
		Files.writeString(root.resolve("minutes.txt"), "Minutes: all agreed.");
		browser.event("showmenu", "bboard_actions", null);
		browser.event("click", "mainrec_menus", "ADDATTACH_OPTION");
		browser.event("setvalue", "addattach_description", "Minutes");
		// With upload set to N, the urlname field gives the file's location and the dialogok sends
		// no file content.
		browser.event("setvalue", "addattach_upload", "N");
		browser.event("setvalue", "addattach_urlname", root.resolve("minutes.txt").toString());
		browser.event("dialogok", "addattach_file", null);
		// A single save stores both the Agenda and Minutes attachments; only now does the uploaded
		// row carry its stored path.
		page = browser.event("save", null, null);
		assertEquals(root.resolve("minutes.txt").toString(), DBManager.query("select i.urlname from docinfo i where i.description = 'Minutes'").get(0)[0]);

		// The join ties the link to its DOCINFO row and to the message by bulletinboardid, so only
		// the Agenda document of the Upload message matches; get(0) throws if nothing does.
		Object[] doc = DBManager.query("select i.urlname, i.description from doclinks l, docinfo i, bulletinboard b "
				+ "where l.docinfoid = i.docinfoid and l.ownertable = 'BULLETINBOARD' and l.ownerid = b.bulletinboardid and b.subject = 'Upload' and i.description = 'Agenda'").get(0);
		assertEquals("Agenda", doc[1]);
		// The stored urlname is the full path under the default folder, not just the name the file
		// was sent by.
		assertEquals(root.resolve("default").resolve("agenda.txt").toString(), doc[0]);
		assertEquals("Nine o'clock: the plan.", Files.readString(Path.of((String) doc[0])));

		// A new client with its own session reads the saved message, so the links are rendered
		// after the save from the stored rows.
		UIClient reader = new UIClient();
		reader.login("maxadmin", "maxadmin");
		reader.event("loadapp", null, "bboard");
		reader.event("filter", "results_showlist", null, "qbe_subject=Upload");
		page = reader.event("selectrecord", "results_showlist", null, "row=0");
		// The link text must be the stored path, quoted for the regex; group 1 captures the href,
		// whose HTML-escaped &amp; is turned back into & before the request.
		Matcher m = Pattern.compile("<a class=\"attachment\" href=\"([^\"]*)\">" + Pattern.quote((String) doc[0]) + "</a>").matcher(page);
		assertTrue(page, m.find());
		HttpResponse<byte[]> r = reader.send(m.group(1).replace("&amp;", "&"), null);
		assertEquals(200, r.statusCode());
		assertEquals("Nine o'clock: the plan.", new String(r.body(), StandardCharsets.UTF_8));
		m = Pattern.compile("<a class=\"attachment\" href=\"([^\"]*)\">" + Pattern.quote(root.resolve("minutes.txt").toString()) + "</a>").matcher(page);
		assertTrue(page, m.find());
		assertEquals("Minutes: all agreed.", new String(reader.send(m.group(1).replace("&amp;", "&"), null).body(), StandardCharsets.UTF_8));
	}

	@Test
	public void fileThatCannotBeWrittenIsNotAttached() throws Exception
	{
		MXServer mx = MXServerFixture.start();
		// The file "full" is a regular file, so the default folder resolved beneath it cannot be
		// created as a directory and the upload cannot be written.
		Path file = Files.writeString(Files.createTempDirectory("doclinks").resolve("full"), "no folder");
		System.setProperty("mxe.doclink.doctypes.defpath", file.resolve("default").toString());
		MboSetRemote messages = mx.getMboSet("BULLETINBOARD", MXServerFixture.admin());
		messages.add().setValue("subject", "Unwritten");
		messages.save();

		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "bboard");
		browser.event("filter", "results_showlist", null, "qbe_subject=Unwritten");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("showmenu", "bboard_actions", null);
		browser.event("click", "mainrec_menus", "ADDATTACH_OPTION");
		browser.event("setvalue", "addattach_upload", "Y");
		try
		{
			String page = browser.upload("dialogok", "addattach_file", "agenda.txt", "Nine o'clock: the plan.");
			// The refusal must carry this message code; after it is closed, the attachment dialog
			// must still be open with no agenda.txt row.
			assertTrue(page, page.contains("BMXAA1825E"));
			page = browser.event("dialogclose", "messagebox1_ok", null);
			assertTrue(page, page.contains("<div id=\"addattach\" class=\"dialog\">") && !page.contains(">agenda.txt<"));
		}
		finally
		{
			System.clearProperty("mxe.doclink.doctypes.defpath");
		}
	}
}
