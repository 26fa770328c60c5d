/*
 * Fetches the OSLC service provider documents over HTTP with a maxauth header and parses them as
 * RDF/XML with Jena. The test follows the first member of the provider list to one domain's
 * provider and looks in its creation and queryBase values for object structure paths. An unknown
 * domain must answer 404 with its error message.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The OSLC service providers over HTTP: the list, and a domain's provider with the creation
 * factories and query capabilities of its object structures.
 */
public class ServiceProviderTest
{
	/**
	 * The OSLC core namespace; properties are made by adding a local name such as creation or
	 * queryBase to it.
	 */
	private static final String OSLC = "http://open-services.net/ns/core#";

	private static Model get(String path) throws Exception
	{
		// The maxauth header carries user and password joined by a colon, in Base64.
		HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + path))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
		// The body is the failure message, so a failed call shows what the server answered.
		assertEquals(resp.body(), 200, resp.statusCode());
		// A null base URI leaves relative references in the document unresolved.
		return ModelFactory.createDefaultModel().read(new StringReader(resp.body()), null, "RDF/XML");
	}

	@Test
	public void serviceProvidersOfTheDomains() throws Exception
	{
		MXServerFixture.start();
		Model list = get("/oslc/sp");
		// Only the first rdfs:member is taken, and only the end of its URI is checked.
		String spi = list.listObjectsOfProperty(list.createProperty("http://www.w3.org/2000/01/rdf-schema#member")).next().toString();
		assertTrue(spi, spi.endsWith("/oslc/sp/spi"));

		Model sp = get("/oslc/sp/spi");
		// toList().toString() puts all creation values in one string, so contains finds a path in
		// any of them.
		String creation = sp.listObjectsOfProperty(sp.createProperty(OSLC, "creation")).toList().toString();
		assertTrue(creation, creation.contains("/oslc/os/mxapiperson"));
		String queryBases = sp.listObjectsOfProperty(sp.createProperty(OSLC, "queryBase")).toList().toString();
		assertTrue(queryBases, queryBases.contains("/oslc/os/mxperson"));

		HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/sp/nosuch")).header("maxauth",
				Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		// Status and message are checked together, with the body as the failure message.
		assertTrue(resp.body(), resp.statusCode() == 404 && resp.body().contains("BMXAA9040E - There is no domain nosuch of the service providers."));
	}
}
