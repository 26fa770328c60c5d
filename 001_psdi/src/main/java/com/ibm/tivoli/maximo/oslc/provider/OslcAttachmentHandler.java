package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.oslc.FileExtensionCache;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The attachments (document links) of the records of an object structure.
 */
public class OslcAttachmentHandler
{
	/**
	 * The content type of an attached document, from the extension of its document name, else of
	 * its file name; the default type when neither tells.
	 */
	public static String getContentTypeFrom(MboRemote docLinkMbo) throws RemoteException, MXException
	{
		FileExtensionCache feCache = FileExtensionCache.getInstance();
		String onDocument = feCache.forFileName(docLinkMbo.getString("document"));
		if (!feCache.getDefaultContentType().equals(onDocument))
			return onDocument;
		return feCache.forFileName(docLinkMbo.getString("urlname"));
	}
}
