/*
 * Checks administration rules against a server fixture. The setup commits three persons, one
 * inactive and one already tied to user SGJOHN, and a signature option. The tests then check which
 * persons a new user may take, and that a public query name is unique within its app and only its
 * owner may delete the query. Further tests check that e-signature is refused while the SAML
 * sign-in properties are set, and that a new user, crew and asset saved with no status get their
 * default status.
 */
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
 * Administration: a user's person, a public query's name, an option's e-signature.
 */
public class SignatureTest
{
    /**
     * The admin user set once in setUp; each test except the query test's second set works through
     * it.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // SGKLARA is active and free, SGOTTO is inactive, and SGJOHN is active and already the
        // person of user SGJOHN; the refusals in the first test rest on these rows.
        s.execute("insert into person (personid, displayname, status, personuid) values ('SGKLARA', 'Klara', 'ACTIVE', personseq.nextval)");
        s.execute("insert into person (personid, displayname, status, personuid) values ('SGOTTO', 'Otto', 'INACTIVE', personseq.nextval)");
        s.execute("insert into person (personid, displayname, status, personuid) values ('SGJOHN', 'John', 'ACTIVE', personseq.nextval)");
        s.execute("insert into maxuser (userid, loginid, personid, status, type, maxuserid) values"
            + " ('SGJOHN', 'sgjohn', 'SGJOHN', 'ACTIVE', 'TYPE 1', maxuserseq.nextval)");
        // This option of app SGAPP is the one eSignatureNotWithSaml loads and changes.
        s.execute("insert into sigoption (app, optionname, description, sigoptionid) values ('SGAPP', 'SGSIGN', 'Sign', sigoptionseq.nextval)");
        // The rows are committed so that the server's own connections can see them.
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
        // Each pair is the person tried and the error key expected: one assigned to another user,
        // one inactive, and one that does not exist.
        String[][] refused = { { "SGJOHN", "PersonAssignedToOtherUser" }, { "SGOTTO", "InactivePerson" }, { "SGNOBODY", "InvalidPerson" } };
        for (String[] r : refused)
        {
            try
            {
                user.setValue("personid", r[0]);
                // fail throws an AssertionError, which the catch below does not take, so a person
                // accepted by mistake ends the test.
                fail(r[0] + " was taken");
            }
            catch (MXApplicationException e)
            {
                assertEquals(r[1], e.getErrorKey());
            }
        }
        // After the three refusals the user still takes a valid person, and the stored row
        // confirms it.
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
        // The second set belongs to SGJOHN, so the query added to it has another owner than the
        // admin's public query.
        MboSetRemote johns = MXServer.getMXServer().getMboSet("QUERY", MXServer.getMXServer().getUserInfo("SGJOHN"));
        MboRemote other = johns.add();
        other.setValue("app", "WOTRACK");
        other.setValue("clausename", "SG APPROVED");
        try
        {
            // The refusal comes when ispublic is set, because the name is already public in
            // WOTRACK; the query stays private and is saved below.
            other.setValue("ispublic", true);
            fail("a second public query of the name");
        }
        catch (MXApplicationException e)
        {
            assertEquals("notunique", e.getErrorKey());
        }
        johns.save();
        // The admin's query is loaded through SGJOHN's set, so the delete is attempted by a user
        // who does not own it.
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
        // Both rows remain: the admin's public query and SGJOHN's private one.
        assertEquals(2, DBManager.query("select 1 from query where clausename = 'SG APPROVED'").size());
    }

    /** An option asks for an e-signature unless the users sign in through SAML, which mxe.allownativeesig allows. */
    @Test
    public void eSignatureNotWithSaml() throws Exception
    {
        MboSetRemote options = MXServer.getMXServer().getMboSet("SIGOPTION", ui);
        options.setWhere("app = 'SGAPP'");
        MboRemote option = options.getMbo(0);
        // Both properties are set to make the users sign in through SAML; the finally block clears
        // them so later tests run without them, even if the assertion fails.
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
        // The saved option stores esigenabled as 1.
        assertEquals(1, ((Number) DBManager.query("select esigenabled from sigoption where app = 'SGAPP'").get(0)[0]).intValue());
    }

    /** A user, a crew and an asset made with no status take the first of their domain; the new user's person is then another user's. */
    @Test
    public void newRecordsTakeTheFirstStatus() throws Exception
    {
        // The person, organization and site are committed before the Mbo sets use them, so the
        // crew's organization and the asset's site exist.
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        s.execute("insert into person (personid, displayname, status, personuid) values ('X652P', 'X652', 'ACTIVE', personseq.nextval)");
        s.execute("insert into organization (orgid, description) values ('X652ORG', 'X652')");
        s.execute("insert into site (siteid, orgid, description) values ('X652S', 'X652ORG', 'X652')");
        c.commit();
        c.close();
        MboSetRemote users = MXServer.getMXServer().getMboSet("MAXUSER", ui);
        MboRemote user = users.add();
        user.setValue("userid", "X652A");
        user.setValue("loginid", "x652a");
        user.setValue("personid", "X652P");
        MboSetRemote crews = MXServer.getMXServer().getMboSet("AMCREW", ui);
        crews.add().setValue("amcrew", "X652C");
        crews.getMbo(0).setValue("orgid", "X652ORG");
        MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", ui);
        assets.add().setValue("assetnum", "X652F");
        assets.getMbo(0).setValue("siteid", "X652S");
        // None of the three records has a status set, so the statuses stored are the defaults this
        // test asserts.
        users.save();
        crews.save();
        assets.save();
        // X652P now belongs to the saved user X652A, so a second user in the same set is refused
        // that person.
        MboRemote other = users.add();
        other.setValue("userid", "X652B");
        try
        {
            other.setValue("personid", "X652P");
            fail("the person of another user was taken");
        }
        catch (MXApplicationException e)
        {
            assertEquals("PersonAssignedToOtherUser", e.getErrorKey());
        }
        // The three stored statuses are joined with spaces: the user's, the crew's and the
        // asset's, in that order.
        assertEquals("ACTIVE ACTIVE OPERATING", DBManager.query("select status from maxuser where userid = 'X652A'").get(0)[0] + " "
            + DBManager.query("select status from amcrew where amcrew = 'X652C'").get(0)[0] + " "
            + DBManager.query("select status from asset where assetnum = 'X652F'").get(0)[0]);
    }
}
