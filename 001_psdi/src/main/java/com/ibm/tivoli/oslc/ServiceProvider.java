/*
 * Holds the provider's parts and writes them into a Jena model on demand. asRDFModel makes a model
 * with the oslc and dcterms prefixes already set. It then calls addTo on the provider, which calls
 * addTo on each Service, which calls addTo on each Capability; each adds its own resource and
 * returns it so the caller can link to it through a property. The publisher, services,
 * capabilities and prefix definitions become blank nodes; only the provider and the URIs they
 * point to are named resources. Nothing is written until asRDFModel is called, so the setters may
 * be called in any order before it.
 */
package com.ibm.tivoli.oslc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

/**
 * An OSLC service provider: its publisher, the prefixes of its namespaces and its services, each
 * with creation factories and query capabilities; written as an RDF model in the OSLC core
 * vocabulary. A provider made as a reference only names its URI.
 */
public class ServiceProvider
{
	/**
	 * Namespace URIs read once from Constants and used to build every type and property URI below.
	 */
	static final String OSLC = Constants.OSLC_NS.getURI();
	static final String DCTERMS = Constants.DCTERMS_NS.getURI();

	private final String uri;
	/**
	 * When true, addTo creates only the provider's URI resource and adds no type, title or other
	 * property to it.
	 */
	private final boolean reference;
	private String title;
	private String description;
	private Publisher publisher;
	/**
	 * setPrefixDefinitions replaces this whole map with the caller's map; it does not merge the
	 * two.
	 */
	private Map<String, String> prefixes = new LinkedHashMap<String, String>();
	private final List<Service> services = new ArrayList<Service>();

	public ServiceProvider(String uri)
	{
		this(uri, false);
	}

	public ServiceProvider(String uri, boolean reference)
	{
		this.uri = uri;
		this.reference = reference;
	}

