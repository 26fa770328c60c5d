/*
 * COSApiFactory's store maps buckets to folders and objects to files. uploadFile fails unless
 * createBucket has already made the folder.
 */
package com.ibm.tivoli.maximo.cos;

import psdi.util.MXException;

/**
 * An object store: buckets of named objects.
 */
public interface COSApi
{
    public boolean doesBucketExist(String bucketName) throws MXException;

    public void createBucket(String bucketName) throws MXException;

    public void uploadFile(String bucketName, String objectName, String mimeType, byte[] data) throws MXException;
}
