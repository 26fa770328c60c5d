/*
 * Reads every part of a multipart request up front and keeps each part's content type and bytes in
 * request order, keyed by part name. A later part with a repeated name replaces the earlier one.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import psdi.iface.util.XMLUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The parts of a multipart/form-data request, by name: the JSON of the record ("osdata") and the
 * documents it refers to.
 */
public class MPFormData
{
	private Map<String, MPPartInfo> parts = new LinkedHashMap<String, MPPartInfo>();

	public MPFormData(HttpServletRequest request) throws MXException
	{
		try
		{
			for (Part part : request.getParts())
			{
				try (InputStream in = part.getInputStream())
				{
					parts.put(part.getName(), new MPPartInfo(part.getContentType(), XMLUtils.readBinaryData(in)));
				}
			}
		}
		catch (IOException | ServletException | IllegalStateException e)
		{
			// getParts throws IllegalStateException when the request exceeds the configured
			// multipart size limits.
			throw new MXApplicationException("oslc", "invalidmultipart", e);
		}
	}

	public Map<String, MPPartInfo> getParts()
	{
		// The live map is returned, so callers' changes are seen by later readers.
		return parts;
	}
}
