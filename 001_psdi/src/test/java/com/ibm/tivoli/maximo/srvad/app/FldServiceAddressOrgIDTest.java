/*
 * Exercises a service address's organization field two ways: through the business-object API, and
 * by a form post to the REST object path. setUp seeds organizations SAORG1 and SAORG2, a site
 * SASITE1 in SAORG1, and an organization-level SADETAILREQUIRED of 1 on SAORG2. The first test
 * moves an address from SAORG1/SASITE1 to SAORG2, then tries an unknown organization. The second
 * posts one address per organization and counts what was stored.
 */
package com.ibm.tivoli.maximo.srvad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;
import psdi.webclient.UIClient;

/**
 * A service address moved to another organization loses its site, warns, and takes the new
 * organization's rule for the street address; an unknown organization is refused, on a new address
 * posted over /maxrest too.
 */
public class FldServiceAddressOrgIDTest
{
	/**
	 * Set once in setUp and shared by both tests.
	 */
	private static MXServer mx;

	@BeforeClass
	public static void setUp() throws Exception
	{
		mx = MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, description) values ('SAORG1', 'Address organization')");
		s.execute("insert into organization (orgid, description) values ('SAORG2', 'Detailed address organization')");
		s.execute("insert into site (siteid, orgid, description) values ('SASITE1', 'SAORG1', 'Address site')");
		s.execute("insert into maxvars (varname, varvalue, orgid, vartype, maxvarsid)"
				+ " values ('SADETAILREQUIRED', '1', 'SAORG2', 'ORG', maxvarsseq.nextval)");
		c.commit();
		c.close();
		// The site row was committed over a plain JDBC connection, so the SITE cache is reloaded
		// to reflect it before any test uses SASITE1.
		mx.getFromMaximoCache("SITE").reload();
	}

	@Test
	public void newOrganizationClearsTheSite() throws Exception
	{
		MboSetRemote addresses = mx.getMboSet("SERVICEADDRESS", MXServerFixture.admin());
		addresses.setInsertSite("SASITE1");
		MboRemote address = addresses.add();
		// These three setValue calls pass access flags 11L to place the address in SAORG1/SASITE1.
		// The orgid change that follows passes no flags, and its side effects are the ones
		// checked.
		address.setValue("addresscode", "A1", 11L);
		address.setValue("orgid", "SAORG1", 11L);
		address.setValue("siteid", "SASITE1", 11L);
		address.setValue("orgid", "SAORG2");
		// The test expects three results: the site is emptied, the set's first warning has key
		// orgidchangenotice, and streetaddress becomes read-only under SAORG2, the organization
		// seeded with SADETAILREQUIRED.
		assertTrue(address.isNull("siteid"));
		assertEquals("orgidchangenotice", addresses.getWarnings()[0].getErrorKey());
		assertTrue(address.getMboValueData("streetaddress").isReadOnly());
		try
		{
			address.setValue("orgid", "NOORG");
			fail("an unknown organization was taken");
		}
		catch (MXApplicationException e)
		{
			// After the refusal SAORG2 must still stand, so a rejected orgid leaves the field as
			// it was.
			assertEquals("SAORG2", address.getString("orgid"));
		}
	}

	@Test
	public void newAddressOfNoOrganizationIsRefused() throws Exception
	{
		for (String org : new String[] { "NOORG", "SAORG1" })
		{
			// Each pass posts a form body such as addresscode=ANOORG&orgid=NOORG. The maxauth
			// header carries the base64 of user:password.
			HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(UIClient.base() + "/maxrest/rest/mbo/serviceaddress"))
					.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("addresscode=A" + org + "&orgid=" + org)).build(), HttpResponse.BodyHandlers.ofString());
			// The response body is the assertion message, so a wrong status shows the server's
			// reply; NOORG must get 400 and SAORG1 200.
			assertEquals(resp.body(), org.equals("NOORG") ? 400 : 200, resp.statusCode());
		}
		// Both posted codes match 'A%ORG%' (ANOORG and ASAORG1), so a count of one means only the
		// SAORG1 address was stored.
		assertEquals(1, DBManager.query("select orgid from serviceaddress where addresscode like 'A%ORG%'").size());
	}
}
