package com.ibm.tivoli.maximo.oslc.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * A domain of the REST API: a namespace, named by its prefix, and the resources in it.
 */
public class DomainInfo
{
	private final String name;
	private final String nsURI;
	private final List<OslcResourceInfo> osList = new ArrayList<OslcResourceInfo>();

	public DomainInfo(String name, String nsURI)
	{
		this.name = name;
		this.nsURI = nsURI;
	}

	public String getName()
	{
		return name;
	}

	public String getNsURI()
	{
		return nsURI;
	}

	/**
	 * This is the live list: resources are added to the domain through it.
	 */
	public List<OslcResourceInfo> getOSList()
	{
		return osList;
	}
}
