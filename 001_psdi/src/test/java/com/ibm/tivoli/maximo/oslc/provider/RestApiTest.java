/*
 * Drives the JSON REST API over HTTP against the running server fixture. Records of mxapiperson
 * are created by POST, changed with the PATCH, SYNC and BULK method overrides, loaded from CSV and
 * XML files, read back with oslc.where, oslc.select, oslc.orderBy, count, grouping and stable
 * paging, and given attachments. Most requests go through send, which adds the maxauth header and
 * asks for JSON; requests that need other headers are built by hand with the same maxauth value.
 * Each test uses its own personid prefix, and its where clauses match only that prefix. Other
 * tests check error texts, schemas, the cache monitor and the UI label texts read without login.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The JSON REST API over HTTP on the served web application: records of an object structure read
 * with a where clause, counted, created and updated, with what a script and a cache give for each
 * record; the UI label texts of an app.
 */
public class RestApiTest
{
	/**
	 * One client is shared by every test. It has no cookie handler, so each request authenticates
	 * by its own maxauth header.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();

	/**
	 * Sends method to path under UIClient.base(), with maxauth and Accept: application/json on
	 * every call. A null body sends no body and no Content-Type; any other body is sent as JSON.
	 * The path must already hold its query string, with values encoded by enc.
	 */
	private static HttpResponse<String> send(String method, String path, String body) throws Exception
	{
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(UIClient.base() + path))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Accept", "application/json");
		if (body != null)
			r.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body));
		else
			r.method(method, HttpRequest.BodyPublishers.noBody());
		return http.send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * URL-encodes a where, orderBy or filter value for the query string. For example,
	 * personid="RESTP1" becomes personid%3D%22RESTP1%22, and a space becomes +.
	 */
	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	public void recordCreatedByPostIsReadBackByGet() throws Exception
	{
		MXServerFixture.start();
		// A created record answers 201 with its URI in the Location header, which is read further
		// down.
		HttpResponse<String> created = send("POST", "/oslc/os/mxapiperson?lean=1", "{\"personid\":\"RESTP1\",\"displayname\":\"Posted person\"}");
		assertEquals(created.body(), 201, created.statusCode());

		// The where clause puts string values in double quotes, not SQL single quotes.
		HttpResponse<String> resp = send("GET", "/oslc/os/mxapiperson?lean=1&oslc.select=personid,displayname&oslc.where=" + enc("personid=\"RESTP1\""), null);
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONArray members = (JSONArray) JSONObject.parse(resp.body()).get("member");
		assertEquals(1, members.size());
		assertEquals("Posted person", ((JSONObject) members.get(0)).get("displayname"));

		// the record's URI (Location) updated with x-method-override PATCH, then counted by its new value
		String uri = URI.create(created.headers().firstValue("Location").orElseThrow()).getRawPath();
		// The PATCH is sent as a POST with x-method-override, and 204 No Content is expected.
		HttpRequest patch = HttpRequest.newBuilder(URI.create(UIClient.base() + uri + "?lean=1"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json").header("x-method-override", "PATCH")
				.POST(HttpRequest.BodyPublishers.ofString("{\"displayname\":\"Patched person\"}")).build();
		HttpResponse<String> patched = http.send(patch, HttpResponse.BodyHandlers.ofString());
		assertEquals(patched.body(), 204, patched.statusCode());
		resp = send("GET", "/oslc/os/mxapiperson?count=1&oslc.where=" + enc("displayname=\"Patched person\" and personid=\"RESTP1\""), null);
		assertEquals(resp.body(), 200, resp.statusCode());
		// The JSON parser returns totalCount as a Long, so it is compared with 1L rather than the
		// int 1.
		assertEquals(1L, JSONObject.parse(resp.body()).get("totalCount"));

		// a SYNC of the record finds it by its key (in double quotes) and updates it
		HttpRequest sync = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapiperson?lean=1"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json").header("x-method-override", "SYNC")
				.POST(HttpRequest.BodyPublishers.ofString("{\"personid\":\"RESTP1\",\"displayname\":\"Synced person\"}")).build();
		assertEquals(204, http.send(sync, HttpResponse.BodyHandlers.ofString()).statusCode());
		resp = send("GET", "/oslc/os/mxapiperson?count=1&oslc.where=" + enc("displayname=\"Synced person\""), null);
		assertEquals(1L, JSONObject.parse(resp.body()).get("totalCount"));
	}

	@Test
	public void filesOfRecordsAreLoaded() throws Exception
	{
		MXServerFixture.start();
		// Each row pairs a Content-Type with a body. The CSV has a header row and a quoted value
		// that contains a comma; the XML set holds one PERSON. Together they make three records,
		// FLP1 to FLP3.
		String[][] files = { { "text/csv", "PERSONID,DISPLAYNAME\nFLP1,One\nFLP2,\"Two, too\"\n" },
				{ "application/xml", "<MXAPIPERSONSet><PERSON><PERSONID>FLP3</PERSONID><DISPLAYNAME>Three</DISPLAYNAME></PERSON></MXAPIPERSONSet>" } };
		for (String[] file : files)
		{
			// With fileload=1, each file answers 200 rather than the 201 of a single create.
			HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapiperson?lean=1&fileload=1"))
					.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
					.header("Content-Type", file[0]).POST(HttpRequest.BodyPublishers.ofString(file[1])).build();
			HttpResponse<String> resp = http.send(r, HttpResponse.BodyHandlers.ofString());
			assertEquals(resp.body(), 200, resp.statusCode());
		}
		// +personid sorts ascending, so the members are FLP1, FLP2 and FLP3 at indexes 0 to 2. The
		// % in the where value matches any suffix.
		HttpResponse<String> resp = send("GET", "/oslc/os/mxapiperson?lean=1&oslc.select=displayname&oslc.orderBy=" + enc("+personid") + "&oslc.where=" + enc("personid=\"FLP%\""), null);
		JSONArray members = (JSONArray) JSONObject.parse(resp.body()).get("member");
		assertEquals(resp.body(), 3, members.size());
		// Index 1 is FLP2, whose CSV value lost its surrounding quotes but kept its comma.
		assertEquals("Two, too", ((JSONObject) members.get(1)).get("displayname"));
		assertEquals("Three", ((JSONObject) members.get(2)).get("displayname"));
	}

	@Test
	public void attachmentIsUploadedToARecord() throws Exception
	{
		MXServerFixture.start();
		HttpResponse<String> created = send("POST", "/oslc/os/mxapiperson?lean=1", "{\"personid\":\"ATTP1\",\"displayname\":\"With a file\"}");
		assertEquals(created.body(), 201, created.statusCode());
		String uri = URI.create(created.headers().firstValue("Location").orElseThrow()).getRawPath();
		// the attachment folder of the file storage, not made yet
		System.setProperty("mxe.doclink.doctypes.defpath", java.nio.file.Files.createTempDirectory("doclinks").resolve("files").toString());
		// The builder is kept and reused. It is sent first with no slug, then with a slug added,
		// and later with a new URI and body.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(UIClient.base() + uri + "/doclinks?lean=1"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "text/plain").header("x-document-meta", "Attachments")
				.POST(HttpRequest.BodyPublishers.ofString("the notes"));
		// with no file name (slug) it is refused, and the folder is not written over
		HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 400, resp.statusCode());
		assertTrue(resp.body(), resp.body().contains("The attachment could not be saved as"));
		// Builder.header changes the builder in place, so this build and every later build of b
		// carries slug notes.txt.
		resp = http.send(b.header("slug", "notes.txt").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 201, resp.statusCode());
		// The Location of the upload is the attachment's own link, from which the file content is
		// read back.
		String link = URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath();
		// the file read back by its link, and listed among the record's attachments
		resp = send("GET", link, null);
		assertEquals(200, resp.statusCode());
		assertEquals("the notes", resp.body());
		resp = send("GET", uri + "/doclinks?lean=1", null);
		JSONArray members = (JSONArray) JSONObject.parse(resp.body()).get("member");
		assertEquals(resp.body(), 1, members.size());
		// The file name comes from the slug header and is found under describedBy.fileName of the
		// single member.
		assertEquals("notes.txt", ((JSONObject) ((JSONObject) members.get(0)).get("describedBy")).get("fileName"));
		// another record's file of the same name is kept apart, the first keeping its content
		created = send("POST", "/oslc/os/mxapiperson?lean=1", "{\"personid\":\"ATTP2\",\"displayname\":\"With another\"}");
		// The slug and other headers carry over on the same builder; only the URI, now the second
		// record's doclinks, and the body change.
		b.uri(URI.create(UIClient.base() + URI.create(created.headers().firstValue("Location").orElseThrow()).getRawPath() + "/doclinks?lean=1"));
		resp = http.send(b.POST(HttpRequest.BodyPublishers.ofString("other notes")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 201, resp.statusCode());
		assertEquals("other notes", send("GET", URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath(), null).body());
		// Reading the first link again after the second upload shows that the second file did not
		// write over the first.
		assertEquals("the notes", send("GET", link, null).body());
	}

	@Test
	public void attachmentDeletedInAnUnsubmittedEditKeepsItsFile() throws Exception
	{
		MXServerFixture.start();
		HttpResponse<String> created = send("POST", "/oslc/os/mxapiperson?lean=1", "{\"personid\":\"ATTP3\",\"displayname\":\"Kept file\"}");
		assertEquals(created.body(), 201, created.statusCode());
		String uri = URI.create(created.headers().firstValue("Location").orElseThrow()).getRawPath();
		// Unlike the test above, storage points at the temporary directory itself, which already
		// exists.
		System.setProperty("mxe.doclink.doctypes.defpath", java.nio.file.Files.createTempDirectory("doclinks").toString());
		HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + uri + "/doclinks?lean=1"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "text/plain").header("x-document-meta", "Attachments").header("slug", "kept.txt")
				.POST(HttpRequest.BodyPublishers.ofString("kept notes")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 201, resp.statusCode());
		String link = URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath();
		// deleted in an edit session that is not submitted: the record stays, and so does its file
		resp = send("DELETE", link + "?editmode=1", null);
		assertEquals(resp.body(), 204, resp.statusCode());
		resp = send("GET", link, null);
		assertEquals(resp.body(), 200, resp.statusCode());
		assertEquals("kept notes", resp.body());
	}

	@Test
	public void bulkCreatedRecordsAreGroupedAndWrittenAsCsv() throws Exception
	{
		MXServerFixture.start();
		// BULK posts a JSON array whose items each wrap a record under _data. The reply holds one
		// result per item, in order.
		HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapiperson?lean=1"))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json").header("x-method-override", "BULK")
				.POST(HttpRequest.BodyPublishers.ofString("[{\"_data\":{\"personid\":\"BLK1\",\"displayname\":\"Bulk, one\",\"status\":\"ACTIVE\"}},"
						+ "{\"_data\":{\"personid\":\"BLK2\",\"displayname\":\"Bulk two\",\"status\":\"INACTIVE\"}}]")).build();
		HttpResponse<String> resp = http.send(r, HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		// The reply's top level is an array, so the generic JSON.parse is used instead of
		// JSONObject.parse.
		JSONArray results = (JSONArray) com.ibm.json.java.JSON.parse(resp.body());
		// Index 1 is the result for BLK2, and its _responsemeta status is the string "201", not a
		// number.
		assertEquals("201", ((JSONObject) ((JSONObject) results.get(1)).get("_responsemeta")).get("status"));

		// Grouped and sorted by status, the two records give two groups, ACTIVE first and INACTIVE
		// second, each with a count of 1.
		resp = send("GET", "/oslc/os/mxapiperson?lean=1&gbcols=status&gbsortby=status&oslc.where=" + enc("personid=\"BLK%\""), null);
		JSONArray groups = (JSONArray) com.ibm.json.java.JSON.parse(resp.body());
		assertEquals(resp.body(), 2, groups.size());
		assertEquals("INACTIVE", ((JSONObject) groups.get(1)).get("status"));
		assertEquals(1L, ((JSONObject) groups.get(1)).get("count"));

		// The CSV has an upper-case header row and CRLF line ends. The value with a comma is
		// quoted and the other is not.
		resp = send("GET", "/oslc/os/mxapiperson?_format=csv&oslc.select=personid,displayname&oslc.where=" + enc("personid=\"BLK%\""), null);
		assertEquals("PERSONID,DISPLAYNAME\r\nBLK1,\"Bulk, one\"\r\nBLK2,Bulk two\r\n", resp.body());
	}

	@Test
	public void mistakesOfTheAddressAreAnsweredWithTheirTexts() throws Exception
	{
		MXServerFixture.start();
		// the list of an attribute that has none; a record id that is not a number, or no key (not base64)
		HttpResponse<String> resp = send("GET", "/oslc/os/mxapiperson/_TUFYQURNSU4-/getlist~displayname?lean=1", null);
		assertEquals(resp.body(), 400, resp.statusCode());
		assertTrue(resp.body(), resp.body().contains("PERSON.DISPLAYNAME has no list of values."));
		// The id is quoted in the error text still percent-encoded, as it came in the path.
		resp = send("GET", "/oslc/os/mxapiperson/a%20b?lean=1", null);
		assertEquals(resp.body(), 400, resp.statusCode());
		assertTrue(resp.body(), resp.body().contains("a%20b is not a valid number."));
		// Only the status is checked for an id with a leading underscore that is not a usable key.
		resp = send("GET", "/oslc/os/mxapiperson/_bad?lean=1", null);
		assertEquals(resp.body(), 400, resp.statusCode());
		// a where clause comparing a date attribute with what is no date
		resp = send("GET", "/oslc/os/mxapiperson?lean=1&oslc.where=" + enc("statusdate>\"notadate\""), null);
		assertEquals(resp.body(), 400, resp.statusCode());
		assertTrue(resp.body(), resp.body().contains("notadate is not a valid date for STATUSDATE"));
	}

	@Test
	public void scriptAndCachePropertiesAreWrittenForEachRecord() throws Exception
	{
		MXServerFixture.start();
		// The rows are inserted straight into the database: an organization, a site under it, and
		// an asset in that site, with assetseq.nextval supplying the asset id.
		psdi.server.DBManager.server().update("insert into organization (orgid, description) values ('RESTORG', 'Org')");
		psdi.server.DBManager.server().update("insert into site (siteid, orgid, description) values ('RESTSITE', 'RESTORG', 'Site')");
		psdi.server.DBManager.server().update("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('RESTA1', 'RESTSITE', 'RESTORG', 'Feed pump', 'NOT READY', assetseq.nextval)");
		// The script source is passed as a bind parameter. It joins the asset number and
		// description with a space, for example RESTA1 Feed pump.
		psdi.server.DBManager.server().update("insert into autoscript (autoscript, scriptlanguage, source) values ('RESTLABEL', 'javascript', ?)",
				"var value = mbo.getString(\"assetnum\") + \" \" + mbo.getString(\"description\");");

		// the script's value and the synonym cache's description of the asset's status
		HttpResponse<String> resp = send("GET", "/oslc/os/mxapiasset?lean=1&oslc.select=assetnum,script.RESTLABEL,cache.syndata&oslc.where=" + enc("assetnum=\"RESTA1\""), null);
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONObject asset = (JSONObject) ((JSONArray) JSONObject.parse(resp.body()).get("member")).get(0);
		// The returned key is the select term in lower case, script.restlabel.
		assertEquals("RESTA1 Feed pump", asset.get("script.restlabel"));
		// cache.syndata yields the key locassetstatus_description, which is not named after the
		// select term; NOT READY is described as Not ready.
		assertEquals("Not ready", asset.get("locassetstatus_description"));

		// RESTLABLE has two letters swapped from the script name. An unknown script in the select
		// fails the whole read with 400 and is named in the error.
		resp = send("GET", "/oslc/os/mxapiasset?lean=1&oslc.select=assetnum,script.RESTLABLE", null);
		assertEquals(resp.body(), 400, resp.statusCode());
		assertTrue(resp.body(), resp.body().contains("There is no automation script RESTLABLE."));
	}

	@Test
	public void readWithWhereClauseAndCount() throws Exception
	{
		MXServerFixture.start();
		// These records are added through the business-object set as the admin user and saved in
		// one save call, not over HTTP.
		MboSetRemote people = MXServer.getMXServer().getMboSet("PERSON", MXServerFixture.admin());
		for (String id : new String[] { "RESTA1", "RESTA2", "RESTB1" })
		{
			MboRemote p = people.add();
			p.setValue("personid", id);
			p.setValue("displayname", "Rest " + id);
		}
		people.save();

		// -personid sorts descending, so RESTA2 comes first and RESTA1 second. RESTB1 falls
		// outside the RESTA% pattern.
		HttpResponse<String> resp = send("GET", "/oslc/os/mxapiperson?lean=1&oslc.select=personid,displayname&oslc.where=" + enc("personid=\"RESTA%\"") + "&oslc.orderBy=" + enc("-personid"), null);
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONArray members = (JSONArray) JSONObject.parse(resp.body()).get("member");
		assertEquals(2, members.size());
		assertEquals("RESTA2", ((JSONObject) members.get(0)).get("personid"));
		assertEquals("Rest RESTA1", ((JSONObject) members.get(1)).get("displayname"));

		// the structure's outbound rules (MosDefinitionImpl): a record failing the npfilter condition is left out
		resp = send("GET", "/oslc/os/mxapiperson?lean=1&oslc.select=personid&oslc.where=" + enc("personid=\"RESTA%\"") + "&npfilter=" + enc(":personid = 'RESTA1'"), null);
		assertEquals(resp.body(), 200, resp.statusCode());
		members = (JSONArray) JSONObject.parse(resp.body()).get("member");
		assertEquals(1, members.size());
		assertEquals("RESTA1", ((JSONObject) members.get(0)).get("personid"));

		// in takes a bracketed list of values; RESTA1 and RESTB1 both exist, so totalCount is 2.
		resp = send("GET", "/oslc/os/mxapiperson?count=1&oslc.where=" + enc("personid in [\"RESTA1\",\"RESTB1\"]"), null);
		assertEquals(resp.body(), 200, resp.statusCode());
		assertEquals(2L, JSONObject.parse(resp.body()).get("totalCount"));
	}

	@Test
	public void stableSetIsReadAgainInRdf() throws Exception
	{
		MXServerFixture.start();
		for (String id : new String[] { "STBP1", "STBP2" })
			assertEquals(201, send("POST", "/oslc/os/mxapiperson?lean=1", "{\"personid\":\"" + id + "\"}").statusCode());
		// stablepaging=1 with a page size of 1 returns a body that holds stableId=...; the regex
		// takes the value up to the next & or double quote.
		HttpResponse<String> resp = send("GET", "/oslc/os/mxapiperson?lean=1&stablepaging=1&oslc.pageSize=1&oslc.select=personid&oslc.where=" + enc("personid=\"STBP%\""), null);
		assertEquals(resp.body(), 200, resp.statusCode());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("stableId=([^&\"]+)").matcher(resp.body());
		assertTrue(resp.body(), m.find());
		// the cached set read again by its stable id, in RDF/XML
		HttpRequest rdf = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapiperson?oslc.select=personid&stableId=" + m.group(1)))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Accept", "application/rdf+xml").GET().build();
		resp = http.send(rdf, HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		assertTrue(resp.body(), resp.body().contains("STBP2"));
	}

	@Test
	public void jsonSchemaOfAnObjectStructure() throws Exception
	{
		// The schema of mxapiperson comes with a properties map in which personid is typed string.
		HttpResponse<String> resp = send("GET", "/oslc/jsonschemas/mxapiperson", null);
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONObject schema = JSONObject.parse(resp.body());
		JSONObject props = (JSONObject) schema.get("properties");
		assertEquals("string", ((JSONObject) props.get("personid")).get("type"));
		assertTrue(props.containsKey("displayname"));
	}

	@Test
	public void relationsAreAddedToTheSchemaWhenAsked() throws Exception
	{
		MXServerFixture.start();
		// addreltoschema=1 asks for relations in the business-object schema of person; the
		// relations array must be present and non-empty.
		HttpResponse<String> resp = send("GET", "/oslc/jsonmboschemas/person?addreltoschema=1", null);
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONArray relations = (JSONArray) JSONObject.parse(resp.body()).get("relations");
		assertTrue(resp.body(), relations != null && !relations.isEmpty());
	}

	@Test
	public void monitorLoadedCaches() throws Exception
	{
		// The cache monitor reply must hold allCaches as an array and an href ending in mtcache.
		HttpResponse<String> resp = send("GET", "/monitor/mtcache", null);
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONObject jo = JSONObject.parse(resp.body());
		assertTrue(jo.get("allCaches") instanceof JSONArray);
		assertTrue(((String) jo.get("href")).endsWith("mtcache"));
	}

	@Test
	public void uiTextsOfAnAppAreReadWithoutLogin() throws Exception
	{
		MXServerFixture.start();
		// Two label rows for app RESTAPP: one with property label and id personid, one with
		// property title and id main.
		psdi.server.DBManager.server().update("insert into maxlabels (app, property, id, value) values ('RESTAPP', 'label', 'personid', 'Person'), ('RESTAPP', 'title', 'main', 'People')");
		// This request is sent without maxauth. The app name in the path is lower case, and the
		// reply is keyed by app, then property, then id, for example restapp.label.personid is
		// Person.
		HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/bauitext/restapp")).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONObject app = (JSONObject) JSONObject.parse(resp.body()).get("restapp");
		assertEquals("Person", ((JSONObject) app.get("label")).get("personid"));
		assertEquals("People", ((JSONObject) app.get("title")).get("main"));
		// With no app name in the path, the route answers 404.
		resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/bauitext")).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 404, resp.statusCode());
	}
}
