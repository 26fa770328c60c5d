/*
 * Builds Jena RDF models for one record or for a page of records. Both public methods start from
 * newModel, which registers the resource's namespace prefix and the rdfs prefix, and then hand
 * each record to addRecord. addRecord creates the record's resource under its generated URI and
 * adds one literal property per persistent, non-null attribute of the primary object. The set
 * variant also creates a collection resource named by the request's resource URI and links each
 * record to it as an rdfs:member.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.Map;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.oslc.Constants;

import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MboIterator;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The RDF model of records of an object structure: each record a resource (its URI) with a
 * property in the resource's namespace for each attribute that has a value; a set is an
 * rdfs:member list of its records. Compact: only the record's own attributes, no children.
 */
public class OSRDFModelGenerator
{
	private String osName;
	private OslcRequest oslcRequest;
	private OslcResourceInfo resourceInfo;
	/**
	 * One generator serves every record that this instance writes.
	 */
	private LocalURIGenerator uriGen = new LocalURIGenerator();

	public OSRDFModelGenerator(String osName, OslcRequest oslcRequest, Map<String, JSONObject> linkedCache)
	{
		this.osName = osName;
		this.oslcRequest = oslcRequest;
		this.resourceInfo = OslcResourceCache.getInstance().getOslcResourceInfo(osName);
	}

	public Model generateRDFModel(Mbo mbo, boolean compact) throws MXException, RemoteException
	{
		Model model = newModel();
		addRecord(model, mbo);
		return model;
	}

	public Model generateRDFModel(MboIterator records) throws MXException, RemoteException
	{
		Model model = newModel();
		Resource collection = model.createResource(oslcRequest.getOslcResourceURI());
		// A page size of zero or less, or no query at all, leaves the loop unbounded, so it stops
		// only when the iterator returns null.
		int pageSize = oslcRequest.getOslcQuery() == null ? -1 : oslcRequest.getOslcQuery().getPageSize();
		for (int i = 0; pageSize <= 0 || i < pageSize; i++)
		{
			MboRemote mbo = records.get(i);
			// The first missing index ends the set, so 7 records with a page size of 20 give 7
			// members.
			if (mbo == null)
				break;
			collection.addProperty(model.createProperty(Constants.RDFS_NS.getURI(), "member"), addRecord(model, mbo));
		}
		return model;
	}

	private Model newModel()
	{
		Model model = ModelFactory.createDefaultModel();
		// The prefixes let a writer print short names, such as the resource's name followed by an
		// attribute, instead of full namespace URIs.
		model.setNsPrefix(resourceInfo.getOslcName(), resourceInfo.getOslcNamespace());
		model.setNsPrefix(Constants.RDFS_NS.getPrefix(), Constants.RDFS_NS.getURI());
		return model;
	}

	private Resource addRecord(Model model, MboRemote mbo) throws MXException, RemoteException
	{
		Resource res = model.createResource(uriGen.getURI(mbo, resourceInfo));
		// Only the primary object's columns are read, so child objects never appear.
		MosDetailInfo mdi = resourceInfo.getPrimaryResourceDetailInfo().getMosDetailInfo();
		for (IfaceColumnInfo col : mdi.getColumns().values())
		{
			// Skipping nulls keeps absent values out of the model, and a record with no values
			// still gets its resource.
			if (!col.getMboValueInfo().isPersistent() || mbo.isNull(col.getName()))
				continue;
			String value = ConversionUtil.getMboValueAsXMLValue(col.getName(), mbo, col.getMboValueInfo().getTypeAsInt());
			// Each property's local name is the attribute name in lower case, placed in the
			// resource's namespace.
			res.addProperty(model.createProperty(resourceInfo.getOslcNamespace(), col.getName().toLowerCase()), value);
		}
		return res;
	}
}
