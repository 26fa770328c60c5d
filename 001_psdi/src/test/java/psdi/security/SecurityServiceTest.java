/*
 * Each test starts the server fixture, then drives an MXSession through connect and, in the first
 * test, disconnect; a refused login surfaces as MXAccessException with the key "invaliduser", and
 * a successful one fills the session's UserInfo. The second test first adds a MAXUSER row through
 * the MAXUSER set under the admin user, so whether its login succeeds depends only on what was
 * written to that row's password column.
 */
package psdi.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXAccessException;
import psdi.util.MXSession;

/**
 * A login through MXSession against MAXUSER: the session gets a MAXSESSION id (no token
 * licensing without mxe.tokenlic.licensepath); a wrong password is refused.
 */
public class SecurityServiceTest
{
    @Test
    public void loginAndLogout() throws Exception
    {
        MXServerFixture.start();
        MXSession s = new MXSession();
        s.setUserName("maxadmin");
        s.setPassword("wrong");
        try
        {
            // The same MXSession is reused after this refusal, so a failed connect must leave it
            // ready to connect again.
            s.connect();
            fail("a wrong password was taken");
        }
        catch (MXAccessException e)
        {
            assertEquals("invaliduser", e.getErrorKey());
        }
        s.setPassword("maxadmin");
        s.connect();
        // The login name was typed in lower case, but the user name comes back upper case.
        assertEquals("MAXADMIN", s.getUserInfo().getUserName());
        // A positive id shows that the login was given a MAXSESSION row.
        assertTrue(s.getUserInfo().getMaxSessionID() > 0);
        s.disconnect();
        // After disconnect the session holds no UserInfo.
        assertNull(s.getUserInfo());
    }

    /** A user's MAXUSER.PASSWORD is the SHA-256 hex digest of the password: one stored as typed does not sign in. */
    @Test
    public void passwordIsKeptAsItsDigest() throws Exception
    {
        MXServerFixture.start();
        MboSetRemote users = MXServer.getMXServer().getMboSet("MAXUSER", MXServerFixture.admin());
        MboRemote user = users.add();
        user.setValue("userid", "SSDIGEST");
        user.setValue("loginid", "ssdigest");
        // The plain text is stored as it is, so the login below fails.
        user.setValue("password", "secret");
        users.save();
        MXSession s = new MXSession();
        s.setUserName("ssdigest");
        s.setPassword("secret");
        try
        {
            s.connect();
            fail("a password stored as typed was taken");
        }
        catch (MXAccessException e)
        {
            assertEquals("invaliduser", e.getErrorKey());
        }
        // The stored value now equals the digest of what is typed, so the unchanged session
        // connects.
        user.setValue("password", SecurityService.digest("secret"));
        users.save();
        s.connect();
        assertEquals("SSDIGEST", s.getUserInfo().getUserName());
    }
}
