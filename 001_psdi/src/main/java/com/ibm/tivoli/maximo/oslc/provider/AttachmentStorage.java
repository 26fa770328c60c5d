package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Where the documents of attachments are kept. The class is named by mxe.attachmentstorage
 * (FileAttachmentStorage, files under the doclinks folder, when none is).
 */
public interface AttachmentStorage
{
	/**
	 * The file extensions (lower case) that attachments may have, null for any, as the upload
	 * screen reads them from mxe.doclink.doctypes.allowedFileExtensions.
	 */
	public static final AtomicReference<Set<String>> ALLOWED_EXTS = new AtomicReference<Set<String>>();

	/**
	 * Swaps the whole set in one step and stores the reference as given, without a copy. null
	 * allows any extension.
	 */
	public static void setAllowedExtsSet(Set<String> allowedExts)
	{
		ALLOWED_EXTS.set(allowedExts);
	}

	/**
	 * The full name under which the document of an attachment record (or of a file name alone) is
	 * kept.
	 */
	public String getAttachmentQualifiedName(MboRemote docLink, String fileName) throws MXException, RemoteException;

	/**
	 * qualifiedName is a name from getAttachmentQualifiedName.
	 */
	public byte[] getAttachment(String qualifiedName) throws MXException, RemoteException;

	/**
	 * Stores the document under a name from getAttachmentQualifiedName, the same name
	 * getAttachment reads it back with.
	 */
	public void createAttachment(String qualifiedName, byte[] data, String mimeType) throws MXException, RemoteException;

	/**
	 * Removes the document of an attachment record.
	 */
	public void deleteAttachment(MboRemote docLink) throws MXException, RemoteException;
}
