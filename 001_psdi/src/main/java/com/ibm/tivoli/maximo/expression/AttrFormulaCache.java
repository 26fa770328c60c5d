/*
 * Looks up an attribute's formula with a query on each call, through one shared instance. Object
 * and attribute names are upper-cased and only the first row is used. A null or zero async column
 * means not async, and a failed query becomes an ExpressionException.
 */
package com.ibm.tivoli.maximo.expression;

import java.sql.SQLException;
import java.util.List;

import psdi.server.DBManager;

/**
 * The formulas of attributes (ATTRFORMULA).
 */
public class AttrFormulaCache
{
	private static final AttrFormulaCache instance = new AttrFormulaCache();

	public static AttrFormulaCache getInstance()
	{
		return instance;
	}

	/**
	 * The formula of the attribute, or null.
	 */
	public AttrFormulaInfo getFormula(String objectName, String attributeName)
	{
		try
		{
			List<Object[]> rows = DBManager.query("select expression, async from attrformula where objectname = ? and attributename = ?", objectName.toUpperCase(), attributeName.toUpperCase());
			return rows.isEmpty() ? null : new AttrFormulaInfo((String) rows.get(0)[0], rows.get(0)[1] != null && ((Number) rows.get(0)[1]).intValue() != 0);
		}
		catch (SQLException e)
		{
			throw new ExpressionException(e.getMessage());
		}
	}
}
