/*
 * Copies the first uploaded file of a multipart request into memory, along with its name with any
 * client path removed and its content type. The constructor does all the reading, and the getters
 * only return what it kept. If the request has no file part, the getters return null and the
 * content stays empty.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The file of a multipart form post (its "value" part, else the first file part).
 */
public class MPFormData
{
	private String fileName;
	private String fullFileName;
	private String contentType;
	private ByteArrayOutputStream content = new ByteArrayOutputStream();

	public static boolean isRequestMultipart(HttpServletRequest request)
	{
		String type = request.getContentType();
		// Lowercasing lets a header such as "Multipart/Form-Data" match too.
		return type != null && type.toLowerCase().startsWith("multipart/");
	}

	/**
	 * Reads the file; larger than maxSize bytes (when above 0) is refused.
	 */
	public MPFormData(HttpServletRequest request, int maxSize) throws MXException
	{
		try
		{
			for (Part part : request.getParts())
			{
				if (part.getSubmittedFileName() == null)
				{
					continue;
				}
				// A maxSize of 0 or less means no limit; with 1000, a 1500-byte part is refused
				// before any byte is read.
				if (maxSize > 0 && part.getSize() > maxSize)
				{
					throw new MXApplicationException("jspmessages", "maxfilesize", new Object[] { String.valueOf(maxSize) });
				}
				fullFileName = part.getSubmittedFileName();
				// Either separator counts, so "C:\docs\a.txt" gives "a.txt"; with none,
				// lastIndexOf gives -1 and the whole name is kept.
				fileName = fullFileName.substring(Math.max(fullFileName.lastIndexOf('/'), fullFileName.lastIndexOf('\\')) + 1);
				contentType = part.getContentType();
				try (InputStream in = part.getInputStream())
				{
					in.transferTo(content);
				}
				// Later file parts are ignored.
				break;
			}
		}
		catch (IOException | ServletException e)
		{
			throw new MXApplicationException("jspmessages", "uploadfailed", e);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFullFileName()
	{
		return fullFileName;
	}

	public String getFileContentType()
	{
		return contentType;
	}

	public ByteArrayOutputStream getFileOutputStream()
	{
		return content;
	}
}
