/*
 * Drives the older REST servlet over HTTP with form-encoded posts and query-string gets,
 * authenticating each request with a base64 maxauth header. Each test checks the JSON answers and,
 * through the server's own record sets, what was stored. Records are made under /mbo/OBJECT or
 * /os/STRUCTURE, and children under /mbo/PARENT/ID/RELATIONSHIP, where the parent's ID is read
 * from the JSON of an earlier create, so each test's requests depend on the ones before. Refusals
 * come back as 400 with a message number in the body, and an unknown relationship as 404.
 */
package com.ibm.tivoli.maximo.rest;

import static org.junit.Assert.assertEquals;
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

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The older REST API over HTTP: a record of an object created by a form POST (a yes/no field
 * given as Y), found again by a query-by-example GET.
 */
public class RESTServletTest
{
	@Test
	public void createAndQueryRecords() throws Exception
	{
		HttpClient http = HttpClient.newHttpClient();
		String auth = Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/person"))
				.header("maxauth", auth).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("personid=OLDREST1&displayname=Old+Rest&loctoservreq=Y")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		assertEquals("Old Rest", ((JSONObject) JSONObject.parse(resp.body()).get("PERSON")).get("DISPLAYNAME"));
		assertEquals(1L, ((JSONObject) JSONObject.parse(resp.body()).get("PERSON")).get("LOCTOSERVREQ"));

		// %25 is an encoded percent sign, so personid is matched as a pattern beginning with
		// OLDREST; the check on rsTotal expects exactly one match.
		resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/person?personid=OLDREST%25&_tc=1"))
				.header("maxauth", auth).header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONObject set = (JSONObject) JSONObject.parse(resp.body()).get("PERSONMboSet");
		assertEquals(1L, set.get("rsTotal"));
		assertEquals("OLDREST1", ((JSONObject) ((JSONArray) set.get("PERSON")).get(0)).get("PERSONID"));

		// A non-numeric _maxItems must be refused with 400 and a message that names the value.
		resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/person?_maxItems=x"))
				.header("maxauth", auth).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(resp.body(), resp.statusCode() == 400 && resp.body().contains("x is not a valid value for _maxItems."));
	}

