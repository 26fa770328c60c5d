/*
 * Runs a workflow and script actions over /oslc against the server fixture, writing their
 * definitions straight into the database before any request. The first test defines a three-node
 * process, a SETVALUE action, a script that starts the process, and a startwf action on
 * MXAPIPERSON. It creates a person, starts the workflow by that action, posts the chosen action id
 * to the workflow URI taken from Location, and reads the outcome from the database. The other
 * tests check that a rename script sees either the request body or the selected set, and that an
 * action tied to a signature option is refused with 403. Every request goes through post, on one
 * client whose cookie manager keeps cookies between calls.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import static org.junit.Assert.assertEquals;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.junit.Test;

import com.ibm.json.java.JSONObject;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * A workflow over /oslc: a structure's script action (OSOSLCACTION) starts it on a record, the
 * instance waits at its input node in the REST session, and POST /oslc/wf/OS_ID takes the chosen
 * action to its end (WFInputRouteHandler), the record changed by the ACTION it names.
 */
public class WFInputRouteHandlerTest
{
	/**
	 * The cookie manager keeps any cookies the server sets, so the requests of a test share one
	 * server session, in which a started workflow waits.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * Posts body as JSON with maxauth. Extra headers come as name, value pairs and are added
	 * first. An empty body string is still sent with the JSON Content-Type.
	 */
	private HttpResponse<String> post(String path, String body, String... headers) throws Exception
	{
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(UIClient.base() + path));
		// Builder.headers throws on an odd count, so extra headers must come in pairs.
		if (headers.length > 0)
			r.headers(headers);
		r
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		return http.send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void workflowStartedByAnActionGoesOnByItsInputNode() throws Exception
	{
		MXServerFixture.start();
		// All six inserts go through one plain connection and are committed together before the
		// first request reads them.
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into wfprocess (processname, processrev, objectname, enabled, active, wfprocessid) values ('PERSONWF', 1, 'PERSON', 1, 1, wfprocessseq.nextval)");
		// Node 1 starts the process, node 2 waits for input and node 3 stops it.
		s.execute("insert into wfnode (processname, processrev, nodeid, nodetype, wfnodeid) values ('PERSONWF', 1, 1, 'WFSTART', wfnodeseq.nextval),"
				+ " ('PERSONWF', 1, 2, 'WFINPUT', wfnodeseq.nextval), ('PERSONWF', 1, 3, 'WFSTOP', wfnodeseq.nextval)");
		// Action 1 leads from the start to the input node. From node 2, positive action 10 runs
		// PERSONWFNAME on its way to the stop node, and negative action 11 reaches the stop node
		// with no action.
		s.execute("insert into wfaction (processname, processrev, actionid, ownernodeid, membernodeid, ispositive, action, wfactionid) values"
				+ " ('PERSONWF', 1, 1, 1, 2, 1, null, wfactionseq.nextval), ('PERSONWF', 1, 10, 2, 3, 1, 'PERSONWFNAME', wfactionseq.nextval),"
				+ " ('PERSONWF', 1, 11, 2, 3, 0, null, wfactionseq.nextval)");
		// PERSONWFNAME sets the person's DISPLAYNAME to Checked.
		s.execute("insert into action (action, type, objectname, parameter, value, actionid) values ('PERSONWFNAME', 'SETVALUE', 'PERSON', 'DISPLAYNAME', 'Checked', actionseq.nextval)");
		s.execute("insert into autoscript (autoscript, scriptlanguage, source) values ('PERSONWFSTART', 'javascript', 'service.invokeWorkflow(\"PERSONWF\");')");
		// Registers startwf on MXAPIPERSON, carried out by the script that invokes PERSONWF.
		s.execute("insert into ososlcaction (intobjectname, name, impltype, scriptname) values ('MXAPIPERSON', 'startwf', 'script', 'PERSONWFSTART')");
		c.commit();
		c.close();

		HttpResponse<String> resp = post("/oslc/os/mxapiperson?lean=1", "{\"personid\":\"WFP1\",\"displayname\":\"Routed\"}");
		assertEquals(resp.body(), 201, resp.statusCode());
		String record = URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath();

		// The action runs as a PATCH on the record's URI with action=startwf. The reply gives the
		// waiting node type, and its Location is the workflow URI posted to below.
		resp = post(record + "?lean=1&action=startwf", "{}", "x-method-override", "PATCH");
		assertEquals(resp.body(), 200, resp.statusCode());
		assertEquals(resp.body(), "WFINPUT", JSONObject.parse(resp.body()).get("internalnodetype"));
		String wf = URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath();

		// actionid 10 picks the positive route, so PERSONWFNAME runs. Any 2xx status is accepted.
		resp = post(wf + "?lean=1", "{\"actionid\":10,\"memo\":\"Done\"}");
		assertEquals(resp.body(), 2, resp.statusCode() / 100);
		// The instance is joined to the person by ownerid and personuid; an active value of 0
		// means it is no longer running.
		assertEquals(0, ((Number) DBManager.query("select i.active from wfinstance i, person p where i.ownertable = 'PERSON' and i.ownerid = p.personuid and p.personid = 'WFP1'").get(0)[0]).intValue());
		assertEquals("the action's change is saved with the instance", "Checked", DBManager.query("select displayname from person where personid = 'WFP1'").get(0)[0]);
	}

