/*
 * Creates a person through the object-structure API, then posts a base64 body to that record with
 * the addimage action. Through the server's own record set it checks that exactly one image row
 * was stored, with the body's type and its decoded length. A second post of the same image to the
 * same record must be refused with a reason code.
 */
package com.ibm.tivoli.maximo.oslc.provider.action;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.ibm.json.java.JSONObject;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The system action addimage on a record over HTTP (POST RECORD?action=addimage): the base64 image
 * of the request's body is stored for the record (IMGLIB), a second one is refused, and an error is
 * reported as one (not as success).
 */
public class AddImageActionHandlerTest
{
	/**
	 * Sends an authenticated POST to a path under the test server's base address; the extra
	 * arguments are header name-value pairs, so their count must be even or headers() throws.
	 */
	private static HttpResponse<String> post(HttpClient http, String uri, String contentType, String body, String... headers) throws Exception
	{
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(UIClient.base() + uri))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0)
			r.headers(headers);
		return http.send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void addsOneImageToARecord() throws Exception
	{
		MXServerFixture.start();
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> resp = post(http, "/oslc/os/mxapiperson?lean=1", "application/json", "{\"personid\":\"IMGP1\"}");
		assertEquals(resp.body(), 201, resp.statusCode());
		// The create's Location header holds the new record's URI; only its raw path is kept, so
		// post can put it under the base address again.
		String record = URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath();
		String png = Base64.getEncoder().encodeToString(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// The override header makes the POST act as a PATCH of the record. The encoding header
		// marks the body as base64, so the stored image is the four raw bytes and not the encoded
		// text. The slug names the image, and the query below matches that name.
		String[] headers = { "x-method-override", "PATCH", "custom-encoding", "base64", "slug", "face.png" };

		resp = post(http, record + "?action=addimage", "image/png", png, headers);
		assertEquals(resp.body(), 200, resp.statusCode());
		MboSetRemote images = MXServer.getMXServer().getMboSet("IMGLIB", MXServerFixture.admin());
		images.setWhere("refobject = 'PERSON' and imagename = 'face.png'");
		assertEquals(1, images.count());
		assertEquals("image/png", images.moveFirst().getString("mimetype"));
		assertEquals(4, images.moveFirst().getBytes("image").length);

		// The same image posted to the same record a second time must come back as an error with a
		// reason code, not as a success.
		resp = post(http, record + "?action=addimage", "image/png", png, headers);
		assertEquals(resp.body(), 400, resp.statusCode());
		assertEquals("oslc#imageexists", ((JSONObject) JSONObject.parse(resp.body()).get("Error")).get("reasonCode"));
	}
}