	@Test
	public void binaryValuesAreWrittenInBase64() throws Exception
	{
		MboSetRemote people = MXServerFixture.start().getMboSet("PERSON", MXServerFixture.admin());
		people.setWhere("personid = 'MAXADMIN'");
		// The IMGLIB set is opened under the person with the where clause 1=0, so it starts empty
		// and holds only the row added next.
		MboSetRemote images = people.getMbo(0).getMboSet("$img", "IMGLIB", "1=0");
		MboRemote img = images.add();
		img.setValue("imagename", "a.png");
		img.setValue("image", new byte[] { 1, 2, 3 });
		images.save();
		// The image row is read back by its generated key. Its three bytes must appear in the JSON
		// as base64: three bytes encode to four characters, which is the string the assertion
		// looks for.
		HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/imglib?imglibid=" + img.getLong("imglibid")))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(resp.body(), resp.body().contains("\"IMAGE\":\"AQID\""));
	}

	@Test
	public void createThroughAnObjectStructure() throws Exception
	{
		HttpClient http = HttpClient.newHttpClient();
		String auth = Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8));
		// An object-structure path takes the same form body as an object path; the result is
		// checked through the server's record set, not through the response.
		HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/os/mxapiperson"))
				.header("maxauth", auth).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("personid=OSREST1&displayname=Os+Rest")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		MboSetRemote people = MXServer.getMXServer().getMboSet("PERSON", MXServerFixture.admin());
		people.setWhere("personid = 'OSREST1'");
		assertEquals("Os Rest", people.getMbo(0).getString("displayname"));
	}

	/**
	 * The record a create answers is the one it made, also where its add walks its set: a budget
	 * rule's transaction date takes the sequence after the rule's others.
	 */
	@Test
	public void createAnswersTheRecordItMade() throws Exception
	{
		HttpClient http = HttpClient.newHttpClient();
		String auth = Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8));
		// Each create must answer a SEQUENCE above the one before, starting above 0. This shows
		// the answer is the row just added and not another of the rule's rows.
		long sequence = 0;
		for (String name : new String[] { "ENTERDATE", "STATUSDATE" })
		{
			HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/budgetruletransdate")).header("maxauth", auth)
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("budgetrulenum=RSTRULE&orgid=EAGLENA&attributename=" + name)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(resp.body(), 200, resp.statusCode());
			JSONObject date = (JSONObject) JSONObject.parse(resp.body()).get("BUDGETRULETRANSDATE");
			assertEquals(name, date.get("ATTRIBUTENAME"));
			assertTrue(resp.body(), (Long) date.get("SEQUENCE") > sequence);
			sequence = (Long) date.get("SEQUENCE");
		}
	}

	/**
	 * A form POST to the child set of a record (ORGANIZATION/ID/SITE) makes the child under its
	 * parent: the site takes the organization's ORGID; a line posted under the second of two POs
	 * (PO/ID/POLINE, where each PO read opens its lines) is that PO's line.
	 */
	@Test
	public void childIsMadeUnderItsParent() throws Exception
	{
		HttpClient http = HttpClient.newHttpClient();
		String auth = Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8));
		String uri = UIClient.base() + "/maxrest/rest/mbo/organization";
		HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(uri)).header("maxauth", auth).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("orgid=RSTORG&itemsetid=RSTSET")).build(), HttpResponse.BodyHandlers.ofString());
		// The child path is built from the ORGANIZATIONID the create returned, so the site post
		// depends on the organization post having succeeded.
		uri += "/" + ((JSONObject) JSONObject.parse(resp.body()).get("ORGANIZATION")).get("ORGANIZATIONID") + "/site";
		resp = http.send(HttpRequest.newBuilder(URI.create(uri)).header("maxauth", auth).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("siteid=RSTSITE")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		assertEquals("RSTORG", ((JSONObject) JSONObject.parse(resp.body()).get("SITE")).get("ORGID"));
		// Only the second PO's response is left in resp, so the POLINE path below uses that PO's
		// POID.
		for (String po : new String[] { "X641P1", "X641P2" })
			resp = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/po")).header("maxauth", auth).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("ponum=" + po + "&siteid=RSTSITE")).build(), HttpResponse.BodyHandlers.ofString());
		uri = UIClient.base() + "/maxrest/rest/mbo/po/" + ((JSONObject) JSONObject.parse(resp.body()).get("PO")).get("POID") + "/poline";
		resp = http.send(HttpRequest.newBuilder(URI.create(uri)).header("maxauth", auth).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("linetype=MATERIAL&orderqty=1&unitcost=10")).build(), HttpResponse.BodyHandlers.ofString());
		// The line must carry the second PO's number, not the first's.
		assertEquals(resp.body(), "X641P2", ((JSONObject) JSONObject.parse(resp.body()).get("POLINE")).get("PONUM"));
	}

	/**
	 * A job task is made under its job plan (JOBPLAN/ID/JOBTASK) and then listed on its own; one
	 * posted on its own is refused as a plan's lines are. A relationship the path names that is none
	 * is not found.
	 */
	@Test
	public void jobTaskIsMadeUnderItsPlan() throws Exception
	{
		String base = UIClient.base() + "/maxrest/rest/mbo/";
		// The organization must exist before the job plan and task posts that name it; its own
		// response is not checked.
		post(base + "organization", "orgid=RSTJPORG&itemsetid=RSTSET");
		HttpResponse<String> resp = post(base + "jobtask", "jptask=10&orgid=RSTJPORG");
		// A task posted on its own, without a plan, must be refused with 400 and that message
		// number.
		assertTrue(resp.body(), resp.statusCode() == 400 && resp.body().contains("BMXAA2030E"));
		String plan = "jobplan/" + ((JSONObject) JSONObject.parse(post(base + "jobplan", "jpnum=RSTJP&orgid=RSTJPORG").body()).get("JOBPLAN")).get("JOBPLANID");
		resp = post(base + plan + "/jobtask", "jptask=10");
		assertEquals(resp.body(), "RSTJP", ((JSONObject) JSONObject.parse(resp.body()).get("JOBTASK")).get("JPNUM"));
		// The task is then found by a plain query on plan number, and JPTASK comes back as a
		// number.
		assertTrue(get(base + "jobtask?jpnum=RSTJP").body().contains("\"JPTASK\":10"));
		// A path segment that names no relationship of the plan answers 404.
		assertEquals(404, get(base + plan + "/nosuchrel").statusCode());
	}

	/**
	 * A child posted under a relationship named otherwise than its object (KPITEMPLATE/ID/KPITEMPLATEMAINS)
	 * is made under its parent, whose key it takes.
	 */
	@Test
	public void childOfARelationshipOfAnotherNameIsMadeUnderItsParent() throws Exception
	{
		String base = UIClient.base() + "/maxrest/rest/mbo/";
		// The template's select statement is sent form-encoded, so each + stands for a space.
		String template = "kpitemplate/" + ((JSONObject) JSONObject.parse(post(base + "kpitemplate", "kpitemplatenum=R2TPL&selectstmt=select+1+from+dual").body())
				.get("KPITEMPLATE")).get("KPITEMPLATEID");
		// The relationship name in the path differs from the object's JSON key in the answer,
		// KPITEMPLATEMAIN.
		HttpResponse<String> resp = post(base + template + "/kpitemplatemains", "kpitemplatemainnum=R2M1");
		assertEquals(resp.body(), "R2TPL", ((JSONObject) JSONObject.parse(resp.body()).get("KPITEMPLATEMAIN")).get("KPITEMPLATENUM"));
	}

	/**
	 * Form-encoded POST with the maxauth header, on a new client each call.
	 */
	private static HttpResponse<String> post(String uri, String form) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Authenticated GET, used for the listing query and for the 404 check.
	 */
	private static HttpResponse<String> get(String uri) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A STATUS posted to a record with a status handler is its status change: a value of its
	 * list, checked by the handler (a closed request stays closed), dated and kept in the status
	 * history.
	 */
	@Test
	public void aStatusPostedIsAStatusChange() throws Exception
	{
		HttpClient http = HttpClient.newHttpClient();
		String auth = Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8));
		String[] posts = { "description=Tap", "status=QUEUDE", "status=CLOSED", "status=NEW" };
		// One response is kept for each post, in order, so the checks below can look at every
		// step.
		HttpResponse<String>[] resp = new HttpResponse[posts.length];
		String uri = "/maxrest/rest/mbo/sr";
		for (int i = 0; i < posts.length; i++)
		{
			resp[i] = http.send(HttpRequest.newBuilder(URI.create(UIClient.base() + uri)).header("maxauth", auth)
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(posts[i])).build(),
					HttpResponse.BodyHandlers.ofString());
			// The first post creates the request, and its TICKETUID turns the later posts into
			// updates of that record.
			if (i == 0)
				uri += "/" + ((JSONObject) JSONObject.parse(resp[0].body()).get("SR")).get("TICKETUID");
		}
		// The second post is expected to be refused with 400 and that message number.
		assertTrue(resp[1].body(), resp[1].statusCode() == 400 && resp[1].body().contains("BMXAA0001E"));
		assertEquals(resp[2].body(), 200, resp[2].statusCode());
		// After CLOSED, the post of NEW must be refused, so the request's status stays CLOSED.
		assertTrue(resp[3].body(), resp[3].statusCode() == 400 && resp[3].body().contains("BMXAA3212E"));
		String ticket = (String) ((JSONObject) JSONObject.parse(resp[0].body()).get("SR")).get("TICKETID");
		MboSetRemote sr = MXServer.getMXServer().getMboSet("SR", MXServerFixture.admin());
		sr.setWhere("ticketid = '" + ticket + "'");
		assertEquals("CLOSED", sr.getMbo(0).getString("status"));
		// The status history's first row is expected to hold CLOSED. Its change date must equal
		// the record's status date, which shows the change was dated and recorded together.
		assertEquals("CLOSED", sr.getMbo(0).getMboSet("TKSTATUS").getMbo(0).getString("status"));
		assertEquals(sr.getMbo(0).getDate("statusdate"), sr.getMbo(0).getMboSet("TKSTATUS").getMbo(0).getDate("changedate"));
	}
}
