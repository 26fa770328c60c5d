/*
 * Looks up one named formula of an object in the OBJFORMULA table through one shared instance;
 * each call runs the query with the object and formula names upper-cased and wraps the first
 * matching row in an ObjectFormulaInfo, or answers null.
 */
package com.ibm.tivoli.maximo.expression;

import java.sql.SQLException;
import java.util.List;

import psdi.server.DBManager;

/**
 * The named formulas of the objects (OBJFORMULA).
 */
public class ObjectFormulaCache
{
	private static final ObjectFormulaCache instance = new ObjectFormulaCache();

	public static ObjectFormulaCache getInstance()
	{
		return instance;
	}

	/**
	 * The formula of this name of the object, or null.
	 */
	public ObjectFormulaInfo getFormulas(String objectName, String formulaName)
	{
		try
		{
			List<Object[]> rows = DBManager.query("select formulaname, expression, classname from objformula where objectname = ? and formulaname = ?", objectName.toUpperCase(), formulaName.toUpperCase());
			return rows.isEmpty() ? null : new ObjectFormulaInfo((String) rows.get(0)[0], (String) rows.get(0)[1], (String) rows.get(0)[2]);
		}
		catch (SQLException e)
		{
			// SQL failures surface as the unchecked ExpressionException, carrying only the
			// driver's message.
			throw new ExpressionException(e.getMessage());
		}
	}
}
