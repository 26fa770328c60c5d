/*
 * Extends the record schema from OslcMboJsonSchemaGenerator with one array property per child
 * object of the structure. Each child's schema comes from a new generator for that child's path,
 * so the nesting follows the structure to any depth.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;

import com.ibm.tivoli.oslc.JSONProperty;
import com.ibm.tivoli.oslc.JSONSchema;

import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The JSON schema of an object structure: the schema of its primary object (or of the object at
 * the related path "PRIMARY/child/...") with, for each child object of the structure, an array
 * property of the child's own schema.
 */
public class OslcJsonSchemaGenerator extends OslcMboJsonSchemaGenerator
{
	private MosDetailInfo detail;
	private OslcRequest request;
	private boolean strict;

	public OslcJsonSchemaGenerator(OslcRequest oslcRequest, String osName, String relatedResource, boolean strict) throws MXException, RemoteException
	{
		// The superclass needs the object name before any field is set, so the detail is looked up
		// twice.
		super(oslcRequest, detailOf(osName, relatedResource).getObjectName(), false);
		this.request = oslcRequest;
		this.detail = detailOf(osName, relatedResource);
		this.strict = strict;
	}

	private static MosDetailInfo detailOf(String osName, String relatedResource) throws MXException
	{
		// An unknown structure or an unknown related path fails with oslcresourcenotfound, naming
		// what was asked for.
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		if (mosInfo == null)
			throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { osName });
		// Without a related path, the schema is that of the primary object.
		if (relatedResource == null)
			return mosInfo.getPrimaryMosDetailInfo();
		MosDetailInfo mdi = mosInfo.getMosDetailInfo(relatedResource.toUpperCase());
		if (mdi == null)
			throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { osName + "/" + relatedResource });
		return mdi;
	}

	@Override
	public JSONSchema generateJSONSchema() throws MXException, RemoteException
	{
		JSONSchema schema = super.generateJSONSchema();
		for (MosDetailInfo child : detail.getChildren())
		{
			// Recurses on the child's structure name and object path, so the child schema carries
			// its own children in turn.
			JSONSchema childSchema = new OslcJsonSchemaGenerator(request, child.getIntObjectName(), child.getObjectPath(), strict).generateJSONSchema();
			// The array property is named after the child object in lower case.
			JSONProperty prop = new JSONProperty(child.getObjectName().toLowerCase(), false).setType("array");
			prop.setItem(childSchema);
			schema.addProperty(prop);
		}
		return schema;
	}
}
