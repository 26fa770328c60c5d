/*
 * Makes two KPI records, then drives the KPI application through a UI client session to save a
 * report over all its columns. The object-structure API is then asked to run that report as CSV,
 * filtered to one KPI, and the CSV must hold a header and just that row. Afterwards an unknown
 * report name and a missing one must both answer 400.
 */
package com.ibm.tivoli.maximo.oslc.provider.action;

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

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The system action genreport over HTTP (GET STRUCTURE?action=genreport): a report of the
 * structure's app, saved with Create Report, runs over the records of the request's oslc.where into
 * a document of just those records in the report's columns; a report the app lacks is refused.
 */
public class GenReportActionHandlerTest
{
	/**
	 * Builds an authenticated GET with a new client on each call; no Content-Type or body is
	 * needed.
	 */
	private static HttpResponse<String> get(String uri) throws Exception
	{
		HttpRequest r = HttpRequest.newBuilder(URI.create(UIClient.base() + uri))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8))).build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void runsAReportOverTheSelectedRecords() throws Exception
	{
		MboSetRemote kpis = MXServerFixture.start().getMboSet("KPIMAIN", MXServerFixture.admin());
		for (String name : new String[] { "GENREP1", "GENREP2" })
		{
			MboRemote kpi = kpis.add();
			kpi.setValue("kpiname", name);
			kpi.setValue("description", "KPI " + name);
			kpi.setValue("selectstmt", "select 1 from dual");
		}
		kpis.save();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "kpi");
		browser.event("createrept", null, null);
		browser.event("setvalue", "createrept_title-tb", "genreport KPIs");
		browser.event("addAll", "createrept_addall", null);
		// The UI events must come in this order: load the app, open the Create Report dialog, set
		// the title, add all columns, then run and save. The title is what finds the report row
		// below.
		browser.event("runAndSaveReport", "createrept_save", null);
		MboSetRemote reports = MXServerFixture.start().getMboSet("REPORT", MXServerFixture.admin());
		reports.setWhere("description = 'genreport KPIs'");
		// The report's generated name is read back from the database, since the test knows only
		// the title it gave.
		String report = reports.getMbo(0).getString("reportname");

		HttpResponse<String> resp = get("/oslc/os/mxapikpi?action=genreport&reportformat=csv&reportname=" + report + "&oslc.where="
				+ UIClient.enc("kpiname=\"GENREP2\""));
		assertEquals(resp.body(), 200, resp.statusCode());
		// CRLF separates the CSV rows, so a header plus the one filtered KPI makes two lines, and
		// GENREP1 must not appear.
		String[] lines = resp.body().split("\r\n");
		assertEquals(resp.body(), 2, lines.length);
		assertTrue(lines[0], lines[0].contains(",KPINAME,"));
		assertTrue(lines[1], lines[1].contains(",GENREP2,") && lines[1].contains(",KPI GENREP2,"));

		resp = get("/oslc/os/mxapikpi?action=genreport&reportname=NOSUCHREPORT");
		assertEquals(resp.body(), 400, resp.statusCode());
		assertEquals("oslc#invalidreport", ((JSONObject) JSONObject.parse(resp.body()).get("Error")).get("reasonCode"));
		resp = get("/oslc/os/mxapikpi?action=genreport&reportformat=csv");
		// With reportname left out, the error is checked by its message text rather than by a
		// reason code.
		assertTrue(resp.body(), resp.statusCode() == 400 && resp.body().contains("The report name (reportname) is required."));
	}
}
