package com.ibm.tivoli.oslc;

import java.io.ByteArrayInputStream;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

/**
 * RDF documents to and from models.
 */
public class RDFUtil {

	/**
	 * Reads an RDF/XML document into a new model.
	 */
	public static Model bytesToModel(byte[] rdfDoc) {
		Model model = ModelFactory.createDefaultModel();
		// With no language given, Jena parses the bytes as RDF/XML, with a null base URI.
		model.read(new ByteArrayInputStream(rdfDoc), null);
		return model;
	}
}
