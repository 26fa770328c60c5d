/*
 * Stores JavaScript automation scripts straight into the autoscript table and runs them through
 * the script driver. The driver is given a context map that serves as both input and output. The
 * first test checks that a script sees the record as mbo, alongside its service, and that a
 * function it defines can be called through a ScriptService. The second checks that a variable
 * given in the map comes back changed.
 */
package com.ibm.tivoli.maximo.script;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import psdi.mbo.Mbo;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * An automation script run on a record: it is given its ScriptService as "service" and the record
 * as "mbo", its variables come back, and a function of it is called through the service.
 */
public class ScriptServiceTest
{
	@Test
	public void scriptRunsWithItsServiceAndRecord() throws Exception
	{
		UserInfo admin = MXServerFixture.admin();
		Connection c = MXServer.getMXServer().getDBManager().getConnection(admin.getConnectionKey());
		// The script row is written over a JDBC connection and committed before the driver looks
		// the script up; the connection is then handed back by its key.
		c.createStatement().executeUpdate("insert into autoscript (autoscript, scriptlanguage, source, loglevel) values ('TWICE', 'javascript',"
				+ " 'function twice(x) { return x * 2; } var who = mbo == null ? null : service.getMboName() + \":\" + mbo.getString(\"personid\");', 'INFO')");
		c.commit();
		MXServer.getMXServer().getDBManager().freeConnection(admin.getConnectionKey());
		MboSetRemote people = MXServer.getMXServer().getMboSet("PERSON", admin);
		Mbo p = (Mbo) people.add();
		p.setValue("personid", "SCRIPT1");

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("mbo", p);
		ScriptDriverFactory.getInstance().getScriptDriver("TWICE").runScript("TWICE", context);
		// The script builds who from the service's object name and the record's personid, and
		// leaves it null when mbo is absent, so this value shows both bindings were present.
		assertEquals("PERSON:SCRIPT1", context.get("who"));

		// invokeScript calls the named function of the script with the given arguments, so 21
		// doubled gives 42; the person is added but never saved.
		Object twice = new ScriptService("TWICE", null, p).invokeScript("TWICE", "twice", new Object[] { 21 });
		assertEquals(42, ((Number) twice).intValue());
	}

	@Test
	public void variableGivenToTheScriptComesBackChanged() throws Exception
	{
		UserInfo admin = MXServerFixture.admin();
		Connection c = MXServer.getMXServer().getDBManager().getConnection(admin.getConnectionKey());
		c.createStatement().executeUpdate("insert into autoscript (autoscript, scriptlanguage, source, loglevel) values ('RAISE', 'javascript',"
				+ " 'amount = amount + 1;', 'INFO')");
		c.commit();
		MXServer.getMXServer().getDBManager().freeConnection(admin.getConnectionKey());

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("amount", 41);
		ScriptDriverFactory.getInstance().getScriptDriver("RAISE").runScript("RAISE", context);
		// The new value is read from the same map the script was given, so the driver writes the
		// script's variables back into it.
		assertEquals(42, ((Number) context.get("amount")).intValue());
	}
}
