/*
 * Each test starts the server fixture, brings up an in-memory UnboundID directory, adds entries to
 * it, writes the LDAPSYNC cron task's parameters over a plain JDBC connection, runs one instance
 * at once through the cron task manager, and reads the copied rows back with DBManager queries.
 * The directory is shut down in a finally block, so its listener is released even when an
 * assertion fails. The first test gives instance LDAPSYNC01 only connection parameters, so the
 * default mappings apply. The second creates its own instance LDAPSYNC02 with explicit XML
 * mappings and runs it twice.
 */
package psdi.security.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * The LDAPSYNC cron task, with its default user and group mappings, copies a directory's
 * user into MAXUSER, PERSON, EMAIL and PHONE and its group with its member into MAXGROUP and
 * GROUPUSER.
 */
public class LdapSyncCronTaskTest
{
    /**
     * The caller owns the connection and must commit and close it, since this method does neither.
     */
    private static void param(Connection c, String name, String value) throws Exception
    {
        PreparedStatement ps = c.prepareStatement("insert into crontaskparam (crontaskname, instancename, parameter, value) values ('LDAPSYNC', 'LDAPSYNC01', ?, ?)");
        ps.setString(1, name);
        ps.setString(2, value);
        ps.executeUpdate();
        ps.close();
    }

    /** A directory on this machine that the principal user binds to with "secret". */
    private static InMemoryDirectoryServer directory() throws Exception
    {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=mydomain,dc=com");
        // With no schema, entries can carry directory-specific classes and attributes such as
        // objectCategory and sAMAccountName without those being defined first.
        cfg.setSchema(null);
        // This extra bind credential lets the cron task bind as the principal user even though no
        // entry for that user exists in the tree.
        cfg.addAdditionalBindCredentials("cn=principaluser,dc=mydomain,dc=com", "secret");
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        // No port is configured, so the listener takes a free one, which is read later with
        // getListenPort.
        ds.startListening();
        return ds;
    }

    @Test
    public void directoryUsersAndGroupsAreCopied() throws Exception
    {
        MXServerFixture.start();
        InMemoryDirectoryServer ds = directory();
        try
        {
            // Entries are added from the top down because the in-memory server refuses an entry
            // whose parent does not exist.
            ds.add("dn: dc=mydomain,dc=com", "objectClass: domain", "dc: mydomain");
            ds.add("dn: ou=allmaximousers,dc=mydomain,dc=com", "objectClass: organizationalUnit", "ou: allmaximousers");
            ds.add("dn: ou=allmaximogroups,dc=mydomain,dc=com", "objectClass: organizationalUnit", "ou: allmaximogroups");
            ds.add("dn: cn=Jane Doe,ou=allmaximousers,dc=mydomain,dc=com", "objectClass: user", "objectCategory: person",
                "sAMAccountName: jdoe", "givenName: Jane", "sn: Doe", "displayName: Jane Doe", "mail: jdoe@mydomain.com",
                "telephoneNumber: 555-0100");
            // The member value is the full DN of the user entry above, and it links the user to
            // the group in GROUPUSER.
            ds.add("dn: cn=ops,ou=allmaximogroups,dc=mydomain,dc=com", "objectClass: group", "objectCategory: Group",
                "sAMAccountName: ops", "description: Operations", "member: cn=Jane Doe,ou=allmaximousers,dc=mydomain,dc=com");
            Connection c = DBManager.server().newConnection();
            param(c, "Host", "127.0.0.1");
            // The port can only be known after the server is listening, so this parameter is
            // written after the server starts.
            param(c, "Port", String.valueOf(ds.getListenPort()));
            param(c, "Credential", "secret");
            // The parameters are committed before runNow so that the cron task, reading on its own
            // connection, can see them.
            c.commit();
            c.close();

            MXServer.getMXServer().getCronTaskManager().runNow("LDAPSYNC", "LDAPSYNC01");

            // The user id is sAMAccountName in upper case, and the person id is the same value.
            assertEquals("JDOE", DBManager.query("select personid from maxuser where userid = 'JDOE'").get(0)[0]);
            assertEquals("Jane Doe", DBManager.query("select displayname from person where personid = 'JDOE'").get(0)[0]);
            assertEquals("jdoe@mydomain.com", DBManager.query("select emailaddress from email where personid = 'JDOE' and type = 'Work'").get(0)[0]);
            assertEquals("555-0100", DBManager.query("select phonenum from phone where personid = 'JDOE' and type = 'Work'").get(0)[0]);
            // The entry has only one telephone number, and it becomes the Work phone alone.
            assertTrue(DBManager.query("select 1 from phone where personid = 'JDOE' and type = 'Home'").isEmpty());
            assertEquals("Operations", DBManager.query("select description from maxgroup where groupname = 'OPS'").get(0)[0]);
            assertEquals(1, DBManager.query("select 1 from groupuser where groupname = 'OPS' and userid = 'JDOE'").size());
            // The count is one user and one group, so neither the domain entry nor the two
            // organizational units is synchronized.
            assertEquals("1 user(s), 1 group(s) synchronized", DBManager.query("select message from crontaskhistory where crontaskname = 'LDAPSYNC'").get(0)[0]);
        }
        finally
        {
            ds.shutDown(true);
        }
    }

