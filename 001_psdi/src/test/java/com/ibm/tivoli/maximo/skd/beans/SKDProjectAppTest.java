/*
 * Drives the scheduler's project app, its data manager and its alternate availability app end to
 * end through a simulated browser session, and checks each outcome in the database rather than
 * only in the rendered page. Each test starts the server fixture and seeds its own sites, work
 * orders, projects and activities over a separate JDBC connection, committing them so the app's
 * own reads see them. It then sends UI events (load, filter, select, save, dialog buttons) in the
 * order a user would. Dialog ids are read from the returned HTML with regular expressions and used
 * as the next event's target, so each dialog step depends on the page the previous event returned.
 * Each test uses its own site, organization and project names.
 */
package com.ibm.tivoli.maximo.skd.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;

import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Scheduler projects app (SKDProjectAppBean) over HTTP: the default scenarios that are not history
 * are listed; one is opened and saved, which makes its activities from its activity query; an
 * activity moved in the Schedule tab's view, saved at the tab change's question, is committed (the
 * question answered yes) to its work order, the app staying on the project picked; the status of that work order, selected in the
 * project, is changed from the status dialog (SKDWOChangeStatusBean); a snapshot keeps its activities
 * while the app stays on the project; a commit above skd.commit.asyncthreshold runs as a background job.
 */
