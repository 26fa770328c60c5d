package com.ibm.tivoli.maximo.oslc.provider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import psdi.iface.mos.IfaceColumnInfo;

import psdi.iface.mos.MosDetailInfo;

/**
 * One object of an OSLC resource: the property under which its records stand in the parent's
 * record (the object name in lower case, or the name of the relationship when two children share
 * an object) and the mapping of its attributes to properties.
 */
public class OslcResourceDetailInfo
{
	private OslcResourceInfo resourceInfo;
	private MosDetailInfo mosDetailInfo;

	public OslcResourceDetailInfo(OslcResourceInfo resourceInfo, MosDetailInfo mosDetailInfo)
	{
		this.resourceInfo = resourceInfo;
		this.mosDetailInfo = mosDetailInfo;
	}

	public MosDetailInfo getMosDetailInfo()
	{
		return mosDetailInfo;
	}

	/**
	 * The object path of the detail in its structure ("PARENT/CHILD").
	 */
	public String gethPath()
	{
		return mosDetailInfo.getObjectPath();
	}

	public String getOslcPropName()
	{
		MosDetailInfo parent = mosDetailInfo.getParentInfo();
		// A sibling of the same object under the same parent makes the relation the property. For
		// example, two children of one object reached by relations "OPEN" and "CLOSED" become
		// "open" and "closed".
		for (OslcResourceDetailInfo detail : resourceInfo.getOslcRelatedResources().values())
		{
			MosDetailInfo other = detail.getMosDetailInfo();
			// Parents and details are compared by reference, so both must come from the same
			// structure info. A detail without a relation keeps the object name even when that
			// name is shared.
			if (other != mosDetailInfo && other.getParentInfo() == parent && mosDetailInfo.getRelation() != null
					&& mosDetailInfo.getObjectName().equalsIgnoreCase(other.getObjectName()))
				return mosDetailInfo.getRelation().toLowerCase();
		}
		return mosDetailInfo.getObjectName().toLowerCase();
	}

	public String getOslcPropNamespace()
	{
		return resourceInfo.getOslcNamespace();
	}

	public QName getOslcPropertyQName()
	{
		return new QName(getOslcPropNamespace(), getOslcPropName());
	}

	/**
	 * The property of a single valued child (the same as the property of the child).
	 */
	public String getOslcPropValueName()
	{
		return getOslcPropName();
	}

	public String getOslcPropValueNamespace()
	{
		return getOslcPropNamespace();
	}

	/**
	 * The mapping of an attribute to a property of another name or namespace; none is configured,
	 * so every attribute stands under its own name in the resource's namespace.
	 */
	public OslcPropertyMapInfo getOslcPropertyMapInfo(String attributeName)
	{
		// Returning null tells callers to use the attribute's own name in the resource namespace.
		return null;
	}

	/**
	 * The relationship from the parent's record.
	 */
	public String getTargetRelation()
	{
		return mosDetailInfo.getRelation();
	}

	/**
	 * Children of a structure are records of the resource itself (not links to other resources).
	 */
	public boolean isLocalResource()
	{
		return true;
	}

	public boolean isLink()
	{
		return false;
	}

	public boolean isAssociation()
	{
		return false;
	}

	public boolean isSelfReferencingPrimary()
	{
		return false;
	}

	/**
	 * Attachments are the DOCLINKS children.
	 */
	public boolean isAttachment()
	{
		// The object name is matched without regard to case.
		return "DOCLINKS".equalsIgnoreCase(mosDetailInfo.getObjectName());
	}

	/**
	 * Every child is treated as a collection, even when it holds a single record.
	 */
	public boolean isZeroOrMany()
	{
		return true;
	}

	public boolean isOneOrMany()
	{
		return false;
	}

	/**
	 * The detail of the child object reached by this relationship, or null.
	 */
	public OslcResourceDetailInfo getResourceDetailInfo(String relation)
	{
		for (OslcResourceDetailInfo detail : resourceInfo.getOslcRelatedResources().values())
		{
			MosDetailInfo parent = detail.getMosDetailInfo().getParentInfo();
			// The relation is matched without regard to case and must not be null. A child with no
			// relation never matches.
			if (parent == mosDetailInfo && relation.equalsIgnoreCase(detail.getMosDetailInfo().getRelation()))
				return detail;
		}
		return null;
	}

	/**
	 * The attributes of the object by property name.
	 */
	public Map<QName, IfaceColumnInfo> getOslcColumns()
	{
		// Keeps the column order of the detail. Property names are the attribute names in lower
		// case.
		Map<QName, IfaceColumnInfo> cols = new LinkedHashMap<QName, IfaceColumnInfo>();
		for (IfaceColumnInfo col : mosDetailInfo.getColumns().values())
			cols.put(new QName(getOslcPropNamespace(), col.getName().toLowerCase()), col);
		return cols;
	}

	public Map<QName, IfaceColumnInfo> getOslcProps()
	{
		return getOslcColumns();
	}

	/**
	 * The structure a linked child references: none, children are the structure's own records.
	 */
	public String getLinkedOSName()
	{
		return null;
	}

	/**
	 * The key attributes of an associated resource by the attributes of this object that hold
	 * them.
	 */
	public Map<String, String> getTargetKeyMap()
	{
		// A new empty map on every call, because no child is an association.
		return new HashMap<String, String>();
	}
}
