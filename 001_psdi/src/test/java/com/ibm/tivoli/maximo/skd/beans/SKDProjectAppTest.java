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
 * Scheduler projects app (SKDProjectAppBean): the default scenarios are listed, one is opened,
 * and the status of a work order selected in it is changed from the status dialog
 * (SKDWOChangeStatusBean): the work order gets the new status and a status history row.
 */
public class SKDProjectAppTest
{
	@Test
	public void changeStatusOfSelectedWorkOrder() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, rowstamp)"
				+ " values (8101, 'SB8101', 'BEDFORD', 'EAGLENA', 'Replace pump seal', 'APPR', 'WORKORDER', 0, 0, 1)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB1', 'Pump overhauls', 'SCHEDULER', 1, 0, 'EAGLENA')");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB1', 'Pump overhauls, scenario 2', 'SCHEDULER', 0, 0, 'EAGLENA')");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		String page = browser.event("loadapp", null, "skdproject");
		assertTrue(page, page.contains("Pump overhauls") && !page.contains("scenario 2"));
		page = browser.event("selectrecord", "results_showlist", null, "row=0");
		assertTrue(page, page.contains("SCHEDULER"));
		page = browser.event("status", null, null, "selection=" + UIClient.enc("[8101]"), "uniqueid=8101", "objectname=WORKORDER");
		assertTrue(page, page.contains("status_ok"));
		browser.event("setvalue", "status_status-tb", "INPRG");
		browser.event("setvalue", "status_memo-tb", "Crew on site");
		browser.event("dialogok", "status_ok", null);
		ResultSet rs = s.executeQuery("select status from workorder where workorderid = 8101");
		rs.next();
		assertEquals("INPRG", rs.getString(1));
		rs = s.executeQuery("select count(*) from wostatus where wonum = 'SB8101' and status = 'INPRG' and memo = 'Crew on site'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		c.close();
	}
}
