/*
 * Stores attachment documents as plain files. getAttachmentQualifiedName picks the path: the
 * record's URLNAME when no file name is given, otherwise the name placed under the default doctype
 * folder and renamed until no file sits there. createAttachment writes the bytes at that path,
 * getAttachment reads them back, and deleteAttachment removes the record's URLNAME file. Each I/O
 * failure is rethrown as an "oslc" application error that carries the path.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Attachment documents as files under the folder of mxe.doclink.doctypes.defpath (the working
 * folder when it is not set); a record's document is its URLNAME.
 */
public class FileAttachmentStorage implements AttachmentStorage
{
	public String getAttachmentQualifiedName(MboRemote docLink, String fileName) throws MXException, RemoteException
	{
		// A record with a URLNAME and no new file name gets its stored path back unchanged, with
		// no uniqueness check.
		if (docLink != null && !docLink.isNull("URLNAME") && (fileName == null || fileName.isEmpty()))
			return docLink.getString("URLNAME");
		String folder = MicUtil.getProperty("mxe.doclink.doctypes.defpath");
		Path name = Paths.get(fileName == null ? "" : fileName);
		// An absolute name, or an unset folder property, keeps the name unresolved; folder "/docs"
		// with "a.pdf" gives "/docs/a.pdf".
		Path stored = folder == null || name.isAbsolute() ? name : Paths.get(folder).resolve(name);
		// a name already stored takes the time in milliseconds before its extension
		String file = String.valueOf(stored.getFileName());
		// A name with no dot, or only a leading dot such as ".cfg" (index 0), takes the suffix at
		// its end; "a.pdf" becomes "a<millis>.pdf".
		int dot = file.lastIndexOf(".") > 0 ? file.lastIndexOf(".") : file.length();
		Path path = stored;
		// Every retry reads the clock again, so a name already taken in the same millisecond is
		// tried again until one is free.
		while (Files.isRegularFile(path))
			path = stored.resolveSibling(file.substring(0, dot) + System.currentTimeMillis() + file.substring(dot));
		return path.toString();
	}

	public byte[] getAttachment(String qualifiedName) throws MXException
	{
		try
		{
			return Files.readAllBytes(Paths.get(qualifiedName));
		}
		catch (IOException e)
		{
			// Any read failure, such as a missing file or a denied read, is reported as
			// attachmentnotfound.
			throw new MXApplicationException("oslc", "attachmentnotfound", new String[] { qualifiedName }, e);
		}
	}

	public void createAttachment(String qualifiedName, byte[] data, String mimeType) throws MXException
	{
		// a document of no file name is the folder itself, which would be written over
		String folder = MicUtil.getProperty("mxe.doclink.doctypes.defpath");
		if (Paths.get(qualifiedName).equals(Paths.get(folder == null ? "" : folder)))
			throw new MXApplicationException("oslc", "attachmentnotsaved", new String[] { qualifiedName });
		try
		{
			Path path = Paths.get(qualifiedName);
			// A bare file name has no parent, so no folders are made and the file lands in the
			// working folder.
			if (path.getParent() != null)
				Files.createDirectories(path.getParent());
			// With no open options the file is created, or truncated and overwritten if it exists.
			Files.write(path, data);
		}
		catch (IOException e)
		{
			throw new MXApplicationException("oslc", "attachmentnotsaved", new String[] { qualifiedName }, e);
		}
	}

	public void deleteAttachment(MboRemote docLink) throws MXException, RemoteException
	{
		try
		{
			// A record without URLNAME deletes nothing, and a file that is already gone raises no
			// error.
			if (!docLink.isNull("URLNAME"))
				Files.deleteIfExists(Paths.get(docLink.getString("URLNAME")));
		}
		catch (IOException e)
		{
			throw new MXApplicationException("oslc", "attachmentnotdeleted", new String[] { docLink.getString("URLNAME") }, e);
		}
	}
}
