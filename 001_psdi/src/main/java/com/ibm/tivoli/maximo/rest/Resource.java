package com.ibm.tivoli.maximo.rest;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;

/**
 * What a REST path names: a record or a set of records (or, for a link, the id of one), the type
 * of its handler ("mbo", "os") and the name it is asked for by. After the query a set carries the
 * window of records to write out, its start and the total count; the entity tag and last change
 * date let a client keep a copy.
 */
public class Resource implements Serializable
{
	/**
	 * Transient: a Resource restored from a serialized session has no record or set and no
	 * resolved records.
	 */
	private transient Object resource;
	private String type;
	private String configuredName;
	/**
	 * A new resource counts as modified until a handler says otherwise.
	 */
	private boolean modified = true;
	private boolean link = false;
	private String eTag = null;
	private Date lastModified = null;
	private String resourceLocatorId = null;
	private transient List<MboRemote> resolvedResources = null;
	private int resolvedStartCount = 0;
	/**
	 * -1 until a handler counts the query. The JSON writer then leaves rsTotal out.
	 */
	private int resolvedTotalCount = -1;
	private Map<String, String> resourceMetadata = null;

	/**
	 * The name is stored as given. getName lowercases it, while getConfiguredName keeps it as
	 * stored.
	 */
	public Resource(Object resource, String type, String name)
	{
		this.resource = resource;
		this.type = type;
		this.configuredName = name;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/** The name the resource is asked for by. */
	public void setName(String name)
	{
		this.configuredName = name;
	}

	public Object getResource()
	{
		return resource;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * The name in lower case, as properties name it ("mxe.rest.mbo.asset.pagesize").
	 */
	public String getName()
	{
		return configuredName == null ? null : configuredName.toLowerCase();
	}

	/**
	 * The name as the object or structure is configured.
	 */
	public String getConfiguredName()
	{
		return configuredName;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * True when the response is only a link to the resource (its id), not the resource.
	 */
	public boolean isLink()
	{
		return link;
	}

	public void setLink(boolean link)
	{
		this.link = link;
	}

	public String getETag()
	{
		return eTag;
	}

	public void setETag(String eTag)
	{
		this.eTag = eTag;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getResourceLocatorId()
	{
		return resourceLocatorId;
	}

	public void setResourceLocatorId(String resourceLocatorId)
	{
		this.resourceLocatorId = resourceLocatorId;
	}

	/**
	 * A set kept in the REST session between requests has a locator id.
	 */
	public boolean isCachedInSession()
	{
		return resourceLocatorId != null;
	}

	/**
	 * Null when no handler paged the set. The JSON writer then pages it itself from _rsStart and
	 * _maxItems.
	 */
	public List<MboRemote> getResolvedResourcesCollection()
	{
		return resolvedResources;
	}

	public void setResolvedResourcesCollection(List<MboRemote> resolvedResources)
	{
		this.resolvedResources = resolvedResources;
	}

	public int getResolvedCollectionStartCount()
	{
		return resolvedStartCount;
	}

	public void setResolvedCollectionStartCount(int resolvedStartCount)
	{
		this.resolvedStartCount = resolvedStartCount;
	}

	/**
	 * The number of records the query selects, or -1 when it was not counted.
	 */
	public int getResolvedCollectionTotalCount()
	{
		return resolvedTotalCount;
	}

	public void setResolvedCollectionTotalCount(int resolvedTotalCount)
	{
		this.resolvedTotalCount = resolvedTotalCount;
	}

	/**
	 * Passed to the response as held, possibly null.
	 */
	public Map<String, String> getResourceMetadata()
	{
		return resourceMetadata;
	}
}
