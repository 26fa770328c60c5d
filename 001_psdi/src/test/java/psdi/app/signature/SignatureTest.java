package psdi.app.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * E3 administration: a user's person, a public query's name, an option's e-signature.
 */
public class SignatureTest
{
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into person (personid, displayname, status, personuid) values ('SGKLARA', 'Klara', 'ACTIVE', personseq.nextval)");
        s.execute("insert into person (personid, displayname, status, personuid) values ('SGOTTO', 'Otto', 'INACTIVE', personseq.nextval)");
        s.execute("insert into person (personid, displayname, status, personuid) values ('SGJOHN', 'John', 'ACTIVE', personseq.nextval)");
        s.execute("insert into maxuser (userid, loginid, personid, status, type, maxuserid) values"
            + " ('SGJOHN', 'sgjohn', 'SGJOHN', 'ACTIVE', 'TYPE 1', maxuserseq.nextval)");
        s.execute("insert into sigoption (app, optionname, description, sigoptionid) values ('SGAPP', 'SGSIGN', 'Sign', sigoptionseq.nextval)");
        c.commit();
        c.close();
    }

    /** A user's person is an active one no other user has; a missing one is refused to a caller that cannot be asked. */
    @Test
    public void userTakesAPersonOfNoOtherUser() throws Exception
    {
        MboSetRemote users = MXServer.getMXServer().getMboSet("MAXUSER", ui);
        MboRemote user = users.add();
        user.setValue("userid", "SGKBERG");
        user.setValue("loginid", "sgkberg");
        String[][] refused = { { "SGJOHN", "PersonAssignedToOtherUser" }, { "SGOTTO", "InactivePerson" }, { "SGNOBODY", "InvalidPerson" } };
        for (String[] r : refused)
        {
            try
            {
                user.setValue("personid", r[0]);
                fail(r[0] + " was taken");
            }
            catch (MXApplicationException e)
            {
                assertEquals(r[1], e.getErrorKey());
            }
        }
        user.setValue("personid", "SGKLARA");
        users.save();
        assertEquals("SGKLARA", DBManager.query("select personid from maxuser where userid = 'SGKBERG'").get(0)[0]);
    }

    /** A query's name is public once in its app; only its owner changes it. */
    @Test
    public void publicQueryNameIsUnique() throws Exception
    {
        MboSetRemote mine = MXServer.getMXServer().getMboSet("QUERY", ui);
        MboRemote q = mine.add();
        q.setValue("app", "WOTRACK");
        q.setValue("clausename", "SG APPROVED");
        q.setValue("clause", "status = 'APPR'");
        q.setValue("ispublic", true);
        mine.save();
        MboSetRemote johns = MXServer.getMXServer().getMboSet("QUERY", MXServer.getMXServer().getUserInfo("SGJOHN"));
        MboRemote other = johns.add();
        other.setValue("app", "WOTRACK");
        other.setValue("clausename", "SG APPROVED");
        try
        {
            other.setValue("ispublic", true);
            fail("a second public query of the name");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notunique", e.getErrorKey());
        }
        johns.save();
        johns.setWhere("owner = '" + ui.getUserName() + "' and clausename = 'SG APPROVED'");
        johns.reset();
        try
        {
            johns.getMbo(0).delete();
            fail("a query deleted by another user");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notQueryOwner", e.getErrorKey());
        }
        assertEquals(2, DBManager.query("select 1 from query where clausename = 'SG APPROVED'").size());
    }

    /** An option asks for an e-signature unless the users sign in through SAML, which mxe.allownativeesig allows. */
    @Test
    public void eSignatureNotWithSaml() throws Exception
    {
        MboSetRemote options = MXServer.getMXServer().getMboSet("SIGOPTION", ui);
        options.setWhere("app = 'SGAPP'");
        MboRemote option = options.getMbo(0);
        System.setProperty("mxe.useAppServerSecurity", "1");
        System.setProperty("mxe.useSAML", "1");
        try
        {
            option.setValue("esigenabled", true);
            fail("e-signature with SAML");
        }
        catch (MXApplicationException e)
        {
            assertEquals("noesigforsaml", e.getErrorKey());
        }
        finally
        {
            System.clearProperty("mxe.useAppServerSecurity");
            System.clearProperty("mxe.useSAML");
        }
        // turned off again (never refused), then on with no SAML sign-in
        option.setValue("esigenabled", false);
        option.setValue("esigenabled", true);
        options.save();
        assertEquals(1, ((Number) DBManager.query("select esigenabled from sigoption where app = 'SGAPP'").get(0)[0]).intValue());
    }
}