    /**
     * A row found again keeps the unique id it was given ({:uniqueid} in a column that is no key).
     */
    @Test
    public void rowFoundAgainKeepsItsUniqueId() throws Exception
    {
        MXServerFixture.start();
        InMemoryDirectoryServer ds = directory();
        try
        {
            ds.add("dn: dc=mydomain,dc=com", "objectClass: domain", "dc: mydomain");
            ds.add("dn: ou=staff,dc=mydomain,dc=com", "objectClass: organizationalUnit", "ou: staff");
            ds.add("dn: cn=Sam Roe,ou=staff,dc=mydomain,dc=com", "objectClass: user", "sAMAccountName: sroe");
            Connection c = DBManager.server().newConnection();
            // The instance is inserted inactive, and runNow runs it anyway.
            c.createStatement().execute("insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid)"
                + " values ('LDAPSYNC', 'LDAPSYNC02', '1d,*,0,0,*,*,*,*,*,*', 'MAXADMIN', 0, crontaskinstanceseq.nextval)");
            // An empty GroupMapping syncs no groups. The UserMapping reads users under ou=staff,
            // fills USERID from sAMAccountName as its key column, and fills MAXUSERID from
            // {:uniqueid}.
            String[][] params = { { "Host", "127.0.0.1" }, { "Port", String.valueOf(ds.getListenPort()) }, { "Credential", "secret" },
                { "GroupMapping", "<ldapsync/>" }, { "UserMapping", "<ldapsync><user><basedn>ou=staff,dc=mydomain,dc=com</basedn>"
                    + "<filter>(objectClass=user)</filter><datamap><table name=\"MAXUSER\"><keycolumn name=\"USERID\" type=\"UPPER\">sAMAccountName</keycolumn>"
                    + "<column name=\"MAXUSERID\" type=\"INTEGER\">{:uniqueid}</column></table></datamap></user></ldapsync>" } };
            PreparedStatement ps = c.prepareStatement("insert into crontaskparam (crontaskname, instancename, parameter, value) values ('LDAPSYNC', 'LDAPSYNC02', ?, ?)");
            for (String[] p : params)
            {
                ps.setString(1, p[0]);
                ps.setString(2, p[1]);
                ps.executeUpdate();
            }
            ps.close();
            c.commit();
            c.close();

            MXServer.getMXServer().getCronTaskManager().runNow("LDAPSYNC", "LDAPSYNC02");
            Object id = DBManager.query("select maxuserid from maxuser where userid = 'SROE'").get(0)[0];
            // The second run finds the same user again by its key USERID, and the assertion checks
            // that MAXUSERID is not replaced by a new unique id.
            MXServer.getMXServer().getCronTaskManager().runNow("LDAPSYNC", "LDAPSYNC02");
            assertEquals(id, DBManager.query("select maxuserid from maxuser where userid = 'SROE'").get(0)[0]);
        }
        finally
        {
            ds.shutDown(true);
            // This instance's history rows are removed, so a later query of LDAPSYNC history, such
            // as the first test's, does not find them.
            DBManager.server().update("delete from crontaskhistory where instancename = 'LDAPSYNC02'");
        }
    }
}
