package com.ibm.tivoli.maximo.skd.beans;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Scheduler projects app (SKDProjectAppBean): the default scenarios that are not history are
 * listed, and one is opened.
 */
public class SKDProjectAppTest
{
	@Test
	public void listAndOpenDefaultScenario() throws Exception
	{
		UIClient.base();
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into site (siteid, orgid) values ('SBSITE', 'SBORG')");
		s.execute("insert into workorder (workorderid, wonum, siteid, orgid, description, status, woclass, historyflag, istask, rowstamp)"
				+ " values (8101, 'SB8101', 'SBSITE', 'SBORG', 'Replace pump seal', 'APPR', 'WORKORDER', 0, 0, 1)");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB1', 'Pump overhauls', 'SCHEDULER', 1, 0, 'SBORG')");
		s.execute("insert into skdproject (skdprojectid, name, description, usewith, dfltscenario, historyflag, orgid) values"
				+ " (skdprojectseq.nextval, 'SB1', 'Pump overhauls, scenario 2', 'SCHEDULER', 0, 0, 'SBORG')");
		c.commit();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		String page = browser.event("loadapp", null, "skdproject");
		assertTrue(page, page.contains("Pump overhauls") && !page.contains("scenario 2"));
		page = browser.event("selectrecord", "results_showlist", null, "row=0");
		assertTrue(page, page.contains("SCHEDULER"));
		c.close();
	}
}
