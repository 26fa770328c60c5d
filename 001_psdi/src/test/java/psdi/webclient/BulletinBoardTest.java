package psdi.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServerFixture;

/**
 * Bulletin board: a new message is shown (ACTIVE, its default); the Change Status option of
 * the bulletin board app opens its dialog (PmChangeStatusBean), whose radio buttons offer the
 * statuses of the domain (RadioButtonGroup); its OK sets the message's status and records the
 * change in the status history, by the signed-in user.
 */
public class BulletinBoardTest
{
    @Test
    public void changeStatusOfMessage() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "bboard");
        browser.event("insert", null, null);
        browser.event("changetab", "maintabs", "main");
        browser.event("setvalue", "main_msg_subject-tb", "Server down");
        String page = browser.event("save", null, null);
        // Nothing sets a status before saving, so ACTIVE comes from the default. It is shown
        // read-only.
        assertTrue(page, page.contains("value=\"ACTIVE\" readonly"));
        browser.event("showmenu", "bboard_actions", null);
        page = browser.event("click", "mainrec_menus", "STATUS_OPTION");
        assertTrue(page, page.contains("<div id=\"status\" class=\"dialog\">"));
        assertTrue(page, page.contains("(x) Shown</a>") && page.contains("( ) Not shown</a>"));
        // Button 1 is the second radio, "Not shown". The page must move the mark to it before OK
        // is pressed.
        page = browser.event("click", "status_choice_button_1", null);
        assertTrue(page, page.contains("( ) Shown</a>") && page.contains("(x) Not shown</a>"));
        page = browser.event("dialogok", "status_ok", null);
        assertTrue(page, !page.contains("class=\"dialog\"") && page.contains("value=\"INACTIVE\" readonly"));
        // The message is read back through the server rather than the page, so the status and
        // history are checked as stored.
        MboSetRemote messages = MXServerFixture.start().getMboSet("BULLETINBOARD", MXServerFixture.admin());
        messages.setWhere("subject = 'Server down'");
        MboRemote message = messages.getMbo(0);
        assertEquals("INACTIVE", message.getString("status"));
        MboSetRemote history = message.getMboSet("BBSTATUSHISTORY");
        // There is exactly one history row, for the change to INACTIVE. Creating the message with
        // its default status adds none.
        assertEquals(1, history.count());
        // The user signed in as "maxadmin" is recorded upper-case.
        assertEquals("MAXADMIN", history.getMbo(0).getString("changedby"));
    }
}
