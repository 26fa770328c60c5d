/*
 * Integration test on a started server. A one-time setup inserts an organization, three labor
 * records and a DAY work period from 07:00 to 15:00 today. It also inserts four crews, each with
 * one LEAD position needing ELEC at FIRST, plus crew labor assignments. The tests then read each
 * position's REQUIREMENTSTATUS and try crew labor craft rules and daily reassignment defaults. The
 * setup data is shared by all the tests, so a test that adds data uses its own crew.
 */
package com.ibm.tivoli.maximo.amcrew.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;
import psdi.util.MXFormat;

/**
 * The requirement status of a crew's labor position over the crew's shift of the day
 * (07:00-15:00), from the labor assigned to the position; crew labor takes only crew-enabled crafts of
 * the labor's craft rates.
 */
public class AMCrewLabPosTest
{
	/**
	 * Milliseconds in an hour, used to turn hour offsets from today into timestamps.
	 */
	private static final long HOUR = 3600000L;
	private static MXServer mx;
	private static Date today;

	@BeforeClass
	public static void setUp() throws Exception
	{
		mx = MXServerFixture.start();
		// Date part of the server date; every timestamp below is an offset from it.
		today = MXFormat.getDateOnly(mx.getDate());
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into organization (orgid, description) values ('CRORG', 'Crew organization')");
		for (String p : new String[] { "P1", "P2", "P3" })
		{
			s.execute("insert into person (personid, displayname) values ('" + p + "', '" + p + "')");
			s.execute("insert into labor (laborcode, orgid, personid, status, laborid) values ('" + p + "', 'CRORG', '" + p
					+ "', 'ACTIVE', laborseq.nextval)");
		}
		// P1 and P2 are on the DAY shift, which has a work period today; P3 is on NIGHT, which has
		// none.
		s.execute("insert into personcal (personid, orgid, calnum, shiftnum, personcalid) values ('P1', 'CRORG', 'CAL', 'DAY', 9741)");
		s.execute("insert into personcal (personid, orgid, calnum, shiftnum, personcalid) values ('P2', 'CRORG', 'CAL', 'DAY', 9742)");
		s.execute("insert into personcal (personid, orgid, calnum, shiftnum, personcalid) values ('P3', 'CRORG', 'CAL', 'NIGHT', 9743)");
		// The only work period: the DAY shift today, from 7 to 15 hours after today's date value,
		// 8 hours long.
		PreparedStatement wp = c.prepareStatement("insert into workperiod (orgid, calnum, shiftnum, workdate, starttime, endtime,"
				+ " workhours, workperiodid) values ('CRORG', 'CAL', 'DAY', ?, ?, ?, 8, workperiodseq.nextval)");
		wp.setTimestamp(1, new Timestamp(today.getTime()));
		wp.setTimestamp(2, new Timestamp(today.getTime() + 7 * HOUR));
		wp.setTimestamp(3, new Timestamp(today.getTime() + 15 * HOUR));
		wp.execute();
		for (String crew : new String[] { "C1", "C2", "C3", "C4" })
		{
			s.execute("insert into amcrew (amcrew, orgid, calnum, shiftnum, amcrewid) values ('" + crew + "', 'CRORG', 'CAL', 'DAY', amcrewseq.nextval)");
			s.execute("insert into amcrewlab (amcrew, orgid, position, craft, skilllevel, amcrewlabid) values ('" + crew
					+ "', 'CRORG', 'LEAD', 'ELEC', 'FIRST', amcrewlabseq.nextval)");
		}
		// ELEC is crew-enabled and CLERK is not; the craft-rate test depends on this.
		s.execute("insert into craft (craft, orgid, iscrew, craftid) values ('ELEC', 'CRORG', 1, craftseq.nextval)");
		s.execute("insert into craft (craft, orgid, iscrew, craftid) values ('CLERK', 'CRORG', 0, craftseq.nextval)");
		// Only P1 has a craft rate (ELEC at FIRST); P2 has none.
		s.execute("insert into laborcraftrate (laborcode, orgid, craft, skilllevel, laborcraftrateid) values ('P1', 'CRORG', 'ELEC', 'FIRST', laborcraftrateseq.nextval)");
		// Committed because assign and the server sessions use other connections.
		c.commit();
		c.close();
		// C1: P1 from yesterday, open-ended; C2: P1 until noon; C3: P2 as a mechanic;
		// C4: P3, who works the night shift
		assign("C1", "P1", "ELEC", -24, null);
		// P1 leaves C2 at 12:00, before the shift ends at 15:00.
		assign("C2", "P1", "ELEC", -24, 12L);
		assign("C3", "P2", "MECH", -24, null);
		assign("C4", "P3", "ELEC", -24, null);
	}

	/**
	 * Inserts a crew labor row on position LEAD at skill FIRST; fromHours and toHours are hour
	 * offsets from today, and a null toHours leaves the end date empty, e.g. -24 starts it 24
	 * hours before today's date value.
	 */
	private static void assign(String crew, String labor, String craft, long fromHours, Long toHours) throws Exception
	{
		PreparedStatement ps = DBManager.server().newConnection().prepareStatement("insert into amcrewlabor (amcrew, orgid,"
				+ " laborcode, position, craft, skilllevel, effectivedate, enddate, amcrewlaborid)"
				+ " values (?, 'CRORG', ?, 'LEAD', ?, 'FIRST', ?, ?, amcrewlaborseq.nextval)");
		ps.setString(1, crew);
		ps.setString(2, labor);
		ps.setString(3, craft);
		ps.setTimestamp(4, new Timestamp(today.getTime() + fromHours * HOUR));
		ps.setTimestamp(5, toHours == null ? null : new Timestamp(today.getTime() + toHours * HOUR));
		ps.execute();
		ps.getConnection().commit();
		ps.getConnection().close();
	}

