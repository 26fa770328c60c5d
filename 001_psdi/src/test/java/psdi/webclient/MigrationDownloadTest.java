/*
 * Checks MigrationServlet downloads of files under the folder named by mxe.dm.dmroot. The test
 * stores that property straight in the database, writes a properties file with the fixture's
 * database settings, and points the JVM-wide override path at it before any request. It then
 * checks the answer without a session, with one, and for a missing package, restoring the system
 * property afterwards.
 */
package psdi.webclient;

import static org.junit.Assert.assertEquals;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

import psdi.server.MXServerFixture;

/**
 * A migration package under the mxe.dm.dmroot folder downloads through MigrationServlet for
 * a signed-in user; without a session the servlet refuses, and a package not there is not found.
 */
public class MigrationDownloadTest
{
    @Test
    public void downloadPackageWhenSignedIn() throws Exception
    {
        MXServerFixture.start();
        Path root = Files.createTempDirectory("dmroot");
        Files.createDirectories(root.resolve("migration"));
        Files.writeString(root.resolve("migration/pkg.zip"), "package");
        // The property row is written through a plain H2 connection to the fixture database, as
        // user sa.
        try (Connection c = DriverManager.getConnection(MXServerFixture.URL, "sa", "");
            PreparedStatement s = c.prepareStatement("insert into maxpropvalue (propname, propvalue) values ('mxe.dm.dmroot', ?)"))
        {
            s.setString(1, root.toString());
            s.executeUpdate();
        }
        Path props = Files.createTempFile("maximo", ".properties");
        try (FileWriter w = new FileWriter(props.toFile()))
        {
            // In a properties file ':' and '=' separate key from value, so those inside the URL
            // are escaped with a backslash.
            w.write("mxe.db.url=" + MXServerFixture.URL.replace(":", "\\:").replace("=", "\\=") + "\nmxe.db.driver=org.h2.Driver\nmxe.db.user=sa\nmxe.db.password=\n");
        }
        // The old value is kept because the system property is shared by the whole JVM and is
        // restored in finally.
        String before = System.getProperty("mxe.properties.overridepath");
        System.setProperty("mxe.properties.overridepath", props.toString());
        try
        {
            UIClient stranger = new UIClient();
            // A client that never signed in is answered 401, before any file lookup.
            assertEquals(401, stranger.send("/migration/pkg.zip", null).statusCode());
            UIClient browser = new UIClient();
            browser.login("maxadmin", "maxadmin");
            assertEquals("package", new String(browser.send("/migration/pkg.zip", null).body(), StandardCharsets.UTF_8));
            assertEquals(404, browser.send("/migration/nosuch.zip", null).statusCode());
        }
        finally
        {
            if (before == null)
                System.clearProperty("mxe.properties.overridepath");
            else
                System.setProperty("mxe.properties.overridepath", before);
        }
    }
}
