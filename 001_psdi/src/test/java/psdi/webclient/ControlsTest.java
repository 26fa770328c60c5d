package psdi.webclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The controls of a page as the browser uses them: a push button shows its action menu
 * (Menus), a menu option opens its dialog, an error shows in a message box (Messagebox) whose OK
 * closes it, and a dialog's Cancel closes the dialog; the menus' cache (go to and profile menus)
 * comes back as JSON, asked with the id of the control that opens it.
 */
public class ControlsTest
{
    @Test
    public void menuDialogAndMessageBox() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "designer");
        String page = browser.event("showmenu", "designer_actions", null);
        // Option links carry the option value and the UI session id, with "&" escaped as "&amp;"
        // in the page.
        assertTrue(page, page.contains("value=IMPORTAPP_OPTION&amp;uisessionid=1\">Import Application Definition</a>"));
        page = browser.event("click", "mainrec_menus", "IMPORTAPP_OPTION");
        assertTrue(page, page.contains("<div id=\"importapp\" class=\"dialog\">"));
        // Import sent with no file chosen gives a message box, not an error page.
        page = browser.event("importapp", "importapp_file", null);
        assertTrue(page, page.contains("class=\"messagebox\"><span class=\"label\">Message</span><p class=\"text\">Choose the file to import.</p>"));
        page = browser.event("dialogclose", "messagebox1_ok", null);
        // Closing the message box leaves the import dialog under it still open.
        assertTrue(page, !page.contains("class=\"messagebox\"") && page.contains("<div id=\"importapp\" class=\"dialog\">"));
        page = browser.event("dialogcancel", "importapp_cancel", null);
        assertFalse(page, page.contains("class=\"dialog\""));
        assertTrue(page, page.contains("<div id=\"mainrec\" class=\"page\">"));
        // NORENDER returns the menu cache as JSON instead of a page. The value names the control
        // that opens the menu.
        String json = browser.event("fetchmenucache", "mainrec_menus", "designer_actions", "requesttype=NORENDER");
        assertTrue(json, json.startsWith("{\"goto\":{") && json.contains("\"eventvalue\":\"DESIGNER\"")
            && json.contains("\"text\":\"Sign Out\"") && json.contains("\"eventvalue\":\"STARTCNTR\""));
    }
}