	/**
	 * Reads the status of the crew's first position through a fresh admin set; each crew has one
	 * position.
	 */
	private static String status(String crew) throws Exception
	{
		MboSetRemote crews = mx.getMboSet("AMCREW", MXServerFixture.admin());
		crews.setWhere("amcrew = '" + crew + "'");
		MboRemote position = crews.getMbo(0).getMboSet("AMCREWLAB").getMbo(0);
		return position.getString("requirementstatus");
	}

	@Test
	public void positionCoveredForTheShiftIsOk() throws Exception
	{
		// C1 has P1 in ELEC at FIRST since yesterday with no end, on the DAY shift.
		assertEquals("OK", status("C1"));
	}

	private static void assertRefused(MboRemote mbo, String attribute, String value, String key) throws Exception
	{
		try
		{
			mbo.setValue(attribute, value);
			fail(attribute + " " + value + " was taken");
		}
		catch (MXApplicationException e)
		{
			assertEquals(key, e.getErrorKey());
		}
	}

	@Test
	public void crewLaborTakesOnlyCrewCraftRates() throws Exception
	{
		MboSetRemote crews = mx.getMboSet("AMCREW", MXServerFixture.admin());
		crews.setWhere("amcrew = 'C1'");
		MboRemote crew = crews.getMbo(0);
		MboSetRemote crewLabor = crew.getMboSet("AMCREWLABOR");
		MboRemote labor = crewLabor.add();
		// P2 has no craft rates; CLERK, which is not crew-enabled, is expected to be refused with
		// craftisnotcrewenabled.
		labor.setValue("laborcode", "P2", 11L);
		assertRefused(labor, "craft", "CLERK", "craftisnotcrewenabled");
		labor = crewLabor.add();
		labor.setValue("laborcode", "P2", 11L);
		// ELEC is crew-enabled, but P2 has no ELEC rate, so a different key is expected.
		assertRefused(labor, "craft", "ELEC", "defaultcraftisnotcrewenabled");
		labor = crewLabor.add();
		labor.setValue("laborcode", "P1", 11L);
		// P1's ELEC rate has skill FIRST, which is expected to be filled in.
		labor.setValue("craft", "ELEC");
		assertEquals("FIRST", labor.getString("skilllevel"));
	}

	@Test
	public void positionStatusFollowsTheAssignedLabor() throws Exception
	{
		// C2's labor ends at noon, C3's craft MECH is not the required ELEC, and C4's labor P3
		// works NIGHT.
		assertEquals("labor leaves before the shift ends", "NOT ASSIGNED", status("C2"));
		assertEquals("labor of another craft", "REQ NOT MET", status("C3"));
		assertEquals("labor on another shift", "NOT AVAILABLE", status("C4"));
	}

	@Test
	public void deletingAnEmptyPositionKeepsTheCrewsLabor() throws Exception
	{
		// A separate crew C5 leaves the shared crews unchanged for the other tests.
		Connection c = DBManager.server().newConnection();
		c.createStatement().execute("insert into amcrew (amcrew, orgid, calnum, shiftnum, amcrewid) values ('C5', 'CRORG', 'CAL', 'DAY', amcrewseq.nextval)");
		c.createStatement().execute("insert into amcrewlab (amcrew, orgid, position, craft, skilllevel, amcrewlabid) values ('C5', 'CRORG',"
				+ " 'HELPER', 'ELEC', 'FIRST', amcrewlabseq.nextval)");
		c.commit();
		c.close();
		assign("C5", "P1", "ELEC", -24, null);
		MboSetRemote crews = mx.getMboSet("AMCREW", MXServerFixture.admin());
		crews.setWhere("amcrew = 'C5'");
		MboRemote crew = crews.getMbo(0);
		assertEquals(1, crew.getMboSet("AMCREWLABOR").count());
		// Deleting the HELPER position must keep the labor assigned to LEAD.
		crew.getMboSet("AMCREWLAB").getMbo(0).delete();
		assertEquals("the labor of position LEAD", 1, crew.getMboSet("AMCREWLABOR").count());
	}

	@Test
	public void dailyReassignmentTakesTheCrewsShift() throws Exception
	{
		// A reassignment of C1 for today; the dialog id decides the defaults of a row added to
		// AMCREWLABUNRESTRICTED.
		MboSetRemote days = mx.getMboSet("DAILYCREWREASSIGN", MXServerFixture.admin());
		MboRemote day = days.add();
		day.setValue("amcrew", "C1", 11L);
		day.setValue("orgid", "CRORG", 11L);
		day.setValue("currentdate", today, 11L);
		day.setValue("dialogid", "remtemplabor", 11L);
		MboRemote removal = day.getMboSet("AMCREWLABUNRESTRICTED").add();
		// A removal ends at the 07:00 shift start and returns 31 hours after today's date value,
		// which is 07:00 the next day.
		assertEquals("leaves at the shift start", new Date(today.getTime() + 7 * HOUR), removal.getDate("enddate"));
		assertEquals("returns a day later", new Date(today.getTime() + 31 * HOUR), removal.getDate("returndate"));

		day.setValue("dialogid", "addtemplabor", 11L);
		MboRemote addition = day.getMboSet("AMCREWLABUNRESTRICTED").add();
		// A temporary addition covers today's shift, from 07:00 to 15:00.
		assertEquals(new Date(today.getTime() + 7 * HOUR), addition.getDate("effectivedate"));
		assertEquals(new Date(today.getTime() + 15 * HOUR), addition.getDate("enddate"));
	}
}
