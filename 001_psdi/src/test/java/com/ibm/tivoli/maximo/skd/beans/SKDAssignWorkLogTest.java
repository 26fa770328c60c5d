/*
 * Drives the scheduler's assignment work log dialog from end to end. Rows are written straight to
 * the database over JDBC and committed, so the server's own sessions can read them. A browser
 * client then signs in, opens the dialog for one assignment and adds a log, and the stored rows
 * are checked. The UI client and server fixture are started before a connection is taken from the
 * server's database manager.
 */
package com.ibm.tivoli.maximo.skd.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Scheduler: the work log dialog of an assignment (SKDAssignWorkLogBean) shows the logs of the
 * assignment the request names and the logs of none; a log added there is an appointment note of
 * the assignment, and the assignment is marked as having logs.
 */
public class SKDAssignWorkLogTest
{
	@Test
	public void addAssignmentWorkLog() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into assignment (wonum, siteid, orgid, status, worklog, assignmentid)"
				+ " values ('WLOG1', 'BEDFORD', 'EAGLENA', 'ASSIGNED', 0, assignmentseq.nextval)");
		// The assignment key comes from a sequence, so it is read back by work order number. This
		// relies on WLOG1 having a single assignment row.
		ResultSet rs = s.executeQuery("select assignmentid from assignment where wonum = 'WLOG1'");
		rs.next();
		long id = rs.getLong(1);
		s.execute("insert into worklog (recordkey, class, description, assignmentid, worklogid) values ('WLOG1', 'WORKORDER', 'Parts ordered', "
				+ id + ", worklogseq.nextval)");
		// This log has no assignment id but shares the record key, and the dialog is expected to
		// show it. The next one names another work order and an id 1000 above this assignment's,
		// and must not appear.
		s.execute("insert into worklog (recordkey, class, description, assignmentid, worklogid) values ('WLOG1', 'WORKORDER', 'Site closed', null, worklogseq.nextval)");
		s.execute("insert into worklog (recordkey, class, description, assignmentid, worklogid) values ('WLOG2', 'WORKORDER', 'Other crew late', "
				+ (id + 1000) + ", worklogseq.nextval)");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "scheduler");
		// The assignment is chosen by the objectid request parameter. The returned page is the
		// dialog's markup, checked here as plain text.
		String page = browser.event("assignworklog", null, null, "objectid=" + id);
		assertTrue(page, page.contains("Parts ordered") && page.contains("Site closed") && !page.contains("Other crew late"));
		browser.event("addrow", "assignworklog_new", null);
		browser.event("setvalue", "assignworklog_description-tb", "Crew arrived");
		browser.event("dialogok", "assignworklog_ok", null);
		// The dialog's OK saved the new log on the server, so it can be read back over the same
		// JDBC statement.
		rs = s.executeQuery("select logtype, assignmentid from worklog where description = 'Crew arrived'");
		assertTrue(rs.next());
		assertEquals("APPTNOTE", rs.getString(1));
		assertEquals(id, rs.getLong(2));
		rs = s.executeQuery("select worklog from assignment where assignmentid = " + id);
		rs.next();
		// The assignment was inserted with WORKLOG 0, so 1 shows that saving the log marked it.
		assertEquals(1, rs.getInt(1));
		c.close();
	}
}
