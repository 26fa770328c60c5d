/*
 * The test writes three people, group DMG1 and two team rows straight into the database. It finds
 * the group's href with a GET on the DMPERSONGROUP structure. It then sends two MERGE patches to
 * that href, each as a POST carrying x-method-override PATCH, and checks persongroupteam through
 * SQL after each one. The first patch carries only a description; the second carries a
 * persongroupteam array holding DMP3.
 */
package psdi.dm.procclass;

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
 * A structure's own processing class (MAXINTOBJECT.PROCESSCLASS) runs its inbound records: a person
 * group merged over /oslc through DMPERSONGROUP (DMPersonGroupProcess) loses the primary members it
 * had (the message brings the group's members), where MosProcessImpl alone would keep them; the
 * alternates it leaves out stay, also when the message gives members.
 */
public class DMPersonGroupProcessTest
{
	private static HttpRequest.Builder request(String uri)
	{
		// Every request carries a maxauth header holding the Base64 of user and password joined by
		// a colon.
		return HttpRequest.newBuilder(URI.create(uri))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void mergedGroupLosesItsPrimaryMembers() throws Exception
	{
		// The fixture must be started before DBManager.server() can give a connection.
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		c.createStatement().execute("insert into person (personid, displayname, status, personuid) values ('DMP1', 'First', 'ACTIVE', personseq.nextval), ('DMP2', 'Second', 'ACTIVE', personseq.nextval),"
				+ " ('DMP3', 'Third', 'ACTIVE', personseq.nextval)");
		c.createStatement().execute("insert into persongroup (persongroup, description, persongroupid) values ('DMG1', 'Group', persongroupseq.nextval)");
		// DMP1 has resppartygroupseq 1 and groupdefault 1, while DMP2 has a null resppartygroupseq
		// and groupdefault 0, so DMP2 is the alternate.
		c.createStatement().execute("insert into persongroupteam (persongroup, respparty, resppartygroup, resppartyseq, resppartygroupseq, groupdefault, persongroupteamid)"
				+ " values ('DMG1', 'DMP1', 'DMP1', 1, 1, 1, persongroupteamseq.nextval), ('DMG1', 'DMP2', 'DMP1', 2, null, 0, persongroupteamseq.nextval)");
		c.commit();
		c.close();
		HttpClient http = HttpClient.newHttpClient();

		// The where clause is URL-encoded because it holds quotes and an equals sign; lean=1 gives
		// plain property names in the response.
		HttpResponse<String> resp = http.send(request(UIClient.base() + "/oslc/os/dmpersongroup?lean=1&oslc.select=persongroup&oslc.where="
				+ URLEncoder.encode("persongroup=\"DMG1\"", StandardCharsets.UTF_8)).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 200, resp.statusCode());
		// The href of the first member found is used for both patches.
		String href = (String) ((JSONObject) ((JSONArray) JSONObject.parse(resp.body()).get("member")).get(0)).get("href");

		// Only the raw path of the href is kept and the base is put in front of it, so the request
		// goes to the same server as the GET; lean=1 is appended again.
		resp = http.send(request(UIClient.base() + URI.create(href).getRawPath() + "?lean=1").header("Content-Type", "application/json")
				.header("x-method-override", "PATCH").header("patchtype", "MERGE")
				.POST(HttpRequest.BodyPublishers.ofString("{\"description\":\"Merged group\"}"))
				.build(), HttpResponse.BodyHandlers.ofString());
		// A successful patch answers 204 with no content, and the status check shows the body if
		// it fails.
		assertEquals(resp.body(), 204, resp.statusCode());

		assertEquals("Merged group", DBManager.query("select description from persongroup where persongroup = 'DMG1'").get(0)[0]);
		// the primary member is gone, the alternate (no group sequence) stays
		assertEquals(1, DBManager.query("select respparty from persongroupteam where persongroup = 'DMG1'").size());
		assertEquals("DMP2", DBManager.query("select respparty from persongroupteam where persongroup = 'DMG1'").get(0)[0]);

		// a merge with a child array keeps the members it leaves out (the alternate)
		resp = http.send(request(UIClient.base() + URI.create(href).getRawPath() + "?lean=1").header("Content-Type", "application/json")
				.header("x-method-override", "PATCH").header("patchtype", "MERGE")
				.POST(HttpRequest.BodyPublishers.ofString("{\"persongroupteam\":[{\"respparty\":\"DMP3\",\"resppartygroup\":\"DMP3\",\"resppartygroupseq\":1}]}"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(resp.body(), 204, resp.statusCode());
		// Two rows remain: DMP2, which the array leaves out, and DMP3, which it adds.
		assertEquals(2, DBManager.query("select respparty from persongroupteam where persongroup = 'DMG1'").size());
		assertEquals(1, DBManager.query("select respparty from persongroupteam where persongroup = 'DMG1' and respparty = 'DMP2'").size());
	}
}
