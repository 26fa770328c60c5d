/*
 * Each test seeds a person on shift FIRST of a calendar with two 8-hour work periods, Monday 08:00
 * to 16:00 and Tuesday 07:00 to 15:00. It opens the person in the availability app and opens
 * Modify Availability from the action menu with 4 hours of TRAINING entered. The test then either
 * presses OK and reads the modavail rows, or checks the dialog's blank start time. Every test uses
 * its own person and calendar ids, so rows from one test never match another test's queries.
 */
package psdi.webclient.beans.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The Modify Availability dialog (ModPersonAvailBean) of the person availability app over HTTP:
 * with no work period chosen, each work period of the person's shift gets a changed availability,
 * with the hours and reason entered and the period's own start and end; a period chosen in the
 * work periods table (its row link) alone gets one.
 */
public class ModPersonAvailTest
{
    @Test
    public void modifyAvailabilityOfEveryPeriod() throws Exception
    {
        UIClient browser = openPerson("MPAULA", "MPCAL");
        String page = modify(browser);
        // With no period chosen, the dialog's STARTTIME field starts empty.
        assertTrue(page, page.contains("<div id=\"modavail\" class=\"dialog\">") && page.contains("STARTTIME <input name=\"value\" value=\"\">"));
        page = browser.event("dialogok", "modavail_ok", null);
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // hour() keeps only the hour of each time, and ordering by workdate puts Monday first.
            ResultSet r = s.executeQuery("select day, hour(starttime), hour(endtime), workhours, reasoncode from modavail where personid = 'MPAULA' order by workdate");
            StringBuilder found = new StringBuilder();
            while (r.next())
                found.append(r.getString(1)).append(' ').append(r.getInt(2)).append('-').append(r.getInt(3)).append(' ').append(r.getInt(4))
                    .append(' ').append(r.getString(5)).append("; ");
            // Each row keeps the start and end of its own period, such as 8-16 for Monday, while
            // the hours become the 4 entered in place of the period's 8.
            assertEquals(page, "MONDAY 8-16 4 TRAINING; TUESDAY 7-15 4 TRAINING; ", found.toString());
        }
    }

    @Test
    public void modifyAvailabilityOfAChosenPeriod() throws Exception
    {
        UIClient browser = openPerson("X6PAUL", "X6CAL");
        // Row 1 is the second period, Tuesday; the page then marks it with "[x] ".
        String page = browser.event("selectrecord", "v2-personavail_modify", null, "row=1");
        assertTrue(page, page.contains("[x] "));
        modify(browser);
        page = browser.event("dialogok", "modavail_ok", null);
        // The rows are joined with no separator, so a stray Monday row would lengthen the string
        // and fail the check.
        assertEquals(page, "TUESDAY 4", DBManager.query("select day, workhours from modavail where personid = 'X6PAUL'").stream()
            .map(r -> r[0] + " " + ((Number) r[1]).intValue()).reduce("", (a, b) -> a + b));
    }

    @Test
    public void chosenPeriodWithoutTimesLeavesThemBlank() throws Exception
    {
        UIClient browser = openPerson("X7PAUL", "X7CAL");
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // The Tuesday period loses its times after the person was first opened; the commit
            // lets the server see the change.
            s.execute("update workperiod set starttime = null, endtime = null where calnum = 'X7CAL' and day = 'TUESDAY'");
            c.commit();
        }
        // The person is found and opened again after the update; both period rows are then clicked
        // before the dialog opens.
        browser.event("filter", "results_showlist", null, "qbe_personid=X7PAUL");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        browser.event("selectrecord", "v2-personavail_modify", null, "row=0");
        browser.event("selectrecord", "v2-personavail_modify", null, "row=1");
        String page = modify(browser);
        // The chosen period has no times, so STARTTIME stays blank instead of taking a value.
        assertTrue(page, page.contains("<div id=\"modavail\" class=\"dialog\">") && page.contains("STARTTIME <input name=\"value\" value=\"\">"));
    }

    /** A person of the shift FIRST of the calendar, with a Monday and a Tuesday, opened in the app. */
    private static UIClient openPerson(String person, String calendar) throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            // The primary calendar and shift FIRST tie the person to the work periods inserted
            // next.
            s.execute("insert into person (personid, displayname, status, primarycalendar, primaryshift, personuid)"
                + " values ('" + person + "', 'Paula', 'ACTIVE', '" + calendar + "', 'FIRST', personseq.nextval)");
            s.execute("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime, workhours, day, workperiodid) values"
                + " ('MPORG', '" + calendar + "', 'FIRST', date '2026-12-14', timestamp '2026-12-14 08:00:00', timestamp '2026-12-14 16:00:00', 8, 'MONDAY', workperiodseq.nextval),"
                + " ('MPORG', '" + calendar + "', 'FIRST', date '2026-12-15', timestamp '2026-12-15 07:00:00', timestamp '2026-12-15 15:00:00', 8, 'TUESDAY', workperiodseq.nextval)");
            // The rows are committed before the browser signs in, so the app can list them.
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "persavail");
        browser.event("filter", "results_showlist", null, "qbe_personid=" + person);
        browser.event("selectrecord", "results_showlist", null, "row=0");
        return browser;
    }

    /** Modify Availability opened from the action menu, 4 hours of TRAINING entered. */
    private static String modify(UIClient browser) throws Exception
    {
        // The menu must be shown before its option can be clicked.
        browser.event("showmenu", "persavail_actions", null);
        String page = browser.event("click", "mainrec_menus", "MODAVAIL_OPTION");
        browser.event("setvalue", "modavail_workhours-tb", "4");
        browser.event("setvalue", "modavail_reasoncode-tb", "TRAINING");
        // Returns the page from the click, where the dialog first appears, not the pages from the
        // setvalue calls.
        return page;
    }
}
