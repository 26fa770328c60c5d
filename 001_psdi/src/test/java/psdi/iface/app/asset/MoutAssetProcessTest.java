/*
 * Checks that an asset read over the OSLC REST API carries its classification path, and that a
 * saved query narrows the members returned. The test first inserts an organization, a site, a
 * two-level classification and one asset over plain JDBC and commits. It then sends a GET with a
 * maxauth header and reads the first member of the JSON reply. A second asset linked to a person
 * as user or custodian is added next, and the same kind of request with savedQuery=publicAssets
 * must return only the first asset.
 */
package psdi.iface.app.asset;

import static org.junit.Assert.assertEquals;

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

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * A structure's own outbound class (MAXINTOBJECT.DEFCLASS) writes its records: an asset read over
 * /oslc through MXAPIASSET (MoutAssetProcess) carries the path of its classification, and the class's saved queries apply (savedQuery=).
 */
public class MoutAssetProcessTest
{
	@Test
	public void assetIsReadWithItsClassificationPath() throws Exception
	{
		// The fixture starts the server, which DBManager.server() needs before it can hand out a
		// connection.
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		c.createStatement().execute("insert into organization (orgid, description) values ('MOUTORG', 'Org')");
		c.createStatement().execute("insert into site (siteid, orgid, description) values ('MOUTSITE', 'MOUTORG', 'Site')");
		// The child class MOUT100 points to MOUTROT as its parent, and its hierarchypath is given
		// directly in the row; the SQL text holds a single backslash between the two names.
		c.createStatement().execute("insert into classstructure (classstructureid, classificationid, hierarchypath, parent, classstructureuid) values ('MOUTROT', 'ROTATING', 'ROTATING', null, classstructureseq.nextval), ('MOUT100', 'PUMP', 'ROTATING \\ PUMP', 'MOUTROT', classstructureseq.nextval)");
		c.createStatement().execute("insert into asset (assetnum, siteid, orgid, description, status, classstructureid, assetid) values"
				+ " ('MOUTA1', 'MOUTSITE', 'MOUTORG', 'Feed pump', 'OPERATING', 'MOUT100', assetseq.nextval)");
		// The rows are committed and the connection closed before any request, so that they can be
		// seen outside this connection by the server's HTTP handling.
		c.commit();
		c.close();

		// The where clause assetnum="MOUTA1" is URL-encoded, so its quotes and equals sign survive
		// as a query parameter; oslc.select limits each member to the two attributes read below.
		HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapiasset?lean=1&oslc.select=assetnum,hierarchypath&oslc.where="
				+ URLEncoder.encode("assetnum=\"MOUTA1\"", StandardCharsets.UTF_8)))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build();
		HttpResponse<String> resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
		// The reply body is passed as the assertion message, so a failing status shows what the
		// server answered.
		assertEquals(resp.body(), 200, resp.statusCode());
		JSONArray members = (JSONArray) JSONObject.parse(resp.body()).get("member");
		// Only one asset has this number, so the first member is the one inserted above.
		assertEquals(resp.body(), "ROTATING \\ PUMP", ((JSONObject) members.get(0)).get("hierarchypath"));

		// its saved query publicAssets leaves out the assets that have a user or custodian
		c = DBManager.server().newConnection();
		// MOUTA2 has no classstructureid and matches the MOUTA% pattern below.
		c.createStatement().execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('MOUTA2', 'MOUTSITE', 'MOUTORG', 'Own pump', 'OPERATING', assetseq.nextval)");
		// This row links MOUTA2 to a person, and that link is what the saved query is expected to
		// filter out.
		c.createStatement().execute("insert into assetusercust (assetnum, siteid, personid, assetusercustid) values ('MOUTA2', 'MOUTSITE', 'MAXADMIN', assetusercustseq.nextval)");
		c.commit();
		c.close();
		// The pattern MOUTA% matches both assets, so only savedQuery=publicAssets can bring the
		// count down.
		r = HttpRequest.newBuilder(URI.create(UIClient.base() + "/oslc/os/mxapiasset?lean=1&oslc.select=assetnum&savedQuery=publicAssets&oslc.where="
				+ URLEncoder.encode("assetnum=\"MOUTA%\"", StandardCharsets.UTF_8)))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build();
		resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		members = (JSONArray) JSONObject.parse(resp.body()).get("member");
		// With MOUTA1 and MOUTA2 both matching the where clause, exactly one member means the
		// saved query dropped MOUTA2.
		assertEquals(resp.body(), 1, members.size());
		assertEquals("MOUTA1", ((JSONObject) members.get(0)).get("assetnum"));
	}
}
