/*
 * Checks the OpenAPI document served at /oslc/oas over HTTP, and the YAML that OslcYaml writes
 * from chained add calls. The HTTP test starts the server fixture once. It then sends four GETs
 * with the same maxauth header: one filtered to a single structure, one adding its actions, one
 * unfiltered, and one naming a structure that does not exist. It parses each reply as JSON and
 * checks paths, shared components and error texts. The YAML tests match the string from getYaml
 * against patterns and send no request.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import com.ibm.tivoli.oslc.OslcYaml;

import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The OpenAPI document of an object structure, over HTTP on the served web application.
 */
public class OpenApiTest
{
	@Test
	public void openApiDocumentOfAnObjectStructure() throws Exception
	{
		// The server must be running before the requests below go to the address that
		// UIClient.base() gives.
		MXServerFixture.start();
		// The maxauth header carries a user and password joined by a colon and base64-encoded;
		// each later request in this test builds the same header again.
		HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/oas?os=mxperson"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
		// The body is the assertion message, so a wrong status shows the server's error text.
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONObject doc = JSONObject.parse(resp.body());
		assertEquals("3.0.0", doc.get("openapi"));
		JSONObject paths = (JSONObject) doc.get("paths");
		JSONObject collection = (JSONObject) paths.get("/os/mxperson");
		JSONObject get = (JSONObject) collection.get("get");
		assertTrue(collection.toString(), collection.containsKey("post"));
		assertTrue(((JSONArray) get.get("tags")).get(0).toString().endsWith("(MXPERSON)"));
		assertTrue(get.get("parameters").toString().contains("#/components/parameters/where"));
		JSONObject resource = (JSONObject) paths.get("/os/mxperson/{id}");
		assertTrue(resource.keySet().toString(), resource.keySet().containsAll(java.util.Arrays.asList("get", "post", "delete")));
		// only the structure asked for, and no system routes
		assertEquals(paths.keySet().toString(), 2, paths.size());
		JSONObject components = (JSONObject) doc.get("components");
		JSONObject where = (JSONObject) ((JSONObject) components.get("parameters")).get("where");
		assertEquals("oslc.where", where.get("name"));
		JSONObject notFound = (JSONObject) ((JSONObject) components.get("responses")).get("404");
		// The 404 description is checked by substring only, for the message code and the start of
		// its text.
		assertTrue(notFound.toString(), notFound.get("description").toString().contains("BMXAA9040E There is no domain"));
		assertNotNull(((JSONObject) components.get("schemas")).get("Error"));

		// with the actions: the system actions of every structure, on /os/{osName}
		resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/oas?os=mxperson&includeactions=1")).header("maxauth",
				Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		paths = (JSONObject) JSONObject.parse(resp.body()).get("paths");
		// With includeactions=1 the action paths are generic over {osName}. The os filter appears
		// only as the enum of allowed values of that parameter, here the single value mxperson.
		JSONObject addImage = (JSONObject) ((JSONObject) paths.get("/os/{osName}/{id}?action=addimage")).get("post");
		assertTrue(addImage.toString(), addImage.get("parameters").toString().contains("\"enum\":[\"mxperson\"]"));

		// without a filter: every integration structure and the system routes
		resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/oas")).header("maxauth",
				Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		paths = (JSONObject) JSONObject.parse(resp.body()).get("paths");
		// Unfiltered, /os/mxperson and the /jsonschemas/{osname} system route must both appear,
		// while /os/mxapiperson must not.
		assertTrue(paths.keySet().toString(), paths.containsKey("/os/mxperson") && !paths.containsKey("/os/mxapiperson") && paths.containsKey("/jsonschemas/{osname}"));

		// a structure that is not there is named in the error
		resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/oas?os=nosuchos")).header("maxauth",
				Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		// Status and text are checked in one condition, so the body is printed whichever part
		// fails.
		assertTrue(resp.body(), resp.statusCode() == 404 && resp.body().contains("There is no resource nosuchos."));
	}

	@Test
	public void yamlKeepsSchemaReferences()
	{
		// The check is that the collection reference is written with key and value in single
		// quotes and names COLLECTION_ followed by the structure name in upper case, here
		// COLLECTION_MXPERSON.
		String yaml = new OslcYaml().addMethodResponseForOS("/os/mxperson", "get", "200", null, true, "mxperson", false).getYaml();
		assertTrue(yaml, yaml.contains("'$ref': '#/components/schemas/COLLECTION_MXPERSON'"));
	}

	@Test
	public void yamlMarksEachItemOfAnArrayWhoseItemsHoldArrays()
	{
		JSONArray read = new JSONArray();
		read.add("read");
		// Two security entries each map a scheme to a one-element scope array, so the list holds
		// items that hold arrays. The (?s) flag lets .* cross lines, and the pattern accepts
		// apikey quoted or not, as long as a dash marks it as a list item.
		String yaml = new OslcYaml().addSecurity("oauth", read).addSecurity("apikey", read).getYaml();
		assertTrue(yaml, yaml.matches("(?s).*- '?apikey'?:.*"));
	}

	@Test
	public void yamlWritesAnEmptyObjectAsOne()
	{
		String yaml = new OslcYaml().addMethodRequestBodyContent("/os/mxperson", "post", "application/json", new JSONObject()).getYaml();
		// The body schema is an empty JSONObject; the pattern needs schema, optional spaces and
		// then {}, not an empty value or a nested block.
		assertTrue(yaml, yaml.matches("(?s).*schema'?: \\s*\\{\\}.*"));
	}

	@Test
	public void yamlWritesAnEmptyArrayAsOne()
	{
		String yaml = new OslcYaml().addSecurity("ApiKeyAuthQuery", new JSONArray()).getYaml();
		// An empty scope list must come out as [] after the scheme name, whether or not the name
		// is quoted.
		assertTrue(yaml, yaml.matches("(?s).*ApiKeyAuthQuery'?: \\s*\\[\\].*"));
	}
}
