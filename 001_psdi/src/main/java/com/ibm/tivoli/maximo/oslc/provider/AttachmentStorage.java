package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Where the documents of attachments are kept. The class is named by mxe.attachmentstorage
 * (FileAttachmentStorage, files under the doclinks folder, when none is).
 */
public interface AttachmentStorage
{
	/**
	 * The full name under which the document of an attachment record (or of a file name alone) is
	 * kept.
	 */
	public String getAttachmentQualifiedName(MboRemote docLink, String fileName) throws MXException, RemoteException;

	public byte[] getAttachment(String qualifiedName) throws MXException, RemoteException;

	public void createAttachment(String qualifiedName, byte[] data, String mimeType) throws MXException, RemoteException;

	/**
	 * Removes the document of an attachment record.
	 */
	public void deleteAttachment(MboRemote docLink) throws MXException, RemoteException;
}
