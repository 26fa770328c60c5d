package psdi.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.security.UserInfo;

/**
 * The bulletin board (the BBOARD service of MAXSERVICE) counts posts by thread and by user
 * connection; a key posted twice needs two removes.
 */
public class BulletinBoardServiceTest
{
    @Test
    public void postsAreCountedPerThreadAndPerUser() throws Exception
    {
        MXServerFixture.start();
        UserInfo admin = MXServerFixture.admin();
        BulletinBoardServiceRemote bb = MXServer.getBulletinBoard();
        bb.post("A4");
        bb.post("A4");
        // One remove of a key posted twice leaves it posted; a second remove is needed to clear
        // it.
        bb.remove("A4");
        assertTrue(bb.isPosted("A4"));
        final boolean[] otherThreadSees = new boolean[1];
        // Posts without a user are kept per thread, so a new thread does not see this thread's A4.
        Thread t = new Thread(() -> otherThreadSees[0] = ((BulletinBoardService) MXServer.getBulletinBoard()).isPosted("A4"));
        t.start();
        t.join();
        assertFalse(otherThreadSees[0]);
        bb.remove("A4");
        assertFalse(bb.isPosted("A4"));

        bb.post("A4", admin);
        assertTrue(bb.isPosted("A4", admin));
        // A post made for a user connection does not count as a post of the thread.
        assertFalse(bb.isPosted("A4"));
        bb.remove("A4", admin);
        assertFalse(bb.isPosted("A4", admin));
    }
}
