package psdi.webclient;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;

/**
 * Moving to a record by its unique id (movetorecordbyid, the navigation history's event) makes it
 * the app's current record, also when the app's list was read before the record was saved.
 */
public class MoveToRecordTest
{
    @Test
    public void movesToRecordNotInList() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "bboard");
        browser.event("insert", null, null);
        browser.event("setvalue", "main_msg_subject-tb", "Lift out of order");
        browser.event("save", null, null);
        // The second record goes straight to the database after the app's list was read, so it is
        // not in that list.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into bulletinboard (bulletinboardid, subject, status) values (bulletinboardseq.nextval, 'Canteen closed', 'ACTIVE')");
        c.commit();
        c.close();
        Object id = DBManager.query("select bulletinboardid from bulletinboard where subject = 'Canteen closed'").get(0)[0];
        browser.event("movetorecordbyid", null, String.valueOf(id));
        // Changing to the main tab renders the current record, which shows whether the move took
        // effect.
        String page = browser.event("changetab", "maintabs", "main");
        assertTrue(page, page.contains("value=\"Canteen closed\""));
    }
}
