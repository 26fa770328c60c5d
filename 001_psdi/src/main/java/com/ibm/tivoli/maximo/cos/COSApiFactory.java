package com.ibm.tivoli.maximo.cos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The object store of the images and attachments kept outside the database: a bucket is a folder
 * under mxe.cos.rootdir (by default cos in the temporary folder), an object a file in it.
 */
public class COSApiFactory
{
    public static COSApi getCOSApi()
    {
        // Example: with java.io.tmpdir at /tmp the default root is /tmp/cos. Each call gives a new
        // store object.
        String root = MXServer.getMXServer().getProperty("mxe.cos.rootdir", System.getProperty("java.io.tmpdir") + File.separator + "cos");
        return new FolderStore(new File(root));
    }

    private static class FolderStore implements COSApi
    {
        private final File root;

        FolderStore(File root)
        {
            this.root = root;
        }

        public boolean doesBucketExist(String bucketName)
        {
            return new File(root, bucketName).isDirectory();
        }

        public void createBucket(String bucketName) throws MXException
        {
            File bucket = new File(root, bucketName);
            // An existing folder is not an error. mkdirs also creates a missing root and any
            // missing parent folders.
            if (!bucket.isDirectory() && !bucket.mkdirs())
                throw new MXApplicationException("system", "cosbucket", new Object[] { bucketName });
        }

        public void uploadFile(String bucketName, String objectName, String mimeType, byte[] data) throws MXException
        {
            try
            {
                // Creates the object file, or overwrites it when it already exists.
                Files.write(new File(new File(root, bucketName), objectName).toPath(), data);
            }
            catch (IOException e)
            {
                throw new MXApplicationException("system", "cosupload", new Object[] { bucketName + "/" + objectName }, e);
            }
        }
    }
}
