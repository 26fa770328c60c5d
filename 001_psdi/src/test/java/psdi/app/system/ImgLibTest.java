/*
 * Tests where record images are stored. setUp inserts two assets with fixed ids 9401 and 9402 over
 * JDBC; the test attaches an image to the first through its IMGLIB set and checks the row points
 * back at the asset. It then switches on the object store through system properties rooted at a
 * temporary directory, copies the image to the second asset, and checks both the copy's row and
 * the file written under that root.
 */
package psdi.app.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * An image of a record is kept in the database; copied to another record while the object
 * store is on (mxe.imglibcosstore 1), it goes to the store's bucket and the copy points at it.
 */
public class ImgLibTest
{
    /**
     * Admin user info set once in setUp.
     */
    private static UserInfo ui;

    @BeforeClass
    public static void setUp() throws Exception
    {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
        Connection c = DBManager.server().newConnection();
        Statement s = c.createStatement();
        // Fixed asset ids let the test find images by refobjectid and predict the store key.
        s.execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('IMG1', 'IMSITE', 'IMORG', 'Pump', 'OPERATING', 9401)");
        s.execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('IMG2', 'IMSITE', 'IMORG', 'Pump', 'OPERATING', 9402)");
        c.commit();
        c.close();
    }

    /**
     * Opens a fresh ASSET set filtered to one asset number and returns its first record; only
     * called with fixed numbers.
     */
    private static MboRemote asset(String num) throws Exception
    {
        MboSetRemote set = MXServer.getMXServer().getMboSet("ASSET", ui);
        set.setWhere("assetnum = '" + num + "'");
        return set.getMbo(0);
    }

    @Test
    public void imageCopiedToObjectStore() throws Exception
    {
        // Arbitrary content, compared back byte for byte from the store file.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        MboRemote first = asset("IMG1");
        MboSetRemote images = first.getMboSet("IMGLIB");
        ImgLib image = (ImgLib) images.add();
        image.setValue("imagename", "pump.png");
        image.setValue("mimetype", "image/png");
        image.setValue("image", png);
        images.save();
        // refobject and refobjectid tie the stored image to the owning asset's table and id.
        List<Object[]> stored = DBManager.query("select refobject, refobjectid from imglib where imagename = 'pump.png'");
        assertEquals("ASSET", stored.get(0)[0]);
        assertEquals(9401L, ((Number) stored.get(0)[1]).longValue());

        File root = Files.createTempDirectory("cos").toFile();
        System.setProperty("mxe.imglibcosstore", "1");
        System.setProperty("mxe.cos.rootdir", root.getPath());
        try
        {
            MboRemote second = asset("IMG2");
            image.copyImageTo(second);
            second.getMboSet("$image").save();
        }
        finally
        {
            System.clearProperty("mxe.imglibcosstore");
            System.clearProperty("mxe.cos.rootdir");
        }
        // The key is maximg/ followed by object name and record id, and the same relative path
        // under the root holds the file.
        List<Object[]> copy = DBManager.query("select imguri, endpointname from imglib where refobjectid = 9402");
        assertEquals("maximg/ASSET-9402", copy.get(0)[0]);
        assertEquals("COS", copy.get(0)[1]);
        assertArrayEquals(png, Files.readAllBytes(new File(root, "maximg/ASSET-9402").toPath()));
    }
}
