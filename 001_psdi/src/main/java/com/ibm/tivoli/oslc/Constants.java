package com.ibm.tivoli.oslc;

import javax.xml.namespace.QName;

import org.jdom.Namespace;

/**
 * The namespaces of the OSLC resources and the names of the properties the provider adds.
 */
public interface Constants {

	/**
	 * RDF names compare as full strings, so these URIs must stay exact, trailing # or / included.
	 */
	public static final Namespace OSLC_NS = Namespace.getNamespace("oslc", "http://open-services.net/ns/core#");

	public static final Namespace OSLC_CM_NS = Namespace.getNamespace("oslc_cm", "http://open-services.net/ns/cm#");

	public static final Namespace RDF_NS = Namespace.getNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

	public static final Namespace RDFS_NS = Namespace.getNamespace("rdfs", "http://www.w3.org/2000/01/rdf-schema#");

	public static final Namespace DCTERMS_NS = Namespace.getNamespace("dcterms", "http://purl.org/dc/terms/");

	public static final Namespace WDRS_NS = Namespace.getNamespace("wdrs", "http://www.w3.org/2007/05/powder-s#");

	/**
	 * The namespace of the object structures' own properties.
	 */
	public static final Namespace SPI_NS = Namespace.getNamespace("spi", "http://localhost/ns/spi#");

	/**
	 * The allowed* names and DESCENDENT all take the SPI_NS URI, so changing SPI_NS moves all
	 * four.
	 */
	public static final QName ALLOWEDACTIONS = new QName(SPI_NS.getURI(), "allowedactions");

	public static final QName ALLOWEDOPTIONS = new QName(SPI_NS.getURI(), "allowedoptions");

	public static final QName ALLOWEDSTATES = new QName(SPI_NS.getURI(), "allowedstates");

	/**
	 * Selects every property of the resource and of all its child objects.
	 */
	public static final QName DESCENDENT = new QName(SPI_NS.getURI(), "descendent");
}
