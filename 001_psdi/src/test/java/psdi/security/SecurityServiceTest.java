package psdi.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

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
            s.connect();
            fail("a wrong password was taken");
        }
        catch (MXAccessException e)
        {
            assertEquals("invaliduser", e.getErrorKey());
        }
        s.setPassword("maxadmin");
        s.connect();
        assertEquals("MAXADMIN", s.getUserInfo().getUserName());
        assertTrue(s.getUserInfo().getMaxSessionID() > 0);
        s.disconnect();
        assertNull(s.getUserInfo());
    }
}
