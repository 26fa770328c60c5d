package com.ibm.tivoli.maximo.oslc.provider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.ibm.tivoli.oslc.Constants;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;

/**
 * The OSLC resource of an object structure: its name and namespace (the spi namespace that
 * unprefixed properties of requests stand in), and a resource detail for
 * each object of the structure, by object path.
 */
public class OslcResourceInfo
{
	private MosInfo mosInfo;
	private String namespace;
	private OslcResourceDetailInfo primary;
	private Map<String, OslcResourceDetailInfo> details = new LinkedHashMap<String, OslcResourceDetailInfo>();

	public OslcResourceInfo(MosInfo mosInfo)
	{
		this.mosInfo = mosInfo;
		// Every resource uses the same spi namespace.
		this.namespace = Constants.SPI_NS.getURI();
		// The recursion adds each object before its children, depth first, so the details map
		// lists the primary object first and each child just ahead of its own children.
		primary = addDetails(mosInfo.getPrimaryMosDetailInfo());
	}

	private OslcResourceDetailInfo addDetails(MosDetailInfo mdi)
	{
		OslcResourceDetailInfo detail = new OslcResourceDetailInfo(this, mdi);
		details.put(mdi.getObjectPath(), detail);
		for (MosDetailInfo child : mdi.getChildren())
			addDetails(child);
		return detail;
	}

	public String getOsName()
	{
		return mosInfo.getIntObjectName();
	}

	public String getOslcName()
	{
		return mosInfo.getIntObjectName().toLowerCase();
	}

	public String getOslcNamespace()
	{
		return namespace;
	}

	/**
	 * The namespace of the properties that name no other.
	 */
	public String getDefaultNamespace()
	{
		return namespace;
	}

	public OslcResourceDetailInfo getPrimaryResourceDetailInfo()
	{
		return primary;
	}

	/**
	 * The URIs the resource is used by (shapes, service providers); none are configured.
	 */
	public Set<String> getUsageURISet()
	{
		// A new empty set is returned on each call.
		return new TreeSet<String>();
	}

	/**
	 * Whether clients may cache the resource's responses (mxe.oslc.OSNAME.cache).
	 */
	public boolean isCache()
	{
		// Only the exact text "1" turns caching on; "true" or " 1" do not. The name is
		// lower-cased, as in mxe.oslc.mxasset.cache.
		return "1".equals(MicUtil.getProperty("mxe.oslc." + getOslcName() + ".cache"));
	}

	/**
	 * The page size when the request names none (mxe.oslc.OSNAME.pagesize, else
	 * mxe.oslc.defaultpagesize); 0 or less: no paging.
	 */
	public int getDefaultPageSize()
	{
		// The structure's own property wins even when it is not a number. In that case the result
		// is -1; there is no fallback to mxe.oslc.defaultpagesize. With the own property unset and
		// the default at 20, the result is 20.
		String size = MicUtil.getProperty("mxe.oslc." + getOslcName() + ".pagesize");
		if (size == null)
			size = MicUtil.getProperty("mxe.oslc.defaultpagesize");
		try
		{
			return size == null ? -1 : Integer.parseInt(size.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * The saved queries of the resource by name: the methods of the structure's definition class
	 * marked @PreparedQuery, each named by the fragment of its query URI.
	 */
	public Map<String, SavedQueryInfo> getSavedQueryMap()
	{
		Map<String, SavedQueryInfo> queries = new HashMap<String, SavedQueryInfo>();
		String defClass = mosInfo.getDefClass();
		if (defClass == null || defClass.trim().isEmpty())
			return queries;
		try
		{
			// The map is rebuilt on each call by loading the class and scanning its public
			// methods, inherited ones included.
			for (java.lang.reflect.Method method : Class.forName(defClass.trim()).getMethods())
			{
				PreparedQuery query = method.getAnnotation(PreparedQuery.class);
				if (query == null)
					continue;
				// Only the part after '#' names the query. A value without '#' gives indexOf -1,
				// so the whole value is the name. Methods sharing a name replace each other in the
				// order getMethods gives them.
				String name = query.value().substring(query.value().indexOf('#') + 1);
				queries.put(name, new SavedQueryInfo(name, method.getName(), method, null));
			}
		}
		catch (ClassNotFoundException e)
		{
			// A class that cannot be found is logged and yields no saved queries, so a request
			// naming one fails as invalidsavedquery.
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
		return queries;
	}

	public MosInfo getMosInfo()
	{
		return mosInfo;
	}

	/**
	 * The resource details of the structure's objects, by object path.
	 */
	public Map<String, OslcResourceDetailInfo> getOslcRelatedResources()
	{
		return details;
	}

	/**
	 * The resource detail of an object path of the structure ("PARENT/CHILD"), or null.
	 */
	public OslcResourceDetailInfo getRelatedResource(String objectPath)
	{
		return objectPath == null ? null : details.get(objectPath.toUpperCase());
	}
}
