package com.ibm.tivoli.maximo.rest;

import java.util.Date;
import java.util.Map;

/**
 * The answer to a REST request: the written resource in its format and MIME type, the resource's
 * type and name, its entity tag and last change date for a client's cache, and whether it is
 * unchanged since the client's copy (the HTTP status 304).
 */
public class ResourceResponse
{
	/**
	 * Already encoded bytes; the JSON writer uses UTF-8.
	 */
	private byte[] resourceData;
	private String format;
	private String mimeType;
	private String resourceType;
	private String resourceName;
	private String eTag;
	private boolean notModified;
	private int maxAge;
	private Date lastModified;
	private String location;
	private Map<String, String> resourceMetadata;

	/**
	 * resourceData may be null, and the servlet then writes no body. With notModified true the
	 * servlet sends 304 and ignores the rest.
	 */
	public ResourceResponse(byte[] resourceData, String format, String mimeType, String resourceType, String resourceName, String eTag, boolean notModified, int maxAge, Date lastModified, String location, Map<String, String> resourceMetadata)
	{
		this.resourceData = resourceData;
		this.format = format;
		this.mimeType = mimeType;
		this.resourceType = resourceType;
		this.resourceName = resourceName;
		this.eTag = eTag;
		this.notModified = notModified;
		this.maxAge = maxAge;
		this.lastModified = lastModified;
		this.location = location;
		this.resourceMetadata = resourceMetadata;
	}

	public byte[] getResourceData()
	{
		return resourceData;
	}

	public String getFormat()
	{
		return format;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public String getResourceType()
	{
		return resourceType;
	}

	public String getResourceName()
	{
		return resourceName;
	}

	public String getETag()
	{
		return eTag;
	}

	public boolean isNotModified()
	{
		return notModified;
	}

	public int getMaxAge()
	{
		return maxAge;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public String getLocation()
	{
		return location;
	}

	public Map<String, String> getResourceMetadata()
	{
		return resourceMetadata;
	}
}
