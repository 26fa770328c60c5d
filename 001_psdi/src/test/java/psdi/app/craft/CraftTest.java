package psdi.app.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * A new craft is saved with its own skill and rate rows (no skill level), keyed by it, and
 * is deleted with them unless a qualification asks for it.
 */
public class CraftTest
{
    @Test
    public void craftIsSavedWithItsSkillAndRate() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection())
        {
            // CFORG is inserted and committed before the craft names it as its organization.
            c.createStatement().execute("insert into organization (orgid, itemsetid, basecurrency1) values ('CFORG', 'CRSET', 'USD')");
            c.commit();
        }
        MboSetRemote crafts = mx.getMboSet("CRAFT", MXServerFixture.admin());
        MboRemote craft = crafts.add();
        craft.setValue("orgid", "CFORG");
        craft.setValue("craft", "WELDER");
        crafts.save();
        // Null skill level picks out the rows kept for the craft itself, not rows for a particular
        // level.
        assertEquals(1, DBManager.query("select 1 from craftskill where craft = 'WELDER' and orgid = 'CFORG' and skilllevel is null").size());
        assertEquals(1, DBManager.query("select 1 from craftrate where craft = 'WELDER' and orgid = 'CFORG' and skilllevel is null").size());
        // a craft that a qualification asks for is not deleted; one with none goes with its own rows
        try (Connection c = DBManager.server().newConnection())
        {
            // Committed on its own connection so the delete below sees a qualification asking for
            // WELDER.
            c.createStatement().execute("insert into qualcraftskill (qualificationid, orgid, craft, qualcraftskillid) values ('WELDING', 'CFORG', 'WELDER', qualcraftskillseq.nextval)");
            c.commit();
            try
            {
                // The delete must be refused while that row exists, with error key qualcraftskill;
                // reaching fail() means it went through.
                craft.delete();
                fail();
            }
            catch (MXException e)
            {
                assertEquals("qualcraftskill", e.getErrorKey());
            }
            // With the qualification gone, nothing holds the craft, so the delete further down is
            // allowed.
            c.createStatement().execute("delete from qualcraftskill where craft = 'WELDER'");
            c.commit();
        }
        // A fresh set reads the saved craft again rather than reusing the one whose delete was
        // refused.
        crafts = mx.getMboSet("CRAFT", MXServerFixture.admin());
        crafts.setWhere("craft = 'WELDER' and orgid = 'CFORG'");
        crafts.getMbo(0).delete();
        crafts.save();
        // The union counts craft and craftskill rows together, so zero means the craft and its own
        // skill row were both removed.
        assertEquals(0, DBManager.query("select 1 from craftskill where craft = 'WELDER' union all select 1 from craft where craft = 'WELDER'").size());
    }
}
