/*
 * Tests crew types on planned labor lines and on assignments, against a server the fixture starts
 * once for the class. setUp writes its rows with plain SQL: an organization and a site, crew type
 * LINE, two crew work groups that each hold one active LINE crew (only the second crew has a
 * calendar and shift), and work order CT0. It then adds crew type TREE through the business
 * objects. Every test shares the static server and these rows. newLine gives the rate and work
 * group tests an unsaved WPLABOR line on CT0 to start from.
 */
package com.ibm.tivoli.maximo.amcrew.app.workorder;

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
 * A crew type on planned labor takes the crew type's rate (its rate and line cost) and one unit, and locks the labor
 * fields; with a crew work group it needs an active crew of that type in the group.
 */
public class FldWPLaborAMCrewTypeTest
{
	/**
	 * Set once in setUp and read by every test and by newLine.
	 */
	private static MXServer mx;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The server must be running before the rows are written, because the inserts draw ids
		// from its sequences.
		mx = MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, description) values ('CTORG', 'Crew type organization')");
		s.execute("insert into site (siteid, orgid, description) values ('CTSITE', 'CTORG', 'Crew type site')");
		// LINE carries two rates, 40 and 55; the labor test expects 55 on the line.
		s.execute("insert into amcrewt (amcrewtype, orgid, status, standardrate, ostandardrate, amcrewtid)"
				+ " values ('LINE', 'CTORG', 'ACTIVE', 40, 55, 1001)");
		// NORTHGRP's crew LINE1 has no calendar or shift, so it passes the work group check on
		// assignments but fails the shift check.
		s.execute("insert into persongroup (persongroup, iscrewworkgroup) values ('NORTHGRP', 1)");
		s.execute("insert into amcrew (amcrew, orgid, amcrewtype, crewworkgroup, status, amcrewid)"
				+ " values ('LINE1', 'CTORG', 'LINE', 'NORTHGRP', 'ACTIVE', amcrewseq.nextval)");
		s.execute("insert into persongroup (persongroup, iscrewworkgroup) values ('SOUTHGRP', 1)");
		// LINE2 has calendar CAL and shift DAY but sits in SOUTHGRP, so on a NORTHGRP assignment
		// it fails only the work group check.
		s.execute("insert into amcrew (amcrew, orgid, amcrewtype, crewworkgroup, status, calnum, shiftnum, amcrewid)"
				+ " values ('LINE2', 'CTORG', 'LINE', 'SOUTHGRP', 'ACTIVE', 'CAL', 'DAY', amcrewseq.nextval)");
		s.execute("insert into workorder (wonum, siteid, orgid, status, workorderid) values ('CT0', 'CTSITE', 'CTORG', 'WAPPR', workorderseq.nextval)");
		c.commit();
		c.close();
		// The site was inserted behind the cache, so the cache is reloaded before the business
		// objects look CTSITE up.
		mx.getFromMaximoCache("SITE").reload();
		// a crew type made as a record
		MboSetRemote types = mx.getMboSet("AMCREWT", MXServerFixture.admin());
		// TREE has no crew in any work group, which crewTypeNeedsACrewOfTheWorkGroup depends on.
		MboRemote tree = types.add();
		tree.setValue("amcrewtype", "TREE", 11L);
		tree.setValue("orgid", "CTORG", 11L);
		tree.setValue("status", "ACTIVE", 11L);
		tree.setValue("standardrate", 30, 11L);
		types.save();
	}

	/**
	 * A crew type is one per organization, with a status of its domain.
	 */
	@Test
	public void crewTypeIsOnePerOrganization() throws Exception
	{
		MboSetRemote types = mx.getMboSet("AMCREWT", MXServerFixture.admin());
		MboRemote type = types.add();
		type.setValue("orgid", "CTORG", 11L);
		try
		{
			// Called without the flags, so the field's validation runs and rejects a value outside
			// the status domain.
			type.setValue("status", "RETIRED");
			fail("a status outside CREWTSTATUS was taken");
		}
		catch (MXApplicationException e)
		{
			assertEquals("notvalid", e.getErrorKey());
		}
		// TREE was already saved in setUp for CTORG, so the save of this second one must fail on
		// the key.
		type.setValue("amcrewtype", "TREE", 11L);
		try
		{
			types.save();
			fail("a second crew type TREE was saved");
		}
		catch (MXApplicationException e)
		{
			assertEquals("duplicatekey", e.getErrorKey());
		}
	}

	/**
	 * Builds an unsaved labor line on CT0 in CTSITE; each call gives a fresh line, so the tests do
	 * not see each other's values.
	 */
	private static MboRemote newLine() throws Exception
	{
		MboSetRemote lines = mx.getMboSet("WPLABOR", MXServerFixture.admin());
		lines.setInsertSite("CTSITE");
		MboRemote line = lines.add();
		line.setValue("orgid", "CTORG", 11L);
		line.setValue("wonum", "CT0", 11L);
		return line;
	}

	@Test
	public void crewTypeSetsTheRateAndLocksTheLabor() throws Exception
	{
		MboRemote line = newLine();
		// Quantity and hours are set first so the test can see the crew type reset the quantity to
		// one.
		line.setValue("quantity", 3, 11L);
		line.setValue("laborhrs", 4, 11L);
		// Set without flags, so the crew type's field logic runs: rate, quantity and the read-only
		// state of the labor fields all change.
		line.setValue("amcrewtype", "LINE");
		assertEquals(55, line.getDouble("displayrate"), 0.001);
		assertEquals(1, line.getInt("quantity"));
		// the rate shown is the line's rate (FldWpLaborDisplayRate), and so its cost
		assertEquals(55, line.getDouble("rate"), 0.001);
		// 220 is the rate 55 times the 4 hours times the quantity of 1; had the quantity stayed at
		// 3, the cost would be 660.
		assertEquals(220, line.getDouble("linecost"), 0.001);
		assertTrue(line.getMboValueData("laborcode").isReadOnly());
		// Clearing the crew type drops the rate back to 0 and makes the labor code editable again.
		line.setValueNull("amcrewtype");
		assertEquals(0, line.getDouble("displayrate"), 0.001);
		assertTrue(!line.getMboValueData("laborcode").isReadOnly());
	}

	@Test
	public void crewTypeNeedsACrewOfTheWorkGroup() throws Exception
	{
		MboRemote line = newLine();
		line.setValue("crewworkgroup", "NORTHGRP", 11L);
		// LINE is accepted because LINE1 is an active LINE crew in NORTHGRP.
		line.setValue("amcrewtype", "LINE");
		try
		{
			// TREE has no crew in NORTHGRP, so this change is refused and the line keeps LINE.
			line.setValue("amcrewtype", "TREE");
			fail("a crew type without a crew in the work group was taken");
		}
		catch (MXApplicationException e)
		{
			assertEquals("invalidcrewtypeforworkgroup", e.getErrorKey());
		}
	}

	/**
	 * Sets the crew with validation and passes only if it is refused with the given error key.
	 */
	private static void assertCrewRefused(MboRemote assignment, String crew, String key) throws Exception
	{
		try
		{
			assignment.setValue("amcrew", crew);
			fail("crew " + crew + " was taken");
		}
		catch (MXApplicationException e)
		{
			assertEquals(key, e.getErrorKey());
		}
	}

	@Test
	public void assignmentCrewNeedsAShiftAndTheWorkGroup() throws Exception
	{
		MboSetRemote assignments = mx.getMboSet("ASSIGNMENT", MXServerFixture.admin());
		assignments.setInsertSite("CTSITE");
		MboRemote assignment = assignments.add();
		assignment.setValue("orgid", "CTORG", 11L);
		assignment.setValue("amcrewtype", "LINE", 11L);
		assignment.setValue("crewworkgroup", "NORTHGRP", 11L);
		// LINE1 passes the work group check but has no shift. LINE2 has a shift but belongs to
		// SOUTHGRP.
		assertCrewRefused(assignment, "LINE1", "crewwith_noshift");
		assertCrewRefused(assignment, "LINE2", "invalidcrewidforworkgroup");
	}

	/**
	 * The crew list of an assignment of a work order on an asset in a work zone holds the crews
	 * whose default zone that is.
	 */
	@Test
	public void assignmentCrewListKeepsToTheAssetsZones() throws Exception
	{
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		// Puts asset CTPUMP in work zone NORTH, makes NORTH the default zone of LINE2 only, and
		// creates work order CT1 on that asset.
		s.execute("insert into assetworkzone (assetnum, siteid, orgid, workzone, type, assetworkzoneid) values ('CTPUMP', 'CTSITE', 'CTORG', 'NORTH', 'AREA', assetworkzoneseq.nextval)");
		s.execute("insert into amcrewworkzone (amcrew, orgid, workzone, type, defaultzone, amcrewworkzoneid) values ('LINE2', 'CTORG', 'NORTH', 'AREA', 1, amcrewworkzoneseq.nextval)");
		s.execute("insert into workorder (wonum, siteid, orgid, assetnum, status, workorderid) values ('CT1', 'CTSITE', 'CTORG', 'CTPUMP', 'WAPPR', workorderseq.nextval)");
		c.commit();
		c.close();
		MboSetRemote wos = mx.getMboSet("WORKORDER", MXServerFixture.admin());
		wos.setWhere("wonum = 'CT1'");
		// The assignment is added under CT1, so its crew list is drawn from the zones of CT1's
		// asset.
		MboSetRemote list = wos.getMbo(0).getMboSet("ASSIGNMENT").add().getList("amcrew");
		assertEquals("LINE2", list.getMbo(0).getString("amcrew"));
		// No second entry, so LINE1, which has no zone rows, is left out of the list.
		assertEquals(null, list.getMbo(1));
	}
}
