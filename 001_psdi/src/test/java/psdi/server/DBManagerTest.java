package psdi.server;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.security.ConnectionKey;
import psdi.util.logging.MXLoggerFactory;

/**
 * The connection of a key is one for all its users: a logger loaded in another thread (as a cron
 * task loads its own), which takes the system key's connection, frees and closes it, leaves it open
 * for a user of that key still at work on it.
 */
public class DBManagerTest
{
    @Test
    public void aConnectionClosedWhileItsKeyStillHoldsItStaysOpen() throws Exception
    {
        DBManager db = MXServerFixture.start().getDBManager();
        ConnectionKey key = db.getSystemConnectionKey();
        Connection c = db.getConnection(key);
        // Loading a logger in another thread takes, frees and closes the system key's connection.
        Thread t = new Thread(() -> MXLoggerFactory.getLogger("maximo.crontask.dbmanagertest"));
        t.start();
        t.join();
        Statement s = c.createStatement();
        // c still works after that close, because the key still holds it.
        assertTrue(s.executeQuery("select 1 from dual").next());
        s.close();
        // Releases the hold taken by getConnection above.
        db.freeConnection(key);
    }
}
