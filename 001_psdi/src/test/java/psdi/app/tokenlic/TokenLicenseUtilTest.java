/*
 * Checks that token licensing refuses checkouts and sign-ins once a licence server path is
 * configured, and is off while none is. licensePath rewrites the mxe.tokenlic.licensepath property
 * row straight in the database and reloads the property cache, so each test sets the path just
 * before the checks that need it and clears it in a finally block.
 */
package psdi.app.tokenlic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.Test;

import psdi.iface.mic.IntegrationContext;
import psdi.security.SecurityService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXAccessException;
import psdi.util.MXSession;

/**
 * Token licensing is in force: with a licence server configured
 * (mxe.tokenlic.licensepath), a checkout and so a sign-in are refused (1: no licence available);
 * without one the check is off.
 */
public class TokenLicenseUtilTest
{
    private static void licensePath(String path) throws Exception
    {
        // Its own connection and commit, so the change is stored before the cache reload reads it.
        Connection c = DBManager.server().newConnection();
        // Deleting first keeps at most one row for the property; a null path then leaves it unset.
        c.createStatement().execute("delete from maxpropvalue where propname = 'mxe.tokenlic.licensepath'");
        if (path != null)
            c.createStatement().execute("insert into maxpropvalue (propname, propvalue, servername) values ('mxe.tokenlic.licensepath', '" + path + "', 'COMMON')");
        c.commit();
        c.close();
        // Reloaded so the server reads the new property value rather than the cached one.
        MXServer.getMXServer().reloadMaximoCache("MAXPROP", true);
    }

    @Test
    public void checkoutIsRefusedByTheLicenceServer() throws Exception
    {
        MXServerFixture.start();
        // With no path set yet, the checkout returns 0: no licence check is made.
        assertEquals(0, TokenLicenseUtil.checkOutLicense("MAXIMO_BASE", "MAXADMIN"));
        licensePath("27000@localhost");
        try
        {
            assertEquals(1, TokenLicenseUtil.checkOutLicense("MAXIMO_BASE", "MAXADMIN"));
            // a sign-in reads the installed products and the user's assignments (none), then asks
            // the licence server, which refuses it (1), as opposed to failing on the way (2)
            assertEquals(1, TokenLicenseUtil.loginUser("MAXADMIN", 61));
        }
        finally
        {
            // Cleared even when an assertion fails, so later tests run with licensing off.
            licensePath(null);
        }
    }

    @Test
    public void apiKeyAndSessionTokenSignInsAreRefusedWithoutALicence() throws Exception
    {
        MXServerFixture.start();
        Connection c = DBManager.server().newConnection();
        c.createStatement().execute("insert into apikeytoken (apikey, usermapper) values ('X651KEY', 'MAXADMIN')");
        c.commit();
        c.close();
        SecurityService security = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
        // The key is set before the path, so the refusal below comes from licensing with a key
        // already in place.
        IntegrationContext.createCurrentContext().setProperty("apikey", "X651KEY");
        licensePath("27000@localhost");
        try
        {
            security.authenticateApiKey();
            fail("an API key signed in without a licence");
        }
        catch (MXAccessException e)
        {
            assertEquals("nolicense", e.getErrorKey());
        }
        try
        {
            MXSession.getSession().connectTrusted("MAXADMIN");
            fail("a session token's user signed in without a licence");
        }
        catch (MXAccessException e)
        {
            assertEquals("nolicense", e.getErrorKey());
        }
        finally
        {
            licensePath(null);
            // The context is removed so the key set here does not remain after the test.
            IntegrationContext.destroyCurrentContext();
        }
    }
}
