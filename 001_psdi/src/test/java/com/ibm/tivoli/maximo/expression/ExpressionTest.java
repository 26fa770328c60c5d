/*
 * Evaluates formulas against a PERSON record through an ExpressionContext. The first test defines
 * the object formula TWICE with SQL, saves a new person so it has a unique id, and checks
 * arithmetic precedence, IF and the exp$ reference, as well as the error message for an unknown
 * attribute. The second test shows that IF evaluates only the branch it picks.
 */
package com.ibm.tivoli.maximo.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * Formulas on a record: its attributes and an object formula (exp$NAME) of its object are read
 * through the ExpressionContext; operators, precedence and IF.
 */
public class ExpressionTest
{
	@Test
	public void formulaOverARecordAndAnObjectFormula() throws Exception
	{
		UserInfo admin = MXServerFixture.admin();
		Connection c = MXServer.getMXServer().getDBManager().getConnection(admin.getConnectionKey());
		// TWICE is read from objformula at evaluation time, so the row is committed before any
		// formula uses it.
		c.createStatement().executeUpdate("insert into objformula (objectname, formulaname, expression) values ('PERSON', 'TWICE', 'personuid * 2')");
		c.commit();
		MXServer.getMXServer().getDBManager().freeConnection(admin.getConnectionKey());
		MboSetRemote people = MXServer.getMXServer().getMboSet("PERSON", admin);
		MboRemote p = people.add();
		p.setValue("personid", "FORMULA1");
		// Saving gives the person the unique id the formulas read through personuid.
		people.save();
		long uid = p.getUniqueIDValue();

		// With uid above 0, IF yields uid*2+1; ^ binds tighter than *, so 2^3*(1+1) is 16. For uid
		// 5 the result is 11-16 = -5.
		BigDecimal v = new Expression("IF(personuid > 0, exp$twice + 1, 0) - 2 ^ 3 * (1 + 1)", new ExpressionContext(p)).eval();
		assertEquals(0, BigDecimal.valueOf(uid * 2 + 1 - 16).compareTo(v));
		try
		{
			new Expression("nosuchattr + 1", new ExpressionContext(p)).eval();
			fail();
		}
		catch (MXException e)
		{
			assertEquals("nosuchattr is not an attribute of the record (formula nosuchattr + 1).", e.getMessage());
		}
	}

	@Test
	public void ifGuardsADivisionByZero() throws Exception
	{
		MboRemote p = MXServer.getMXServer().getMboSet("PERSON", MXServerFixture.admin()).add();
		// Only the chosen branch is evaluated, so 10/0 is never computed and the result is 0; the
		// second case gives 10/2 = 5.
		assertEquals(0, BigDecimal.ZERO.compareTo(new Expression("IF(0 = 0, 0, 10 / 0)", new ExpressionContext(p)).eval()));
		assertEquals(0, BigDecimal.valueOf(5).compareTo(new Expression("IF(2 = 0, 0, 10 / 2)", new ExpressionContext(p)).eval()));
	}
}
