package com.ibm.tivoli.maximo.oslc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.ibm.json.java.JSONObject;

import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Who the logged in user is, with the apps and modules of the user's profile, over HTTP.
 */
public class WhoamiTest
{
	@Test
	public void whoamiWithAppsAndModules() throws Exception
	{
		MXServerFixture.start();
		// The maxauth header carries "user:password" in Base64, here the admin's own login.
		HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/whoami?addapps=1"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
		// The body is the failure message, so a non-200 reply shows what the server sent.
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONObject me = JSONObject.parse(resp.body());
		assertEquals("MAXADMIN", me.get("personid"));
		// the person of the user, read back by its href
		String href = (String) me.get("href");
		assertTrue(href, href.contains("os/mxapiperuser/"));
		// Only the raw path of the href is kept and joined to the test server's base, so the
		// request goes there whatever host the href names. With lean=1 the check reads the plain
		// key personid.
		HttpResponse<String> person = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + URI.create(href).getRawPath() + "?lean=1"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(person.body(), "MAXADMIN", JSONObject.parse(person.body()).get("personid"));
		// apps of the profile by type, and the module menus with their apps
		JSONObject apps = (JSONObject) me.get("applications");
		// Applications are keyed by app name, each with its own description.
		assertEquals("Inventory", ((JSONObject) apps.get("INVENTOR")).get("description"));
		JSONObject modules = (JSONObject) me.get("modules");
		assertTrue(modules.toString(), ((JSONObject) modules.get("System Configuration")).containsKey("DESIGNER"));
	}
}
