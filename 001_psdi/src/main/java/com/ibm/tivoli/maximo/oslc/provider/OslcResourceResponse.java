package com.ibm.tivoli.maximo.oslc.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.ibm.json.java.JSONArtifact;

/**
 * What a route handler answers: the bytes (or a stream) of the resource, its headers and cookies
 * and the HTTP status. The content type and location go into the headers.
 */
public class OslcResourceResponse
{
	private byte[] resourceData = null;
	private InputStream resourceStream = null;
	private File fileToDelete = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> cookies = null;
	/**
	 * The code stays 200 unless it is set, or setResourceNotModifed makes it 304.
	 */
	private int responseCode = 200;

	public OslcResourceResponse()
	{
	}

	/**
	 * A JSON object or array, as its UTF-8 text.
	 */
	public OslcResourceResponse(JSONArtifact json)
	{
		this(serialized(json), "application/json", null);
	}

	/**
	 * The IOException from serialize is turned unchecked because this(...) must come first in a
	 * constructor, which leaves no room for a try there.
	 */
	private static byte[] serialized(JSONArtifact json)
	{
		try
		{
			return json.serialize().getBytes(StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	public OslcResourceResponse(byte[] resourceData, String contentType, String contentLocation)
	{
		this.resourceData = resourceData;
		// A null content type or location leaves the header out instead of storing null.
		if (contentType != null)
			headers.put("Content-Type", contentType);
		if (contentLocation != null)
			headers.put("Location", contentLocation);
	}

	/**
	 * A response a client may cache: without noCache it may keep it for maxAge seconds (0: it
	 * must check again), tagged by etag.
	 */
	public OslcResourceResponse(byte[] resourceData, String contentType, String contentLocation, boolean noCache, int maxAge, String etag)
	{
		this(resourceData, contentType, contentLocation);
		// With noCache, maxAge is ignored. "private" keeps shared caches from storing the
		// response.
		if (noCache)
			headers.put("Cache-Control", "no-cache");
		else
			headers.put("Cache-Control", "private, max-age=" + maxAge);
		if (etag != null)
			headers.put("ETag", etag);
	}

	/**
	 * A response streamed from a file, which is deleted once it was sent.
	 */
	public OslcResourceResponse(InputStream resourceStream, String contentType, String contentLocation, File fileToDelete)
	{
		// The cast selects the byte[] constructor, because a bare null would also fit the
		// JSONArtifact one.
		this((byte[]) null, contentType, contentLocation);
		this.resourceStream = resourceStream;
		this.fileToDelete = fileToDelete;
	}

	public byte[] getResourceData()
	{
		return resourceData;
	}

	public InputStream getResourceStream()
	{
		return resourceStream;
	}

	public File getFileToDelete()
	{
		return fileToDelete;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void setHeaders(Map<String, String> headers)
	{
		// Headers are merged. Other headers stay, headers with the same name are overwritten, and
		// null changes nothing.
		if (headers != null)
			this.headers.putAll(headers);
	}

	public void addHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public boolean hasLocationHeader()
	{
		return headers.containsKey("Location");
	}

	/**
	 * Lets the client keep the response for maxAge seconds; it varies with the Accept-Language
	 * of the request.
	 */
	public void setMaxAgeWithVary(int maxAge)
	{
		// This replaces any Cache-Control set before, no-cache included.
		headers.put("Cache-Control", "private, max-age=" + maxAge);
		headers.put("Vary", "Accept-Language");
	}

	public Map<String, String> getCookies()
	{
		return cookies;
	}

	public void setCookies(Map<String, String> cookies)
	{
		this.cookies = cookies;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	/**
	 * The resource is unchanged since the client's copy (HTTP 304, no body).
	 */
	public void setResourceNotModifed()
	{
		// Only the byte body is dropped. Headers such as ETag stay, and a stream set earlier is
		// left in place.
		this.resourceData = null;
		this.responseCode = 304;
	}

	/**
	 * Tags the response with an entity tag; it varies with the Accept-Language of the request.
	 */
	public void setETagWithVary(String etag)
	{
		// Any Vary header set before is replaced.
		headers.put("ETag", etag);
		headers.put("Vary", "Accept-Language");
	}

	/**
	 * Marks the response as JSON.
	 */
	public void setMimeTypeJSON()
	{
		// Any content type set before is replaced.
		headers.put("Content-Type", "application/json");
	}
}