	/**
	 * A script action gets the request's body, and what it changes is saved: on a record, and on
	 * the records of a collection that its oslc.where selects.
	 */
	@Test
	public void scriptActionChangesAreSaved() throws Exception
	{
		MXServerFixture.start();
		// With a request body, the script renames mbo to the body's name. Otherwise it walks
		// mboset from index 0 until getMbo gives null, marking each record.
		DBManager.server().update("insert into autoscript (autoscript, scriptlanguage, source) values ('PERSONRENAME', 'javascript', ?)",
				"var m, i = 0; if (requestBody) mbo.setValue('displayname', JSON.parse(requestBody).name); else while ((m = mboset.getMbo(i++)) != null) m.setValue('displayname', 'Marked');");
		DBManager.server().update("insert into ososlcaction (intobjectname, name, impltype, scriptname) values ('MXAPIPERSON', 'rename', 'script', 'PERSONRENAME')");
		// SAP2 is created first and SAP1 second; only SAP1's Location is kept.
		post("/oslc/os/mxapiperson?lean=1", "{\"personid\":\"SAP2\",\"displayname\":\"Second\"}");
		HttpResponse<String> resp = post("/oslc/os/mxapiperson?lean=1", "{\"personid\":\"SAP1\",\"displayname\":\"First\"}");
		String record = URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath();

		resp = post(record + "?lean=1&action=rename", "{\"name\":\"Renamed\"}", "x-method-override", "PATCH");
		assertEquals(resp.body(), 200, resp.statusCode());
		assertEquals("Renamed", DBManager.query("select displayname from person where personid = 'SAP1'").get(0)[0]);

		// This call goes to the collection with an empty body, so the script takes its mboset
		// branch over what oslc.where selects, here SAP2 only. SAP1 must keep the name Renamed.
		resp = post("/oslc/os/mxapiperson?lean=1&action=rename&oslc.where=" + java.net.URLEncoder.encode("personid=\"SAP2\"", StandardCharsets.UTF_8), "");
		assertEquals(resp.body(), 200, resp.statusCode());
		assertEquals("Marked", DBManager.query("select displayname from person where personid = 'SAP2'").get(0)[0]);
		assertEquals("Renamed", DBManager.query("select displayname from person where personid = 'SAP1'").get(0)[0]);
	}

	/**
	 * A script action allowed by the signature option of an application is refused to a user
	 * without that option, and its script changes nothing.
	 */
	@Test
	public void scriptActionNeedsItsSignatureOption() throws Exception
	{
		MXServerFixture.start();
		DBManager.server().update("insert into autoscript (autoscript, scriptlanguage, source) values ('PERSONRENAMEOPT', 'javascript', ?)", "mbo.setValue('displayname', 'Renamed');");
		// optionname and app tie renameopt to the option RENAMEOPT of the PERSON application.
		DBManager.server().update("insert into ososlcaction (intobjectname, name, impltype, scriptname, optionname, app) values ('MXAPIPERSON', 'renameopt', 'script', 'PERSONRENAMEOPT', 'RENAMEOPT', 'PERSON')");
		HttpResponse<String> resp = post("/oslc/os/mxapiperson?lean=1", "{\"personid\":\"SAP3\",\"displayname\":\"Third\"}");
		String record = URI.create(resp.headers().firstValue("Location").orElseThrow()).getRawPath();

		resp = post(record + "?lean=1&action=renameopt", "{}", "x-method-override", "PATCH");
		// The refusal must come with the display name still Third in the database.
		assertEquals(resp.body(), 403, resp.statusCode());
		assertEquals("Third", DBManager.query("select displayname from person where personid = 'SAP3'").get(0)[0]);
	}
}
