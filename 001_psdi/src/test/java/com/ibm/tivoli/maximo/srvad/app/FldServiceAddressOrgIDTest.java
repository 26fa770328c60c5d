package com.ibm.tivoli.maximo.srvad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * I4: a service address moved to another organization loses its site, warns, and takes the new
 * organization's rule for the street address; an unknown organization is refused.
 */
public class FldServiceAddressOrgIDTest
{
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
		mx.getFromMaximoCache("SITE").reload();
	}

	@Test
	public void newOrganizationClearsTheSite() throws Exception
	{
		MboSetRemote addresses = mx.getMboSet("SERVICEADDRESS", MXServerFixture.admin());
		addresses.setInsertSite("SASITE1");
		MboRemote address = addresses.add();
		address.setValue("addresscode", "A1", 11L);
		address.setValue("orgid", "SAORG1", 11L);
		address.setValue("siteid", "SASITE1", 11L);
		address.setValue("orgid", "SAORG2");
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
			assertEquals("SAORG2", address.getString("orgid"));
		}
	}
}
