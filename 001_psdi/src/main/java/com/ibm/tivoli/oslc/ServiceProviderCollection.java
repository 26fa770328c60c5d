/*
 * Collects service providers in the order they are added and renders them as an RDF catalog. Each
 * call to asRDFModel builds a fresh model, types the collection's URI as an OSLC
 * ServiceProviderCatalog and links every provider to it.
 */
package com.ibm.tivoli.oslc;

import java.util.ArrayList;
import java.util.List;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * The list of the service providers (their URIs as members), as an RDF model.
 */
public class ServiceProviderCollection
{
	private final String uri;
	private final List<ServiceProvider> providers = new ArrayList<ServiceProvider>();

	public ServiceProviderCollection(String uri)
	{
		this.uri = uri;
	}

	public void addServiceProvider(ServiceProvider provider)
	{
		providers.add(provider);
	}

	public Model asRDFModel()
	{
		Model model = ServiceProvider.newModel();
		model.setNsPrefix("rdfs", RDFS.getURI());
		Resource list = model.createResource(uri).addProperty(RDF.type, model.createResource(ServiceProvider.OSLC + "ServiceProviderCatalog"));
		for (ServiceProvider sp : providers)
			list.addProperty(RDFS.member, sp.addTo(model));
		return model;
	}
}
