package psdi.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.server.DBManager;

/**
 * The UI front over HTTP: sign in through the login page, the apps of the user, an app
 * opened from its presentation, a record chosen from its list, a record made and saved from the
 * app's toolbar, New after a refused Save asking to save; a handler that fails unexpectedly
 * shows a message box (a major error), not an HTTP error; an app without a presentation is
 * refused with a message; after signing out the next request goes to the login page.
 */
public class UIFrontTest
{
    @Test
    public void signInOpenAppAndRecord() throws Exception
    {
        UIClient browser = new UIClient();
        // a self-registration sign-in names no user of its own (no registration user is set)
        String page = browser.get("/ui/?login=selfreg&username=MAXADMIN");
        // A self-registration sign-in with no registration user set gives BMXAA0005E and offers no
        // app.
        assertTrue(page, !page.contains("event=loadapp") && page.contains("BMXAA0005E"));
        page = browser.login("maxadmin", "wrong");
        // A wrong password returns the login form with a message.
        assertTrue(page, page.contains("name=\"loginstamp\"") && page.contains("class=\"message\""));
        page = browser.login("maxadmin", "maxadmin");
        assertTrue(page, page.contains("event=loadapp&value=designer"));
        page = browser.event("loadapp", null, "designer");
        assertTrue(page, page.contains("<title>Application Designer</title>") && page.contains(">DESIGNER</a>"));
        browser.event("filter", "results_showlist", null, "qbe_app=DESIGNER");
        page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // Choosing a row moves to the main tab, now marked current, showing the record read-only.
        assertTrue(page, page.contains("<li class=\"current\"><a href=\"?event=changetab&amp;targetid=main&amp;value=main")
            && page.contains("value=\"DESIGNER\" readonly"));
        // the app's toolbar (its APPTOOL options): New on the list; New, Save and Delete on the record
        page = browser.event("loadapp", null, "wotrack");
        // On the list the toolbar offers New but not Delete.
        assertTrue(page, page.contains("<div class=\"toolbar\"><a href=\"?event=INSERT&amp;targetid=mainrec") && !page.contains("event=DELETE"));
        page = browser.event("INSERT", "mainrec", null);
        assertTrue(page, page.contains("event=SAVE&amp;targetid=mainrec") && page.contains("event=DELETE&amp;targetid=mainrec"));
        browser.event("setvalue", "main_wo_description-tb", "Made from the toolbar");
        page = browser.event("SAVE", "mainrec", null);
        // maxadmin has no default site: a work order with no site is not saved
        assertTrue(page, page.contains("class=\"messagebox\"") && page.contains("BMXAA0002E - WORKORDER.SITEID is required."));
        // The database is checked as well, so the refused save stored nothing.
        assertEquals(0, DBManager.query("select wonum from workorder where description = 'Made from the toolbar'").size());
        // New then asks to save the refused record; No drops it from the list
        browser.event("dialogclose", "messagebox1_ok", null);
        page = browser.event("INSERT", "mainrec", null);
        assertTrue(page, page.contains("Do you want to save your changes before continuing?"));
        // Message boxes are numbered per session in order of appearance, which is why the next one
        // is messagebox3.
        browser.event("dialogno", "messagebox2_no", null);
        page = browser.event("changetab", "results", "results");
        // The list still has rows, but the dropped record is not among them.
        assertTrue(page, page.contains("row=0\">") && !page.contains("Made from the toolbar"));
        // "no number" is not a record id. The failing handler is shown as a message box in the
        // page, not as an HTTP error.
        page = browser.event("movetorecordbyid", "mainrec", "no number");
        assertTrue(page, page.contains("class=\"messagebox\"") && page.contains("A major error occurred"));
        // an action on an app that holds no record is refused with a message
        browser.event("dialogclose", "messagebox3_ok", null);
        browser.event("loadapp", null, "bboard");
        browser.event("filter", "results_showlist", null, "qbe_subject=NO SUCH");
        browser.event("showmenu", "bboard_actions", null);
        page = browser.event("click", "mainrec_menus", "ADDATTACH_OPTION");
        assertTrue(page, page.contains("There is no record to change.") && !page.contains("A major error occurred"));
        browser.event("dialogclose", "messagebox4_ok", null);
        page = browser.event("loadapp", null, "nosuchapp");
        // The app name is upper-cased in the message.
        assertTrue(page, page.contains("There is no presentation NOSUCHAPP."));
        browser.event("logout", null, null);
        page = browser.event("loadapp", null, "designer");
        assertTrue(page, page.contains("name=\"loginstamp\""));
    }

    /** A row chosen by the event's value (no row given) opens that row, not the current one. */
    @Test
    public void recordChosenByValue() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "designer");
        browser.event("filter", "results_showlist", null, "qbe_app=DESIGNER,WOTRACK");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        String page = browser.event("changetab", "results", "results");
        // DESIGNER is listed before WOTRACK, so row 1 is WOTRACK.
        assertTrue(page, page.indexOf(">DESIGNER</a>") < page.indexOf(">WOTRACK</a>"));
        // The value "1" is sent with no row parameter. The current row is 0, so WOTRACK opening
        // shows that the value chose the row.
        page = browser.event("selectrecord", "results_showlist", "1");
        assertTrue(page, page.contains("value=\"WOTRACK\" readonly"));
    }
}
