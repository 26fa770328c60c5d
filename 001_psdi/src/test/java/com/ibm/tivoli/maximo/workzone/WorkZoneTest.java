/*
 * Tests work zone creation, required code and deletion. setUp seeds organization WZORG, its site
 * WZSITE, and a laborworkzone row placing labor L1 in zone NORTH under WZORG. zones() gives a
 * fresh WORKZONE set with insert site WZSITE, and addZone saves one SERVICE zone through it. The
 * tests share the database, so zone codes differ between them.
 */
package com.ibm.tivoli.maximo.workzone;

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
 * A work zone takes the organization of the user's insert site, needs its code, and is not
 * deleted while labor is in it.
 */
public class WorkZoneTest
{
	private static MXServer mx;

	@BeforeClass
	public static void setUp() throws Exception
	{
		mx = MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, description) values ('WZORG', 'Zone organization')");
		s.execute("insert into site (siteid, orgid, description) values ('WZSITE', 'WZORG', 'Zone site')");
		s.execute("insert into laborworkzone (laborcode, workzone, type, orgid, laborworkzoneid)"
				+ " values ('L1', 'NORTH', 'SERVICE', 'WZORG', laborworkzoneseq.nextval)");
		c.commit();
		c.close();
		// The site was committed over JDBC, so the SITE cache is reloaded to reflect it.
		mx.getFromMaximoCache("SITE").reload();
	}

	private static MboSetRemote zones() throws Exception
	{
		MboSetRemote zones = mx.getMboSet("WORKZONE", MXServerFixture.admin());
		// No orgid is ever set on a zone; the test expects WZORG to come from this insert site.
		zones.setInsertSite("WZSITE");
		return zones;
	}

	private static void addZone(String code) throws Exception
	{
		MboSetRemote zones = zones();
		MboRemote zone = zones.add();
		zone.setValue("workzone", code);
		zone.setValue("type", "SERVICE");
		zones.save();
	}

	@Test
	public void zoneIsAddedInTheInsertSitesOrganization() throws Exception
	{
		addZone("SOUTH");
		MboSetRemote zones = zones();
		zones.setWhere("workzone = 'SOUTH'");
		assertEquals("WZORG", zones.getMbo(0).getString("orgid"));
	}

	@Test
	public void zoneNeedsACodeAndIsKeptWhileLaborIsInIt() throws Exception
	{
		MboSetRemote zones = zones();
		// The new zone gets a type but no workzone code, so its save must fail with error key
		// null.
		zones.add().setValue("type", "SERVICE");
		try
		{
			zones.save();
			fail("a zone without code was saved");
		}
		catch (MXApplicationException e)
		{
			assertEquals("null", e.getErrorKey());
		}

		// NORTH matches the laborworkzone row from setUp; EAST has no labor.
		addZone("NORTH");
		addZone("EAST");
		zones = zones();
		zones.setWhere("workzone in ('NORTH', 'EAST')");
		// Ordering by code puts EAST at index 0 and NORTH at index 1.
		zones.setOrderBy("workzone");
		try
		{
			zones.getMbo(1).delete();
			fail("a zone with labor in it was deleted");
		}
		catch (MXApplicationException e)
		{
			assertEquals("ReferenceByLaborCrew", e.getErrorKey());
		}
		// EAST has no labor, so its delete succeeds and the row is gone after save.
		zones.getMbo(0).delete();
		zones.save();
		assertTrue(DBManager.query("select 1 from workzone where workzone = 'EAST'").isEmpty());
	}
}