	public String getURI()
	{
		return uri;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setPublisher(Publisher publisher)
	{
		this.publisher = publisher;
	}

	public void setPrefixDefinitions(Map<String, String> prefixes)
	{
		this.prefixes = prefixes;
	}

	public void addService(Service service)
	{
		services.add(service);
	}

	public Model asRDFModel()
	{
		// Each call builds a fresh model, so changes made after one call show up only in the next.
		Model model = newModel();
		addTo(model);
		return model;
	}

	static Model newModel()
	{
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("oslc", OSLC);
		model.setNsPrefix("dcterms", DCTERMS);
		return model;
	}

	static Property oslc(Model model, String name)
	{
		return model.createProperty(OSLC, name);
	}

	static Property dcterms(Model model, String name)
	{
		return model.createProperty(DCTERMS, name);
	}

	/**
	 * Returns the provider resource whether it was filled in or only referenced, so a caller can
	 * attach it under a property.
	 */
	Resource addTo(Model model)
	{
		Resource sp = model.createResource(uri);
		if (reference)
			return sp;
		sp.addProperty(RDF.type, model.createResource(OSLC + "ServiceProvider"));
		if (title != null)
			sp.addProperty(dcterms(model, "title"), title);
		if (description != null)
			sp.addProperty(dcterms(model, "description"), description);
		if (publisher != null)
		{
			// Identifier and title are always added to the publisher; icon is added only when it
			// is not null.
			Resource pub = model.createResource().addProperty(RDF.type, model.createResource(OSLC + "Publisher"))
					.addProperty(dcterms(model, "identifier"), publisher.identifier)
					.addProperty(dcterms(model, "title"), publisher.title);
			if (publisher.icon != null)
				pub.addProperty(oslc(model, "icon"), model.createResource(publisher.icon));
			sp.addProperty(dcterms(model, "publisher"), pub);
		}
		for (Map.Entry<String, String> prefix : prefixes.entrySet())
		{
			// Each prefix is declared on the model, which lets Jena abbreviate URIs with it when
			// writing. It is also written out as an oslc:PrefixDefinition node holding the prefix
			// and its base URI.
			model.setNsPrefix(prefix.getKey(), prefix.getValue());
			sp.addProperty(oslc(model, "prefixDefinition"), model.createResource()
					.addProperty(RDF.type, model.createResource(OSLC + "PrefixDefinition"))
					.addProperty(oslc(model, "prefix"), prefix.getKey())
					.addProperty(oslc(model, "prefixBase"), model.createResource(prefix.getValue())));
		}
		for (Service service : services)
			sp.addProperty(oslc(model, "service"), service.addTo(model));
		return sp;
	}

	/**
	 * Who publishes the provider: an identifier, a title and an icon's URI (may be null).
	 */
	public static class Publisher
	{
		private final String identifier;
		private final String title;
		private final String icon;

		public Publisher(String identifier, String title, String icon)
		{
			this.identifier = identifier;
			this.title = title;
			this.icon = icon;
		}
	}

	/**
	 * A service of a domain (a namespace): where records are created and where they are queried.
	 */
	public static class Service
	{
		/**
		 * Domain namespace URI; when it is null, oslc:domain is left out.
		 */
		private final String domain;
		private final List<Capability> creationFactories = new ArrayList<Capability>();
		private final List<Capability> queryCapabilities = new ArrayList<Capability>();

		public Service(String domain)
		{
			this.domain = domain;
		}

		/**
		 * Capabilities keep the order they were added in. Any of the sets may be null, in which
		 * case addAll writes nothing of that kind.
		 */
		public void addCreationFactory(String creationURI, Set<String> resourceTypes, Set<String> usages, Set<String> shapes, String title)
		{
			creationFactories.add(new Capability(creationURI, resourceTypes, usages, shapes, title));
		}

		public void addQueryCapability(String queryBase, Set<String> resourceTypes, Set<String> usages, Set<String> shapes, String title)
		{
			queryCapabilities.add(new Capability(queryBase, resourceTypes, usages, shapes, title));
		}

		Resource addTo(Model model)
		{
			Resource s = model.createResource().addProperty(RDF.type, model.createResource(OSLC + "Service"));
			if (domain != null)
				s.addProperty(oslc(model, "domain"), model.createResource(domain));
			for (Capability c : creationFactories)
				s.addProperty(oslc(model, "creationFactory"), c.addTo(model, "CreationFactory", "creation"));
			for (Capability c : queryCapabilities)
				s.addProperty(oslc(model, "queryCapability"), c.addTo(model, "QueryCapability", "queryBase"));
			return s;
		}
	}

	/**
	 * One creation factory or query capability: a URI, an optional title, and sets of type, usage
	 * and shape URIs. The caller chooses its RDF type and the property that carries the URI.
	 */
	private static class Capability
	{
		private final String uri;
		private final Set<String> resourceTypes;
		private final Set<String> usages;
		private final Set<String> shapes;
		private final String title;

		Capability(String uri, Set<String> resourceTypes, Set<String> usages, Set<String> shapes, String title)
		{
			this.uri = uri;
			this.resourceTypes = resourceTypes;
			this.usages = usages;
			this.shapes = shapes;
			this.title = title;
		}

		Resource addTo(Model model, String type, String uriProperty)
		{
			Resource c = model.createResource().addProperty(RDF.type, model.createResource(OSLC + type))
					.addProperty(oslc(model, uriProperty), model.createResource(uri));
			if (title != null)
				c.addProperty(dcterms(model, "title"), title);
			addAll(model, c, "resourceType", resourceTypes);
			addAll(model, c, "usage", usages);
			addAll(model, c, "resourceShape", shapes);
			return c;
		}

		/**
		 * Adds one property per URI in the set, each value a named resource; a null set adds
		 * nothing.
		 */
		private static void addAll(Model model, Resource c, String property, Set<String> uris)
		{
			if (uris != null)
				for (String u : uris)
					c.addProperty(oslc(model, property), model.createResource(u));
		}
	}
}