public class SKDProjectAppTest
{
	/**
	 * Walks one project through a sequence of steps in one session: the list filter, a first save
	 * that builds its activities, a Gantt move guarded by the tab-change question, a commit to the
	 * work order, a status change and a snapshot. Each step starts from the state the previous
	 * event left, so the assertions depend on their order.
	 */
	@Test
	public void openSaveAndCommitProject() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE', 'SBORG')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart,"
				+ " schedfinish, estdur, rowstamp) values (8101, 'SB8101', 'SBSITE', 'SBORG', 'Replace pump seal', 'APPR', 'WORKORDER', 0, 0,"
				+ " timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4, 1)");
		s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('SB8101', 'SB8101', 'SBSITE',"
				+ " 'SBORG', 0, woancestorseq.nextval)");
		// SB10 and the first SB1 row are default scenarios (dfltscenario 1); the second SB1 row,
		// inserted next, has dfltscenario 0, so the list should show only the first SB1.
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB10', 'Fan belts', 'SCHEDULER', 1, 0, 'SBORG')");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid, calnum,"
				+ " startdateacm, enddateacm, createby) values (skdprojectseq.nextval, 'SB1', 'Pump overhauls', 'SCHEDULER', 1, 0, 'SBORG', 'DAY',"
				+ " timestamp '2024-03-04 00:00:00', timestamp '2024-03-08 00:00:00', 'MAXADMIN')");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB1', 'Pump overhauls, scenario 2', 'SCHEDULER', 0, 0, 'SBORG')");
		// The query is attached through the description, so only the first SB1 row gets one; its
		// where clause, with quotes doubled for SQL, selects SB8101 alone, which the first save
		// turns into one activity.
		s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) select skdqueryseq.nextval,"
				+ " skdprojectid, 'SKDACTIVITY', 'WORKORDER', 'wonum = ''SB8101''' from skdproject where description = 'Pump overhauls'");
		// The app reads on the server's own connections, so the seeded rows must be committed
		// before the first UI event.
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		String page = browser.event("loadapp", null, "skdproject");
		// Both SB1 rows share a name; the page must show the default scenario's description and
		// not the other row's.
		assertTrue(page, page.contains("Pump overhauls") && !page.contains("scenario 2"));
		// the list shows SB10 and SB1; the full commit below stays on SB1
		Matcher row = Pattern.compile("row=(\\d+)\">SB1<").matcher(browser.event("filter", "results_showlist", null, "qbe_name=SB1"));
		assertTrue(row.find());
		page = browser.event("selectrecord", "results_showlist", null, "row=" + row.group(1));
		assertTrue(page, page.contains("SCHEDULER"));
		// The description edited before the first save is the handle the activity query below uses
		// to find this project.
		browser.event("setvalue", "main_project_description-tb", "Pump overhauls, week 10");
		page = browser.event("SAVE", null, null);
		ResultSet rs = s.executeQuery("select a.id from skdactivity a, skdproject p where a.skdprojectid = p.skdprojectid"
				+ " and p.description = 'Pump overhauls, week 10'");
		assertTrue(page, rs.next());
		// The activity id joins object name, work order number, site and organization with
		// underscores, here WORKORDER, SB8101, SBSITE and SBORG.
		assertEquals("WORKORDER_SB8101_SBSITE_SBORG", rs.getString(1));
		// the activity moved a day in the Schedule tab's view; the next tab change asks to save it:
		// Cancel stays on the view, saving nothing; Yes saves it
		browser.event("changetab", "maintabs", "viewer");
		// The Gantt data is loaded into the view before changes are uploaded to it.
		browser.event("async_load_gantt_project", "workview", null);
		TimeZone tz = TimeZone.getDefault();
		// The upload moves the activity from 08:00–12:00 to the same hours one day later; the
		// times go through TreeGridUtil in the JVM's default zone so they read back as the
		// Timestamp values compared below.
		browser.event("async_upload_changes", "workview", null, "Data=" + UIClient.enc("{\"Changes\":[{\"id\":\"WORKORDER_SB8101_SBSITE_SBORG\","
				+ "\"Changed\":1,\"startTime\":" + TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2024-03-05 08:00:00"), tz) + ",\"endTime\":"
				+ TreeGridUtil.toTreeGridDate(Timestamp.valueOf("2024-03-05 12:00:00"), tz) + "}]}"));
		page = browser.event("changetab", "maintabs", "workorders");
		// The tab change answers with a question instead of switching; its id prefix, messagebox
		// plus digits, is captured so the _cancel and _yes buttons can be addressed.
		Matcher box = Pattern.compile("id=\"(messagebox\\d+)_yes\"").matcher(page);
		assertTrue(page, box.find());
		page = browser.event("dialogcancel", box.group(1) + "_cancel", null);
		// The tab link with class current still points at value=viewer, so Cancel kept the user on
		// the Schedule tab.
		assertTrue(page, Pattern.compile("class=\"current\"><a href=\"[^\"]*value=viewer").matcher(page).find());
		// modified = 1 limits the query to a saved move; it stays empty while the move lives only
		// in the view.
		String moved = "select starttime from skdactivity where id = 'WORKORDER_SB8101_SBSITE_SBORG' and modified = 1";
		assertTrue(DBManager.query(moved).isEmpty());
		// The second tab change must ask again, since Cancel saved nothing.
		box = Pattern.compile("id=\"(messagebox\\d+)_yes\"").matcher(browser.event("changetab", "maintabs", "workorders"));
		assertTrue(box.find());
		browser.event("dialogyes", box.group(1) + "_yes", null);
		// Yes saves the move: the activity now starts at 08:00 of the next day and is flagged
		// modified.
		assertEquals(Timestamp.valueOf("2024-03-05 08:00:00"), DBManager.query(moved).get(0)[0]);
		// then the schedule committed (asked, answered yes)
		page = browser.event("COMMIT", null, null);
		box = Pattern.compile("id=\"(messagebox\\d+)_yes\"").matcher(page);
		assertTrue(page, box.find());
		page = browser.event("dialogyes", box.group(1) + "_yes", null);
		rs = s.executeQuery("select schedstart from workorder where wonum = 'SB8101'");
		rs.next();
		// The work order's schedstart moved from 08:00 on its first day to the activity's start
		// one day later.
		assertEquals(Timestamp.valueOf("2024-03-05 08:00:00"), rs.getTimestamp(1));
		// the work order selected in the project gets a new status from the status dialog's OK
		page = browser.event("status", null, null, "selection=" + UIClient.enc("[8101]"), "uniqueid=8101", "objectname=WORKORDER");
		assertTrue(page, page.contains("status_ok"));
		browser.event("setvalue", "status_status-tb", "INPRG");
		browser.event("setvalue", "status_memo-tb", "Crew on site");
		page = browser.event("dialogok", "status_ok", null);
		// The join keeps the wostatus row whose status equals the work order's current one, so the
		// memo checked is the one given with the INPRG change.
		rs = s.executeQuery("select w.status, s.memo from workorder w, wostatus s where w.wonum = 'SB8101' and s.wonum = w.wonum"
				+ " and s.status = w.status");
		assertTrue(page, rs.next());
		assertEquals("INPRG", rs.getString(1));
		assertEquals("Crew on site", rs.getString(2));
		// a snapshot of the project keeps its activity; the app stays on the project
		box = Pattern.compile("id=\"(messagebox\\d+)_ok\"").matcher(page);
		assertTrue(page, box.find());
		browser.event("dialogclose", box.group(1) + "_ok", null);
		browser.event("SNAPSHOT", null, null);
		browser.event("setvalue", "snapshot_scenarioname-tb", "SB1SNAP");
		browser.event("dialogok", "snapshot_ok", null);
		page = browser.event("changetab", "maintabs", "main");
		// The main tab still shows the edited description after the snapshot, so the app stayed on
		// the original project and did not switch to the snapshot.
		assertTrue(page, page.contains("value=\"Pump overhauls, week 10\""));
		// The snapshot is its own project row, found by scenarioname and snapshot = 1, holding its
		// own activity under the same id.
		rs = s.executeQuery("select a.id from skdactivity a, skdproject p where a.skdprojectid = p.skdprojectid and p.scenarioname = 'SB1SNAP'"
				+ " and p.snapshot = 1");
		assertTrue(rs.next());
		assertEquals("WORKORDER_SB8101_SBSITE_SBORG", rs.getString(1));
		c.close();
	}

	/**
	 * A commit of more activities than skd.commit.asyncthreshold runs as a background job
	 * (SKDCOMMITJOB): the project is held (COMMITINPRG) while it runs, its row says how it ended,
	 * and Check the Job shows the project again, or the failed job's dialog.
	 */
	/** Refresh Data and Discard Uncommitted Changes, answered No: a moved activity takes its work order's dates again. */
	@Test
	public void refreshDiscardsAMovedActivity() throws Exception
	{
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('X95SITE', 'X95ORG')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, schedstart, schedfinish,"
				+ " estdur, rowstamp) values (9581, 'X95T1', 'X95SITE', 'X95ORG', 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 08:00:00',"
				+ " timestamp '2024-03-04 10:00:00', 2, 1)");
		s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('X95T1', 'X95T1', 'X95SITE',"
				+ " 'X95ORG', 0, woancestorseq.nextval)");
		s.execute("insert into skdproject (skdprojectid, name, usewith, dfltscenario, historyflag, orgid) values (9581, 'X95T', 'SCHEDULER', 1, 0, 'X95ORG')");
		s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) values (skdqueryseq.nextval, 9581,"
				+ " 'SKDACTIVITY', 'WORKORDER', 'wonum = ''X95T1''')");
		// The activity is seeded already moved, two days after the work order's 08:00 schedstart
		// and flagged modified, so Refresh has an uncommitted change to discard.
		s.execute("insert into skdactivity (skdprojectid, id, objectname, refobjname, objectid, objrowstamp, starttime, endtime, initialized, modified)"
				+ " values (9581, 'WORKORDER_X95T1_X95SITE_X95ORG', 'WORKORDER', 'WORKORDER', 9581, 1, timestamp '2024-03-06 08:00:00',"
				+ " timestamp '2024-03-06 10:00:00', 1, 1)");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		browser.event("filter", "results_showlist", null, "qbe_name=X95T");
		// Filtering on X95T leaves a single row, so row 0 is this project.
		browser.event("selectrecord", "results_showlist", null, "row=0");
		// REFRESHALL asks first; its _no button is the answer under test.
		Matcher box = Pattern.compile("id=\"(messagebox\\d+)_no\"").matcher(browser.event("REFRESHALL", null, null));
		assertTrue(box.find());
		String page = browser.event("dialogno", box.group(1) + "_no", null);
		ResultSet rs = s.executeQuery("select starttime, modified from skdactivity where skdprojectid = 9581");
		// After No, modified is back to 0 and the start equals the work order's 08:00 schedstart
		// again.
		assertTrue(page, rs.next() && rs.getInt(2) == 0);
		assertEquals(Timestamp.valueOf("2024-03-04 08:00:00"), rs.getTimestamp(1));
		c.close();
	}

	/** A project made in the app is one of the scheduler's (USEWITH SCHEDULER), whose constraint changes its views save. */
	@Test
	public void newProjectIsTheSchedulers() throws Exception
	{
		// The project is made entirely through the UI; nothing seeds USEWITH, so the SCHEDULER
		// read back below comes from the app's insert and save.
		MXServerFixture.start();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		// INSERT and SAVE are sent to mainrec, the main record's control.
		browser.event("INSERT", "mainrec", null);
		browser.event("setvalue", "main_project_name-tb", "SBNEW");
		browser.event("setvalue", "main_project_orgid-tb", "EAGLENA");
		String page = browser.event("SAVE", "mainrec", null);
		Connection c = DBManager.server().newConnection();
		ResultSet rs = c.createStatement().executeQuery("select usewith from skdproject where name = 'SBNEW'");
		assertTrue(page, rs.next());
		assertEquals("SCHEDULER", rs.getString(1));
		c.close();
	}

	/**
	 * Sets skd.commit.asyncthreshold to 0 as a system property so the commit takes the background
	 * path, then follows two jobs: SB9's, which ends DONE and moves its work order, and SBF's,
	 * which fails and leaves its work order as seeded. The property is cleared in finally so it
	 * does not reach other tests.
	 */
	@Test
	public void commitInTheBackground() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE9', 'SBORG9')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, schedstart, schedfinish,"
				+ " rowstamp) values (8901, 'SB8901', 'SBSITE9', 'SBORG9', 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 08:00:00',"
				+ " timestamp '2024-03-04 10:00:00', 1)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB9', 'Night commit', 'SCHEDULER', 1, 0, 'SBORG9')");
		// SB9's activity starts two days after its work order's schedstart and is flagged
		// modified, so the commit has a change to write back.
		s.execute("insert into skdactivity (skdprojectid, id, objectname, refobjname, objectid, starttime, endtime, initialized, modified)"
				+ " select skdprojectid, 'WORKORDER_SB8901_SBSITE9_SBORG9', 'WORKORDER', 'WORKORDER', 8901, timestamp '2024-03-06 08:00:00',"
				+ " timestamp '2024-03-06 10:00:00', 1, 1 from skdproject where name = 'SB9'");
		// project SBF's activity is named longer than its work order's description holds
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, schedstart, schedfinish,"
				+ " rowstamp) values (8902, 'SB8902', 'SBSITE9', 'SBORG9', 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 08:00:00',"
				+ " timestamp '2024-03-04 10:00:00', 1)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SBF', 'Night commit failing', 'SCHEDULER', 1, 0, 'SBORG9')");
		// "Night shift pump work " is 22 characters; repeated five times it gives a 110-character
		// activity name.
		s.execute("insert into skdactivity (skdprojectid, id, objectname, refobjname, objectid, name, starttime, endtime, initialized, modified)"
				+ " select skdprojectid, 'WORKORDER_SB8902_SBSITE9_SBORG9', 'WORKORDER', 'WORKORDER', 8902, '" + "Night shift pump work ".repeat(5)
				+ "', timestamp '2024-03-07 08:00:00', timestamp '2024-03-07 10:00:00', 1, 1 from skdproject where name = 'SBF'");
		c.commit();
		// With the threshold at 0, this one-activity commit already counts as more than the
		// threshold.
		System.setProperty("skd.commit.asyncthreshold", "0");
		try
		{
			UIClient browser = new UIClient();
			browser.login("maxadmin", "maxadmin");
			browser.event("loadapp", null, "skdproject");
			browser.event("filter", "results_showlist", null, "qbe_name=SB9");
			browser.event("selectrecord", "results_showlist", null, "row=0");
			String page = browser.event("COMMIT", null, null);
			Matcher box = Pattern.compile("id=\"(messagebox\\d+)_yes\"").matcher(page);
			assertTrue(page, box.find());
			page = browser.event("dialogyes", box.group(1) + "_yes", null);
			// the job's dialog, under "still running" when the job had not ended as the request saved
			Matcher check = Pattern.compile("id=\"(commit(still)?inprogress_check)\"").matcher(page);
			assertTrue(page, check.find());
			String status = null;
			// Polls the job row every 100 ms up to 100 times, about ten seconds, stopping once it
			// reads DONE; a row not yet written leaves status null and the loop goes on.
			for (int i = 0; i < 100 && !"DONE".equals(status); i++)
			{
				Thread.sleep(100);
				ResultSet rs = s.executeQuery("select j.status from skdasyncobj j, skdproject p where j.skdprojectid = p.skdprojectid"
						+ " and p.name = 'SB9' and j.jobname = 'SKDCOMMITJOB'");
				status = rs.next() ? rs.getString(1) : null;
			}
			assertEquals("DONE", status);
			// After the job, schedstart holds the activity's start two days on and commitinprg is
			// 0, so the project is no longer held.
			ResultSet rs = s.executeQuery("select w.schedstart, p.commitinprg from workorder w, skdproject p where w.wonum = 'SB8901' and p.name = 'SB9'");
			rs.next();
			assertEquals(Timestamp.valueOf("2024-03-06 08:00:00"), rs.getTimestamp(1));
			assertEquals(0, rs.getInt(2));
			page = browser.event("checkjob", check.group(1), null);
			// checkjob on a finished job returns the project page, with its description and no
			// further check button.
			assertTrue(page, page.contains("Night commit") && !page.contains("inprogress_check"));
			// a name longer than the work order's description fails the job: Check the Job shows
			// commitopfailed, the work order keeps its dates
			browser.event("filter", "results_showlist", null, "qbe_name=SBF");
			browser.event("selectrecord", "results_showlist", null, "row=0");
			box = Pattern.compile("id=\"(messagebox\\d+)_yes\"").matcher(browser.event("COMMIT", null, null));
			assertTrue(box.find());
			check = Pattern.compile("id=\"(commit(still)?inprogress_check)\"").matcher(browser.event("dialogyes", box.group(1) + "_yes", null));
			assertTrue(check.find());
			// Waits, again up to about ten seconds, for any skdasyncobj row to read FAILED; the
			// checkjob assertion below then decides the outcome.
			for (int i = 0; i < 100 && DBManager.query("select 1 from skdasyncobj where status = 'FAILED'").isEmpty(); i++)
			{
				Thread.sleep(100);
			}
			page = browser.event("checkjob", check.group(1), null);
			// The failed job's dialog carries the commitopfailed_ok button and the BMXAA8009E
			// message.
			assertTrue(page, page.contains("commitopfailed_ok") && page.contains("BMXAA8009E"));
			rs = s.executeQuery("select schedstart from workorder where wonum = 'SB8902'");
			rs.next();
			// SB8902 keeps its seeded 08:00 start, so the failed job wrote nothing to the work
			// order.
			assertEquals(Timestamp.valueOf("2024-03-04 08:00:00"), rs.getTimestamp(1));
		}
		finally
		{
			System.clearProperty("skd.commit.asyncthreshold");
		}
		c.close();
	}

	/**
	 * Seeds three work orders, each with 2 estimated labor hours and its own labor and material
	 * costs, with two-hour activities, and checks the weekly totals calculatewocost writes to
	 * skdcost.
	 */
	@Test
	public void calculateWeeklyWorkOrderCost() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE2', 'SBORG2')");
		// startweekday sets the day on which each skdcost week begins; the rows below are expected
		// to start at midnight of that day.
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid, startweekday) values"
				+ " (skdprojectseq.nextval, 'SB2', 'Cost of March', 'SCHEDULER', 1, 0, 'SBORG2', '02')");
		// two work orders scheduled in the week of Monday 4 March, one in the next week
		String[][] work = { { "8201", "2024-03-04 08:00:00", "100", "40" }, { "8202", "2024-03-06 13:00:00", "50", "10" },
				{ "8203", "2024-03-11 08:00:00", "70", "0" } };
		for (String[] w : work)
		{
			s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, estlabhrs, estlabcost,"
					+ " estmatcost, rowstamp) values (" + w[0] + ", 'SB" + w[0] + "', 'SBSITE2', 'SBORG2', 'APPR', 'WORKORDER', 0, 0, 2, " + w[2]
					+ ", " + w[3] + ", 1)");
			// endtime is the start plus a two-hour interval.
			s.execute("insert into skdactivity (skdprojectid, id, objectname, refobjname, objectid, starttime, endtime, initialized)"
					+ " select skdprojectid, 'WORKORDER_SB" + w[0] + "_SBSITE2_SBORG2', 'WORKORDER', 'WORKORDER', " + w[0] + ", timestamp '" + w[1]
					+ "', timestamp '" + w[1] + "' + interval '2' hour, 1 from skdproject where name = 'SB2'");
		}
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		browser.event("filter", "results_showlist", null, "qbe_name=SB2");
		String page = browser.event("selectrecord", "results_showlist", null, "row=0");
		assertTrue(page, page.contains("Cost of March"));
		page = browser.event("calculatewocost", null, null);
		ResultSet rs = s.executeQuery("select k.startweekdate, k.totallabhrs, k.totallabcost, k.totalmatcost, k.totalcost from skdcost k, skdproject p"
				+ " where k.skdprojectid = p.skdprojectid and p.name = 'SB2' order by k.startweekdate");
		// The first week sums 8201 and 8202: labor hours 2 + 2 = 4, labor cost 100 + 50 = 150,
		// material 40 + 10 = 50, total 150 + 50 = 200.
		assertTrue(page, rs.next());
		assertEquals(Timestamp.valueOf("2024-03-04 00:00:00"), rs.getTimestamp(1));
		assertEquals(4, rs.getDouble(2), 0.001);
		assertEquals(150, rs.getDouble(3), 0.001);
		assertEquals(50, rs.getDouble(4), 0.001);
		assertEquals(200, rs.getDouble(5), 0.001);
		// 8203 falls alone in the following week, seven days after the first: 70 labor plus 0
		// material gives a total of 70.
		assertTrue(rs.next());
		assertEquals(Timestamp.valueOf("2024-03-11 00:00:00"), rs.getTimestamp(1));
		assertEquals(70, rs.getDouble(5), 0.001);
		c.close();
	}

	/**
	 * The owner dialog, opened on a selected work order, lists people of a chosen person group and
	 * writes the person picked back as owner together with the group.
	 */
	@Test
	public void selectOwnerOfSelectedWorkOrder() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE3', 'SBORG3')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, rowstamp) values"
				+ " (8301, 'SB8301', 'SBSITE3', 'SBORG3', 'APPR', 'WORKORDER', 0, 0, 1)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB3', 'Owners', 'SCHEDULER', 1, 0, 'SBORG3')");
		// Three people: an active and an inactive member of SBGRP, and an active member of SBCREW,
		// so the list must filter on both group and status.
		s.execute("insert into person (personid, displayname, status) values ('SBOWN1', 'Ada Owner', 'ACTIVE'), ('SBOWN2', 'Left Owner', 'INACTIVE'),"
				+ " ('SBOWN3', 'Other Crew', 'ACTIVE')");
		s.execute("insert into persongroup (persongroup, description, persongroupid) values ('SBGRP', 'Pump crew', persongroupseq.nextval)");
		s.execute("insert into persongroupteam (persongroup, respparty, persongroupteamid) values ('SBGRP', 'SBOWN1', persongroupteamseq.nextval),"
				+ " ('SBGRP', 'SBOWN2', persongroupteamseq.nextval), ('SBCREW', 'SBOWN3', persongroupteamseq.nextval)");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		browser.event("filter", "results_showlist", null, "qbe_name=SB3");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("owner", null, null, "selection=" + UIClient.enc("[8301]"), "uniqueid=8301", "objectname=WORKORDER");
		String page = browser.event("setvalue", "owner_persongroup-tb", "SBGRP");
		// Only SBGRP's active member is listed; the inactive member and the other group's member
		// are left out.
		assertTrue(page, page.contains("Ada Owner") && !page.contains("Left Owner") && !page.contains("Other Crew"));
		// Picking row 0 of owner_people, the only listed person, sets owner to SBOWN1 and
		// assignedownergroup to SBGRP.
		page = browser.event("selectrecord", "owner_people", null, "row=0");
		ResultSet rs = s.executeQuery("select owner, assignedownergroup from workorder where wonum = 'SB8301'");
		assertTrue(page, rs.next());
		assertEquals("SBOWN1", rs.getString(1));
		assertEquals("SBGRP", rs.getString(2));
		c.close();
	}

	/** A work order split from the project: its copy carries its plans, their hours follow the durations, the copy follows it finish-to-start. */
	@Test
	public void splitWorkOrder() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE4', 'SBORG4')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart,"
				+ " schedfinish, estdur, rowstamp) values (8401, 'SB8401', 'SBSITE4', 'SBORG4', 'Rewind motor', 'APPR', 'WORKORDER', 0, 0,"
				+ " timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4, 1)");
		// SB8403's task SB8402 is in the schedule
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, parent, inctasksinsched,"
				+ " haschildren, rowstamp) values (8402, 'SB8402', 'SBSITE4', 'SBORG4', 'Test the windings', 'APPR', 'ACTIVITY', 0, 1, 'SB8403', 1, 0, 1),"
				+ " (8403, 'SB8403', 'SBSITE4', 'SBORG4', 'Balance the rotor', 'APPR', 'WORKORDER', 0, 0, null, 1, 1, 1)");
		// SB8401 is its own ancestor at level 0, and SB8403 is SB8402's ancestor one level up,
		// which places the task under its parent.
		s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('SB8401', 'SB8401', 'SBSITE4',"
				+ " 'SBORG4', 0, woancestorseq.nextval), ('SB8402', 'SB8403', 'SBSITE4', 'SBORG4', 1, woancestorseq.nextval)");
		// SB8401 plans 2 ELEC hours against a 4-hour duration; the split's hours update must raise
		// them to 4.
		s.execute("insert into wplabor (wonum, siteid, orgid, craft, laborhrs, wplaborid) values ('SB8401', 'SBSITE4', 'SBORG4', 'ELEC', 2, 8401)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid, calnum,"
				+ " startdateacm, enddateacm, createby) values (skdprojectseq.nextval, 'SB4', 'Motor splits', 'SCHEDULER', 1, 0, 'SBORG4', 'DAY',"
				+ " timestamp '2024-03-04 00:00:00', timestamp '2024-03-08 00:00:00', 'MAXADMIN')");
		s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) select skdqueryseq.nextval,"
				+ " skdprojectid, 'SKDACTIVITY', 'WORKORDER', 'wonum in (''SB8401'', ''SB8403'')' from skdproject where name = 'SB4'");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		browser.event("filter", "results_showlist", null, "qbe_name=SB4");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("SAVE", null, null);
		String page = browser.event("changetab", "maintabs", "workorders");
		// The query names only SB8401 and SB8403, yet after the save the Work Orders tab also
		// lists the task SB8402.
		assertTrue(page, page.contains("<td>Test the windings</td>"));
		// the task removed from the schedule leaves the Work Orders tab at the project's refresh
		page = browser.event("REMOVE", null, null, "selection=" + UIClient.enc("[8402]"), "uniqueid=8402", "objectname=WORKORDER");
		Matcher box = Pattern.compile("id=\"(messagebox\\d+_ok)\"").matcher(page);
		assertTrue(page, box.find());
		page = browser.event("dialogclose", box.group(1), null);
		assertTrue(page, page.contains("<td>Rewind motor</td>") && !page.contains("<td>Test the windings</td>"));
		// The split dialog shows ESTDUR 4.00 and a WONUM that is not empty, the number the copy
		// will take.
		page = browser.event("splittask", null, null, "selection=" + UIClient.enc("[8401]"), "uniqueid=8401", "objectname=WORKORDER");
		// the dialog shows the new work order made by the split: its number and duration
		assertTrue(page, page.contains("splittask_ok") && page.contains("ESTDUR <input name=\"value\" value=\"4.00\"")
			&& !page.contains("WONUM <input name=\"value\" value=\"\""));
		// updateAllHours sets the planned labor hours from the durations before OK; afterwards the
		// original's ELEC row reads 4 instead of 2.
		browser.event("updateAllHours", "splittask_hours", null);
		page = browser.event("dialogok", "splittask_ok", null);
		ResultSet rs = s.executeQuery("select laborhrs from wplabor where wplaborid = 8401");
		rs.next();
		assertEquals(4, rs.getInt(1));
		// The copy is the work order sharing SB8401's description under another number; its task
		// relation names SB8401 as predecessor.
		rs = s.executeQuery("select w.schedstart, w.schedfinish, r.predwonum from workorder w, wotaskrelation r where w.description = 'Rewind motor'"
				+ " and w.wonum <> 'SB8401' and r.wonum = w.wonum");
		assertTrue(page, rs.next());
		// The copy starts at 12:00, when SB8401 finishes, and runs the same 4 hours to 16:00.
		assertEquals(Timestamp.valueOf("2024-03-04 12:00:00"), rs.getTimestamp(1));
		assertEquals(Timestamp.valueOf("2024-03-04 16:00:00"), rs.getTimestamp(2));
		assertEquals("SB8401", rs.getString(3));
		// the copy carries the planned labor, its hours from its duration
		rs = s.executeQuery("select l.craft, l.laborhrs from wplabor l, workorder w where w.description = 'Rewind motor' and w.wonum <> 'SB8401'"
				+ " and l.wonum = w.wonum");
		assertTrue(page, rs.next());
		assertEquals("ELEC", rs.getString(1));
		assertEquals(4, rs.getInt(2));
		c.close();
	}

	/**
	 * A work order with a successor split: the successor's constraint leaves the copy (its work order read by the
	 * activity's relationship WORKORDER), and each link of the split is held once after the project's refresh;
	 * another project's link stays, and the Schedule tab shows the copy, not the model kept before the split.
	 */
	@Test
	public void splitWorkOrderWithSuccessor() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE7', 'SBORG7')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart,"
				+ " schedfinish, estdur, rowstamp) values (8701, 'SB8701', 'SBSITE7', 'SBORG7', 'Fit the belt', 'APPR', 'WORKORDER', 0, 0,"
				+ " timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4, 1), (8702, 'SB8702', 'SBSITE7', 'SBORG7', 'Test the fan',"
				+ " 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 12:00:00', timestamp '2024-03-04 14:00:00', 2, 1)");
		s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('SB8701', 'SB8701', 'SBSITE7',"
				+ " 'SBORG7', 0, woancestorseq.nextval), ('SB8702', 'SB8702', 'SBSITE7', 'SBORG7', 0, woancestorseq.nextval)");
		// SB8702 follows SB8701 finish-to-start.
		s.execute("insert into wotaskrelation (wonum, siteid, orgid, predwonum, predrefwonum, reltype, wotaskrelationid) values ('SB8702',"
				+ " 'SBSITE7', 'SBORG7', 'SB8701', 'SB8701', 'FS', 8701)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid, calnum,"
				+ " startdateacm, enddateacm, createby) values (skdprojectseq.nextval, 'SB7', 'Fans', 'SCHEDULER', 1, 0, 'SBORG7', 'DAY',"
				+ " timestamp '2024-03-04 00:00:00', timestamp '2024-03-08 00:00:00', 'MAXADMIN')");
		s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) select skdqueryseq.nextval,"
				+ " skdprojectid, 'SKDACTIVITY', 'WORKORDER', 'siteid = ''SBSITE7''' from skdproject where name = 'SB7'");
		// This END_START constraint is filed under skdprojectid 8799 rather than under SB7's row,
		// and links the same two activities.
		s.execute("insert into skdconstraint (skdconstraintid, skdprojectid, fromactivityid, toactivityid, type, modified) values (skdconstraintseq.nextval,"
				+ " 8799, 'WORKORDER_SB8701_SBSITE7_SBORG7', 'WORKORDER_SB8702_SBSITE7_SBORG7', 'END_START', 0)");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		browser.event("filter", "results_showlist", null, "qbe_name=SB7");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("SAVE", null, null);
		browser.event("changetab", "maintabs", "viewer");
		// Before the split the Gantt data names SB8702.
		assertTrue(browser.event("async_load_gantt_project", "workview", null).contains("SB8702"));
		String page = browser.event("splittask", null, null, "selection=" + UIClient.enc("[8701]"), "uniqueid=8701", "objectname=WORKORDER");
		assertTrue(page, page.contains("splittask_ok"));
		page = browser.event("dialogok", "splittask_ok", null);
		// After the split the Gantt data holds a WONUM of digits only, the copy's number; the
		// SB-prefixed numbers don't match.
		assertTrue(Pattern.compile("\"WONUM\":\"\\d+\"").matcher(browser.event("async_load_gantt_project", "workview", null)).find());
		// The 8799 link from SB8701 is still there, exactly once.
		assertEquals(1, DBManager.query("select 1 from skdconstraint where skdprojectid = 8799 and fromactivityid like '%SB8701%'").size());
		// Sorted on the raw ids: a copy id has a digit after WORKORDER_, which sorts before the S
		// of WORKORDER_SB, so the copy-to-SB8702 link comes first.
		ResultSet rs = s.executeQuery("select k.fromactivityid || '>' || k.toactivityid from skdconstraint k, skdproject p where p.name = 'SB7'"
				+ " and k.skdprojectid = p.skdprojectid order by 1");
		StringBuilder links = new StringBuilder();
		while (rs.next())
		{
			// Only the copy's id has digits right after WORKORDER_, so only it is rewritten;
			// WORKORDER_1234_SBSITE7_SBORG7, for example, becomes COPY_SBSITE7_SBORG7, so the
			// check does not depend on the number handed out.
			links.append(rs.getString(1).replaceAll("WORKORDER_\\d+_", "COPY_")).append(' ');
		}
		// SB7 holds exactly two links, SB8701 to the copy and the copy to SB8702; no direct
		// SB8701-to-SB8702 link is left.
		assertEquals(page, "COPY_SBSITE7_SBORG7>WORKORDER_SB8702_SBSITE7_SBORG7 WORKORDER_SB8701_SBSITE7_SBORG7>COPY_SBSITE7_SBORG7 ",
				links.toString());
		c.close();
	}

	/** The split dialog of a work order with a successor, cancelled, leaves the work order's task relation as it is. */
	@Test
	public void splitCancelledKeepsTheSuccessor() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE8', 'SBORG8')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, schedstart,"
				+ " schedfinish, estdur, rowstamp) values (8801, 'SB8801', 'SBSITE8', 'SBORG8', 'Fit the pump', 'APPR', 'WORKORDER', 0, 0,"
				+ " timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 12:00:00', 4, 1), (8802, 'SB8802', 'SBSITE8', 'SBORG8', 'Test the pump',"
				+ " 'APPR', 'WORKORDER', 0, 0, timestamp '2024-03-04 12:00:00', timestamp '2024-03-04 14:00:00', 2, 1)");
		s.execute("insert into woancestor (wonum, ancestor, siteid, orgid, hierarchylevels, woancestorid) values ('SB8801', 'SB8801', 'SBSITE8',"
				+ " 'SBORG8', 0, woancestorseq.nextval), ('SB8802', 'SB8802', 'SBSITE8', 'SBORG8', 0, woancestorseq.nextval)");
		s.execute("insert into wotaskrelation (wonum, siteid, orgid, predwonum, predrefwonum, reltype, wotaskrelationid) values ('SB8802',"
				+ " 'SBSITE8', 'SBORG8', 'SB8801', 'SB8801', 'FS', 8801)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid, calnum,"
				+ " startdateacm, enddateacm, createby) values (skdprojectseq.nextval, 'SB8', 'Pumps', 'SCHEDULER', 1, 0, 'SBORG8', 'DAY',"
				+ " timestamp '2024-03-04 00:00:00', timestamp '2024-03-08 00:00:00', 'MAXADMIN')");
		s.execute("insert into skdquery (skdqueryid, skdprojectid, skdobjectname, objectname, whereclause) select skdqueryseq.nextval,"
				+ " skdprojectid, 'SKDACTIVITY', 'WORKORDER', 'siteid = ''SBSITE8''' from skdproject where name = 'SB8'");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		browser.event("filter", "results_showlist", null, "qbe_name=SB8");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("SAVE", null, null);
		String page = browser.event("splittask", null, null, "selection=" + UIClient.enc("[8801]"), "uniqueid=8801", "objectname=WORKORDER");
		assertTrue(page, page.contains("splittask_ok"));
		// The cancel is sent with the dialog's splittask_ok id; relation 8801 must still exist
		// afterwards.
		browser.event("dialogcancel", "splittask_ok", null);
		assertEquals(1, DBManager.query("select 1 from wotaskrelation where wotaskrelationid = 8801").size());
		c.close();
	}

	/**
	 * The data manager app validates a project's task relations (the project picked from the whole
	 * list; on a project with none, the loop's dialog fails to open with a message box): the relations of a loop are found,
	 * with the loop's work orders; and its assignments: one with no resource is found.
	 */
	@Test
	public void dataManagerFindsLoopOfRelations() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE5', 'SBORG5')");
		for (String w : new String[] { "8501", "8502", "8503" })
		{
			// Each of the three work orders has a 1-hour duration.
			s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, estdur, rowstamp) values ("
					+ w + ", 'SB" + w + "', 'SBSITE5', 'SBORG5', 'APPR', 'WORKORDER', 0, 0, 1, 1)");
		}
		// 8502 after 8501, 8503 after 8502, 8501 after 8503: a loop; 8503 after 8501 is on none
		s.execute("insert into wotaskrelation (wonum, siteid, orgid, predwonum, reltype, wotaskrelationid) values ('SB8502', 'SBSITE5', 'SBORG5', 'SB8501',"
				+ " 'FS', 8501), ('SB8503', 'SBSITE5', 'SBORG5', 'SB8502', 'FS', 8502), ('SB8501', 'SBSITE5', 'SBORG5', 'SB8503', 'FS', 8503)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB5A', 'No loops', 'SCHEDULER', 1, 0, 'SBORG5'), (skdprojectseq.nextval, 'SB5', 'Loops', 'SCHEDULER', 1, 0, 'SBORG5')");
		// a loop of 400 work orders (4009 characters) is kept in two results that read on from one another
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, estdur, rowstamp) select 9000 + x,"
				+ " 'SBL' || (9000 + x), 'SBSITE5', 'SBORG5', 'APPR', 'WORKORDER', 0, 0, 1, 1 from system_range(1, 400) t(x)");
		// Each x makes SBL(9000+x) the predecessor of the next number; mod wraps x = 400 to wonum
		// SBL9001 with predecessor SBL9400, closing the loop.
		s.execute("insert into wotaskrelation (wonum, siteid, orgid, predwonum, reltype, wotaskrelationid) select 'SBL' || (9000 + mod(x, 400) + 1),"
				+ " 'SBSITE5', 'SBORG5', 'SBL' || (9000 + x), 'FS', 9000 + x from system_range(1, 400) t(x)");
		// Activities are made for every SBSITE5 work order, the three and the 400, but only in
		// project SB5.
		s.execute("insert into skdactivity (skdprojectid, id, objectname, objectid) select skdprojectid, 'WORKORDER_SB' || w.workorderid || '_SBSITE5_SBORG5',"
				+ " 'WORKORDER', w.workorderid from skdproject, workorder w where name = 'SB5' and w.siteid = 'SBSITE5'");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		// SB5A has no relations: the loop's dialog fails to open, which a message box tells
		String list = browser.event("loadapp", null, "skddm");
		Matcher row = Pattern.compile("row=(\\d+)\">SB5A<").matcher(list);
		assertTrue(row.find());
		browser.event("selectrecord", "results_showlist", null, "row=" + row.group(1));
		browser.event("changetab", "maintabs", "WOTASKRELATION");
		// showcircular on a project with no relations returns a message box with the general error
		// text and no loop dialog.
		String page = browser.event("showcircular", "constraint_showlist", null);
		Matcher box = Pattern.compile("id=\"(messagebox\\d+)_ok\"").matcher(page);
		assertTrue(page, box.find() && page.contains("A major error occurred") && !page.contains("showcircular_loop"));
		browser.event("dialogclose", box.group(1) + "_ok", null);
		browser.event("changetab", "maintabs", "results");
		// SB5 picked from the whole list, SB5A before it: the tabs show SB5's records
		row = Pattern.compile("row=(\\d+)\">SB5<").matcher(list);
		assertTrue(row.find());
		browser.event("selectrecord", "results_showlist", null, "row=" + row.group(1));
		browser.event("changetab", "maintabs", "WOTASKRELATION");
		// validateConstraints writes one CIRCULARDEPENDENCY row for each work order of the small
		// loop, read here in objectid order, 8501 to 8503.
		page = browser.event("validateConstraints", "wotaskrelation_validate", null);
		ResultSet rs = s.executeQuery("select objectid, valdata from skddatavalresult where valmsg = 'CIRCULARDEPENDENCY' order by objectid");
		for (int id = 8501; id <= 8503; id++)
		{
			assertTrue(page, rs.next());
			assertEquals(id, rs.getLong(1));
		}
		// After the loop rs sits on the 8503 row, whose valdata runs from SB8503 round the loop
		// and back to itself.
		assertEquals("'SB8503','SB8501','SB8502','SB8503'", rs.getString(2));
		// objectid 9400 is SBL9400's workorderid; its loop text is read back in skddatavalresultid
		// order.
		rs = s.executeQuery("select valdata from skddatavalresult where objectid = 9400 order by skddatavalresultid");
		StringBuilder loop = new StringBuilder();
		while (rs.next())
		{
			// Each entry is 9 characters with its quotes; 401 entries and 400 commas make 3609 +
			// 400 = 4009, over 4000, so the text spans rows of at most 4000 each and is joined
			// back here.
			assertTrue(page, rs.getString(1).length() <= 4000);
			loop.append(rs.getString(1));
		}
		// 401 entries: the 400 work orders, plus SBL9400 repeated at the end to close the loop.
		assertEquals(page, 401, loop.toString().split(",").length);
		assertTrue(loop.toString(), loop.toString().startsWith("'SBL9400','SBL9001',") && loop.toString().endsWith(",'SBL9399','SBL9400'"));
		// SB8501's assignment names no labor, crew or craft, SB8502's a labor; Errors Only lists the first alone
		s.execute("insert into assignment (wonum, siteid, orgid, laborcode, laborhrs, status, assignmentid) values"
				+ " ('SB8501', 'SBSITE5', 'SBORG5', null, 2, 'WAITASGN', 8501),"
				+ " ('SB8502', 'SBSITE5', 'SBORG5', 'SBFIT5', 2, 'ASSIGNED', 8502)");
		c.commit();
		browser.event("changetab", "maintabs", "ASSIGNMENT");
		page = browser.event("validateAssign", "assignment_validate", null);
		// Only SB8501's assignment lacks a resource; SB8502 names a labor code, so exactly one
		// NORESOURCE row is expected.
		rs = s.executeQuery("select objectid from skddatavalresult where valmsg = 'NORESOURCE'");
		assertTrue(page, rs.next());
		assertEquals(8501, rs.getLong(1));
		assertTrue(!rs.next());
		// Setting Errors Only narrows the grid to the flagged assignment.
		page = browser.event("setvalue", "assignment_showerrorsonly", "true");
		assertTrue(page, page.contains("SB8501") && !page.contains("SB8502"));
		c.close();
	}

	/** The data manager's Refresh saves an edit of the project before it reads the project again. */
	@Test
	public void dataManagerRefreshKeepsAnEdit() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE11', 'SBORG11')");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid, enddateacm) values"
				+ " (skdprojectseq.nextval, 'SB11', 'Refreshed', 'SCHEDULER', 1, 0, 'SBORG11', timestamp '2027-01-09 00:00:00')");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		String list = browser.event("loadapp", null, "skddm");
		Matcher row = Pattern.compile("row=(\\d+)\">SB11<").matcher(list);
		assertTrue(list, row.find());
		browser.event("selectrecord", "results_showlist", null, "row=" + row.group(1));
		browser.event("changetab", "maintabs", "main");
		// The end date typed in the user's short format is one day after the stored one, and no
		// event saves it before Refresh.
		browser.event("setvalue", "main_project_enddateacm-tb", "1/10/27 12:00 AM");
		// Refresh is reached through the actions menu: showmenu opens it and the click picks
		// REFRESH_OPTION.
		browser.event("showmenu", "skddm_actions", null);
		String page = browser.event("click", "mainrec_menus", "REFRESH_OPTION");
		ResultSet rs = s.executeQuery("select enddateacm from skdproject where name = 'SB11'");
		assertTrue(page, rs.next() && page.contains("The project was refreshed."));
		// The database holds the edited date, so Refresh saved the edit before reading the project
		// again.
		assertEquals(Timestamp.valueOf("2027-01-10 00:00:00"), rs.getTimestamp(1));
		c.close();
	}

	/** The alternate availability app, opened from a project, shows it and lists the craft its work is assigned to on its shift, once. */
	@Test
	public void alternateAvailabilityOfTheProjectsCrafts() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE6', 'SBORG6')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, status, woclass, historyflag, istask, rowstamp) values"
				+ " (8601, 'SB8601', 'SBSITE6', 'SBORG6', 'APPR', 'WORKORDER', 0, 0, 1)");
		s.execute("insert into craft (craft, orgid, description, craftid) values ('SBFIT', 'SBORG6', 'Fitter', 8601)");
		// The assignment asks for craft SBFIT on SB8601, the work order behind SB6's activity.
		s.execute("insert into assignment (wonum, siteid, orgid, craft, laborhrs, status, assignmentid) values ('SB8601', 'SBSITE6', 'SBORG6', 'SBFIT', 2,"
				+ " 'WAITASGN', 8601)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'WELD6', 'Welders', 'SCHEDULER', 1, 0, 'SBORG6'), (skdprojectseq.nextval, 'SB6', 'Fitters', 'SCHEDULER', 1, 0, 'SBORG6')");
		s.execute("insert into skdactivity (skdprojectid, id, objectname, objectid) select skdprojectid, 'WORKORDER_SB8601_SBSITE6_SBORG6',"
				+ " 'WORKORDER', 8601 from skdproject where name = 'SB6'");
		// skdprojectshifts ties the project name SB6 to shift NIGHT.
		s.execute("insert into skdprojectshifts (skdprojectshiftsid, name, orgid, shiftnum) values (8601, 'SB6', 'SBORG6', 'NIGHT')");
		// The user's default site points at SBSITE6 for this test and is set back to null at its
		// end.
		s.execute("update maxuser set defsite = 'SBSITE6' where userid = 'MAXADMIN'");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "skdproject");
		browser.event("filter", "results_showlist", null, "qbe_name=SB6");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		// changeapp from the main_project_altavail control opens skdaltav with SB6 handed over.
		browser.event("changeapp", "main_project_altavail", "skdaltav");
		// the app shows the project handed over, not the first of its own list (WELD6)
		String page = browser.event("changetab", "maintabs", "main");
		assertTrue(page, page.contains("value=\"SB6\""));
		// modify writes skdoverrideavail rows for the project; exactly one is expected, shift
		// NIGHT, craft SBFIT, quantity 1.
		browser.event("modify", "altavail_modify", null);
		ResultSet rs = s.executeQuery("select shiftnum, craft, quantity from skdoverrideavail where projectname = 'SB6'");
		assertTrue(page, rs.next());
		assertEquals("NIGHT", rs.getString(1));
		assertEquals("SBFIT", rs.getString(2));
		assertEquals(1, rs.getInt(3));
		assertTrue(!rs.next());
		s.execute("update maxuser set defsite = null where userid = 'MAXADMIN'");
		c.commit();
		c.close();
	}

	/** The alternate availability app reads a project's resources on its user's connection, held until the rows are read. */
	@Test
	public void alternateAvailabilityReadsResourcesOnTheUsersConnection() throws Exception
	{
		MXServerFixture.start();
		// No UI here: the project is read as an MboSet through the server under the admin user.
		DBManager.server().update("insert into skdproject (skdprojectid, name, usewith, orgid) values (skdprojectseq.nextval, 'SB12', 'SCHEDULER', 'SBORG12')");
		MboSetRemote projects = MXServer.getMXServer().getMboSet("SKDPROJECT", MXServerFixture.admin());
		projects.setWhere("name = 'SB12'");
		// The key the bean's reads should use is the one in the mbo's user info.
		ConnectionKey key = projects.getMbo(0).getUserInfo().getConnectionKey();
		// two connections wait in the pool, so one given back early is not the next one handed out
		ConnectionKey one = new ConnectionKey(null), two = new ConnectionKey(null);
		DBManager.server().getConnection(one);
		DBManager.server().getConnection(two);
		DBManager.server().freeConnection(one);
		DBManager.server().freeConnection(two);
		// getResources returns an open ResultSet; its statement's connection is compared with the
		// one the pool hands out for the same key.
		ResultSet rs = new SKDAlternateAvailAppBean().getResources(projects.getMbo(0));
		Statement held = DBManager.server().getConnection(key).createStatement();
		// The same object means the rows were read on the user's connection, still held while the
		// ResultSet is open.
		assertSame(rs.getStatement().getConnection(), held.getConnection());
		held.close();
		// Both statements are closed before the key's connection is freed.
		rs.getStatement().close();
		DBManager.server().freeConnection(key);
		DBManager.server().freeConnection(key);
	}
}
