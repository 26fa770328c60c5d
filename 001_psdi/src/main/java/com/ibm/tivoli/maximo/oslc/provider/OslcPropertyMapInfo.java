package com.ibm.tivoli.maximo.oslc.provider;

import java.util.Map;

/**
 * The mapping of one attribute of a resource's object to a property: its name and namespace, the
 * type the value is written as (overrideType 0: as text), and for a reference to another resource
 * the linked structure, the relationship to it and the key attributes that identify its record.
 */
public class OslcPropertyMapInfo
{
	private String attributeName;
	private String propName;
	private String propNs;
	private int overrideType;
	private String linkOSName;
	private String linkRelation;
	private Map<String, String> keyMap;
	private boolean keyMapAsURIID;

	public OslcPropertyMapInfo(String attributeName, String propName, String propNs, int overrideType, String linkOSName, String linkRelation, Map<String, String> keyMap, boolean keyMapAsURIID)
	{
		this.attributeName = attributeName;
		this.propName = propName;
		this.propNs = propNs;
		this.overrideType = overrideType;
		this.linkOSName = linkOSName;
		this.linkRelation = linkRelation;
		// The map is kept as given, so later changes the caller makes to it show here.
		this.keyMap = keyMap;
		this.keyMapAsURIID = keyMapAsURIID;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public String getPropName()
	{
		return propName;
	}

	public String getPropNs()
	{
		return propNs;
	}

	public int getOverrideType()
	{
		return overrideType;
	}

	public String getLinkOSName()
	{
		return linkOSName;
	}

	public String getLinkRelation()
	{
		return linkRelation;
	}

	public Map<String, String> getKeyMap()
	{
		return keyMap;
	}

	public boolean isKeyMapAsURIID()
	{
		return keyMapAsURIID;
	}

	/**
	 * A property that references another resource.
	 */
	public boolean isResourceRef()
	{
		// Only linkOSName decides this, so a reference may still have a null linkRelation or
		// keyMap.
		return linkOSName != null;
	}
}
