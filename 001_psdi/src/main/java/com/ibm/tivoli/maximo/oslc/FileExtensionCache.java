/*
 * Maps a file name's extension to a content type: a fixed table filled once in the private
 * constructor is checked first, then the JDK's name-based guess, then application/octet-stream.
 * The one shared instance is built eagerly, and the table is only read after that.
 */
package com.ibm.tivoli.maximo.oslc;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * The content type of a document by the extension of its file name.
 */
public class FileExtensionCache
{
	private static final FileExtensionCache instance = new FileExtensionCache();

	private static final String DEFAULT = "application/octet-stream";

	private final Map<String, String> types = new HashMap<String, String>();

	private FileExtensionCache()
	{
		types.put("pdf", "application/pdf");
		types.put("json", "application/json");
		types.put("csv", "text/csv");
		types.put("doc", "application/msword");
		types.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		types.put("xls", "application/vnd.ms-excel");
		types.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		types.put("svg", "image/svg+xml");
	}

	public static FileExtensionCache getInstance()
	{
		return instance;
	}

	public String getDefaultContentType()
	{
		return DEFAULT;
	}

	/**
	 * The content type of the file name's extension, or the default one.
	 */
	public String forFileName(String fileName)
	{
		if (fileName == null)
			return DEFAULT;
		int dot = fileName.lastIndexOf('.');
		// The extension is the text after the last dot, lower-cased: "Plan.Final.PDF" gives "pdf",
		// so application/pdf. A name with no dot skips the table.
		String type = dot < 0 ? null : types.get(fileName.substring(dot + 1).toLowerCase());
		if (type == null)
			type = URLConnection.guessContentTypeFromName(fileName);
		return type == null ? DEFAULT : type;
	}
}
