/*
 * Checks that a JSON resource attached to a record is fetched and returned through the REST API. A
 * local HTTP service answers on a free port. A jsonresource row points its URL at that service,
 * with a :personid placeholder, and sets its object path to data/items. An /oslc query selects the
 * person with extres.badges and expects the two items the service returned for that person. The
 * service is stopped in finally.
 */
package com.ibm.tivoli.maximo.fdmbo;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpServer;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * An external JSON resource of a record (JSONRESOURCE): a service on 127.0.0.1 is asked with the
 * record's value in its address, and the records at the resource's object path (JSONPathEvaluator)
 * come back as a property of the record over /oslc.
 */
public class ExternalResourceTest
{
	@Test
	public void recordCarriesTheRecordsOfItsExternalResource() throws Exception
	{
		// Port 0 lets the system choose a free port; the real one is read back when the URL is
		// written.
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/badges/", x -> {
			// the badges of the person the address names
			String items = x.getRequestURI().getPath().equals("/badges/EXTP1") ? "{\"badge\":\"B1\"},{\"badge\":\"B2\"}" : "";
			byte[] reply = ("{\"data\":{\"items\":[" + items + "]}}").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", "application/json");
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		service.start();
		try
		{
			MXServerFixture.start();
			Connection c = DBManager.server().newConnection();
			c.createStatement().execute("insert into person (personid, displayname, status, personuid) values ('EXTP1', 'With badges', 'ACTIVE', personseq.nextval)");
			// The placeholder :personid is filled with the record's value, and data/items is where
			// the records sit in the reply.
			c.createStatement().execute("insert into jsonresource (resourcename, url, objectpath) values ('BADGES', 'http://127.0.0.1:" + service.getAddress().getPort()
					+ "/badges/:personid', 'data/items')");
			c.commit();
			c.close();

			// lean=1 with oslc.select asks for the id and the external property; the where clause
			// is URL-encoded because of its quotes.
			HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapiperson?lean=1&oslc.select=personid,extres.badges&oslc.where="
					+ URLEncoder.encode("personid=\"EXTP1\"", StandardCharsets.UTF_8)))
					.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build();
			HttpResponse<String> resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
			assertEquals(resp.body(), 200, resp.statusCode());
			JSONObject person = (JSONObject) ((JSONArray) JSONObject.parse(resp.body()).get("member")).get(0);
			JSONArray badges = (JSONArray) person.get("extres.badges");
			assertEquals(resp.body(), 2, badges.size());
			// Badges come back in the service's order, so the second one is B2.
			assertEquals("B2", ((JSONObject) badges.get(1)).get("badge"));
		}
		finally
		{
			// Stopped in finally so the port is released even when an assertion fails.
			service.stop(0);
		}
	}
}
