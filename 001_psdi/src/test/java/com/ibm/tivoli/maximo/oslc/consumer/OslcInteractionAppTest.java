/*
 * Drives the OSLC interaction app through UIClient, which sends named UI events and returns the
 * rendered page, then reads the saved records back through the server's record sets. The first
 * test sets an interaction name, checks that generating an app is refused until an app is named,
 * and then checks the stored presentation XML. The second test adds a record through the record
 * set, opens it from the app's list, changes a field and saves.
 */
package com.ibm.tivoli.maximo.oslc.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * OSLC interactions: an interaction that generates an app (OslcCommonBean) keeps the
 * presentation of the app it names, as the Application Designer exports it; generating one with
 * no app named is refused.
 */
public class OslcInteractionAppTest
{
	@Test
	public void generatedAppKeepsPresentation() throws Exception
	{
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "oslcinter");
		browser.event("insert", null, null);
		browser.event("changetab", "maintabs", "main");
		// The page returned after naming the interaction still shows the generate app checkbox
		// unchecked.
		String page = browser.event("setvalue", "main_inter_interaction-tb", "DEFECTS");
		assertTrue(page, page.contains("<input type=\"checkbox\" name=\"value\" value=\"true\"></label>"));
		// Checking generate app before an app is named brings up the required message, which is
		// closed before the app name is set.
		page = browser.event("setvalue", "main_inter_genapp-cb", "true");
		assertTrue(page, page.contains("Application is required."));
		browser.event("dialogclose", "messagebox1_ok", null);
		browser.event("setvalue", "main_inter_appname-tb", "BBOARD");
		page = browser.event("setvalue", "main_inter_genapp-cb", "true");
		// With BBOARD named, the checkbox stays checked.
		assertTrue(page, page.contains("value=\"true\" checked>"));
		browser.event("save", null, null);
		// start() also returns the server, which is used to read the saved interaction back.
		MboSetRemote interactions = MXServerFixture.start().getMboSet("OSLCINTERACTION", MXServerFixture.admin());
		interactions.setWhere("interaction = 'DEFECTS'");
		String xml = interactions.getMbo(0).getString("presentation");
		// The saved presentation is the XML of the named app, with its id in lower case and one of
		// its bean classes.
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("id=\"bboard\"") && xml.contains("PmChangeStatusBean"));
	}

	/**
	 * An interaction opened from the list keeps what its tab's bean changes when the app saves.
	 */
	@Test
	public void openedInteractionSavesItsTab() throws Exception
	{
		MboSetRemote interactions = MXServerFixture.start().getMboSet("OSLCINTERACTION", MXServerFixture.admin());
		// The record is added through the record set, so the app finds it when it filters its
		// list.
		interactions.add().setValue("interaction", "X13OPEN");
		interactions.save();
		UIClient browser = new UIClient();
		browser.login("maxadmin", "maxadmin");
		browser.event("loadapp", null, "oslcinter");
		// The list is filtered on the interaction name and its first row opened, so the change
		// lands on X13OPEN.
		browser.event("filter", "results_showlist", null, "qbe_interaction=X13OPEN");
		browser.event("selectrecord", "results_showlist", null, "row=0");
		browser.event("setvalue", "main_inter_resourcetype-tb", "X13TYPE");
		browser.event("save", null, null);
		interactions.setWhere("interaction = 'X13OPEN'");
		// reset runs the query again with the new where clause, so the value is read from the
		// database and not from the record added earlier in this set.
		interactions.reset();
		assertEquals("X13TYPE", interactions.getMbo(0).getString("resourcetype"));
	}
}
