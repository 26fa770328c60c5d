package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.oslc.FileExtensionCache;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * The attachments (document links) of the records of an object structure.
 */
public class OslcAttachmentHandler
{
	private final String osName;
	private final OslcResourceDetailInfo detailInfo;

	/** The attachments of the records of the structure's object that the detail info names. */
	public OslcAttachmentHandler(String osName, OslcResourceDetailInfo detailInfo)
	{
		this.osName = osName;
		this.detailInfo = detailInfo;
	}

	/**
	 * Adds an attachment to the owner's document links: a web address, or the document's content
	 * stored under its name in the attachment storage. The id of the new document link.
	 */
	public long createAttachments(MXLogger logger, String wwwURL, String documentName, String description, String docType,
			MboSetRemote docLinkSet, String urlType, byte[] data, String externalId, String transactionId)
			throws MXException, RemoteException
	{
		MboRemote docLink = docLinkSet.add();
		String document = documentName == null ? "" : documentName;
		// DOCUMENT keeps the first 20 characters. Example: "inspection-report-final.pdf" (27
		// characters) becomes "inspection-report-fi". The description defaults to this shortened
		// name.
		docLink.setValue("DOCUMENT", document.length() > 20 ? document.substring(0, 20) : document, 11L);
		docLink.setValue("DOCTYPE", docType == null ? "Attachments" : docType, 11L);
		docLink.setValue("DESCRIPTION", description == null ? document : description, 11L);
		// With a web address, data is not stored; URLTYPE defaults to WWW, and to FILE below.
		if (wwwURL != null)
		{
			docLink.setValue("URLTYPE", urlType == null ? "WWW" : urlType, 11L);
			docLink.setValue("URLNAME", wwwURL, 11L);
		}
		else
		{
			AttachmentStorage storage = storage();
			// Whitespace is removed from the shortened name before the storage qualifies it.
			String name = storage.getAttachmentQualifiedName(docLink, document.replaceAll("\\s", ""));
			docLink.setValue("URLTYPE", urlType == null ? "FILE" : urlType, 11L);
			docLink.setValue("URLNAME", name, 11L);
			// URLNAME is set first because getContentTypeFrom reads it. Content is stored before
			// the save, and is not removed here if the save fails.
			storage.createAttachment(name, data, getContentTypeFrom(docLink));
		}
		if (logger != null && logger.isDebugEnabled())
			logger.debug("attachment " + document + " added to " + osName + " " + detailInfo);
		// The whole document-link set is saved, and the new link's id is read after the save.
		docLinkSet.save();
		return docLink.getUniqueIDValue();
	}

	/** The storage that the settings name (the files of the attachment folder by default). */
	private static AttachmentStorage storage() throws MXException
	{
		try
		{
			// A new storage instance is made on every call, from the class that
			// OslcUtils.getAttachmentStore names. It needs a no-argument constructor; otherwise
			// this fails as attachmentstorage.
			return (AttachmentStorage) Class.forName(OslcUtils.getAttachmentStore()).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new psdi.util.MXSystemException("oslc", "attachmentstorage", e);
		}
	}

	/** Replaces the stored content of the document link's attachment. */
	public void updateAttachments(MXLogger logger, MboRemote docLink, byte[] data) throws MXException, RemoteException
	{
		AttachmentStorage storage = storage();
		String name = storage.getAttachmentQualifiedName(docLink, null);
		if (logger != null && logger.isDebugEnabled())
			logger.debug("attachment " + name + " of " + osName + " replaced");
		// Nothing is saved on the link here; only the stored content is replaced.
		storage.createAttachment(name, data, getContentTypeFrom(docLink));
	}
	/**
	 * The content type of an attached document, from the extension of its document name, else of
	 * its file name; the default type when neither tells.
	 */
	public static String getContentTypeFrom(MboRemote docLinkMbo) throws RemoteException, MXException
	{
		FileExtensionCache feCache = FileExtensionCache.getInstance();
		String onDocument = feCache.forFileName(docLinkMbo.getString("document"));
		// A document name whose extension is known wins. Example: DOCUMENT "report" with no
		// extension gives the default type, so the extension of URLNAME decides.
		if (!feCache.getDefaultContentType().equals(onDocument))
			return onDocument;
		return feCache.forFileName(docLinkMbo.getString("urlname"));
	}
}
