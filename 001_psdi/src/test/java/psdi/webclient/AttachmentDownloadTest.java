/*
 * Tests that a record's attachment downloads only through the secured link the UI renders for it.
 * Each test makes a temporary folder, maps it to a URL prefix through an mxe.doclink.pathNN
 * property of the shared fixture server, and saves a bulletin board message with DOCLINKS rows
 * whose urlname starts with that prefix. It then drives the bulletin board app through UIClient,
 * pulls the attachment's href out of the rendered page, and requests it. The first test checks who
 * may open the link; the second checks that prefixes of equal length each resolve to their own
 * folder.
 */
package psdi.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * An attachment of a record downloads through the secured attachment servlet
 * (RedirectServlet): the link the attachments table shows works for the user and session that
 * got it; another session, a request without a session and a forged token are refused (403).
 */
public class AttachmentDownloadTest
{
    @Test
    public void downloadAttachmentByItsSecuredLink() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        Path root = Files.createTempDirectory("doclinks");
        Files.writeString(root.resolve("notice.txt"), "The server stops at noon.");
        mx.getConfig().setProperty("mxe.doclink.path01", root + "=http://localhost/doclinks");
        MboSetRemote messages = mx.getMboSet("BULLETINBOARD", MXServerFixture.admin());
        MboRemote message = messages.add();
        message.setValue("subject", "Maintenance");
        // The link is added to the message's DOCLINKS child set, so the one save of the parent set
        // stores both.
        MboRemote link = message.getMboSet("DOCLINKS").add();
        link.setValue("description", "Notice");
        link.setValue("urlname", "http://localhost/doclinks/notice.txt");
        // Saved before the browser signs in, so the app's list can read the message from the
        // database.
        messages.save();

        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "bboard");
        // Filtering on the subject narrows the list so that row=0 selects this message.
        browser.event("filter", "results_showlist", null, "qbe_subject=Maintenance");
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // The anchor text is the stored urlname; the captured href is the secured link that the
        // test requests.
        Matcher m = Pattern.compile("<a class=\"attachment\" href=\"([^\"]*)\">http://localhost/doclinks/notice.txt</a>").matcher(page);
        assertTrue(page, m.find());
        // The page escapes & inside the href, so it is unescaped to get the URL a browser would
        // request.
        String url = m.group(1).replace("&amp;", "&");
        HttpResponse<byte[]> r = browser.send(url, null);
        assertEquals(200, r.statusCode());
        assertEquals("The server stops at noon.", new String(r.body(), StandardCharsets.UTF_8));

        // refused (403): in another session, without a session, with a forged token
        UIClient other = new UIClient();
        other.login("maxadmin", "maxadmin");
        // Same user, new client and thus a new session: the link is tied to the session that got
        // it, not only to the user.
        assertEquals(403, other.send(url, null).statusCode());
        // A fresh client never signs in, so it sends no session cookie.
        HttpResponse<byte[]> noSession = new UIClient().send(url, null);
        assertEquals(403, noSession.statusCode());
        assertTrue(new String(noSession.body(), StandardCharsets.UTF_8).contains("You are not authorized to open this attachment."));
        // Only the file parameter is replaced, with the session kept, so the refusal comes from
        // the token check alone.
        assertEquals(403, browser.send(url.replaceFirst("file=[^&]*", "file=AAAA"), null).statusCode());
    }

    /**
     * Two folders whose URL prefixes have the same length: each address is served from the
     * folder its own prefix maps to.
     */
    @Test
    public void downloadFromTheFolderOfItsPrefix() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        Path root = Files.createTempDirectory("doclinks");
        Files.createDirectories(root.resolve("a"));
        Files.createDirectories(root.resolve("b"));
        Files.writeString(root.resolve("a/plan.txt"), "Plan A");
        Files.writeString(root.resolve("b/plan.txt"), "Plan B");
        // Previous values are kept so the finally block can put them back on the server that later
        // tests share.
        String path01 = mx.getConfig().getProperty("mxe.doclink.path01");
        String path02 = mx.getConfig().getProperty("mxe.doclink.path02");
        // Both prefixes are 20 characters long, so matching by length alone could not tell the two
        // folders apart.
        mx.getConfig().setProperty("mxe.doclink.path01", root.resolve("a") + "=http://localhost/dla");
        mx.getConfig().setProperty("mxe.doclink.path02", root.resolve("b") + "=http://localhost/dlb");
        try
        {
            MboSetRemote messages = mx.getMboSet("BULLETINBOARD", MXServerFixture.admin());
            MboRemote message = messages.add();
            message.setValue("subject", "Two plans");
            // Two attachments with the same file name, plan.txt, each under its own prefix.
            for (String url : new String[] { "http://localhost/dla/plan.txt", "http://localhost/dlb/plan.txt" })
            {
                MboRemote link = message.getMboSet("DOCLINKS").add();
                link.setValue("description", "Plan");
                link.setValue("urlname", url);
            }
            messages.save();

            UIClient browser = new UIClient();
            browser.login("maxadmin", "maxadmin");
            browser.event("loadapp", null, "bboard");
            // The plus sign encodes the space of "Two plans" in the form body.
            browser.event("filter", "results_showlist", null, "qbe_subject=Two+plans");
            String page = browser.event("selectrecord", "results_showlist", null, "row=0");
            for (String folder : new String[] { "a", "b" })
            {
                Matcher m = Pattern.compile("<a class=\"attachment\" href=\"([^\"]*)\">http://localhost/dl" + folder + "/plan.txt</a>").matcher(page);
                assertTrue(page, m.find());
                HttpResponse<byte[]> r = browser.send(m.group(1).replace("&amp;", "&"), null);
                // "a" expects "Plan A": the content proves the file came from the folder of that
                // prefix.
                assertEquals("Plan " + folder.toUpperCase(), new String(r.body(), StandardCharsets.UTF_8));
            }
        }
        finally
        {
            // Restored in finally, so a failing assertion still leaves the paths as they were.
            mx.getConfig().setProperty("mxe.doclink.path01", path01);
            mx.getConfig().setProperty("mxe.doclink.path02", path02);
        }
    }
}
