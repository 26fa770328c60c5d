package com.ibm.tivoli.maximo.expression;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Evaluating the formulas of records.
 */
public class FormulaUtils
{
	/**
	 * The expression of an object formula for the record.
	 */
	public static String getObjectFormulaForMbo(MboRemote mbo, ObjectFormulaInfo info) throws MXException, RemoteException
	{
		return info == null ? null : info.getExpression();
	}

	/**
	 * Computes the attribute's formula on the record and sets the attribute to its value (null when
	 * the formula gives none), without access checks.
	 */
	public static void executeFormula(MboRemote mbo, String attributeName) throws MXException, RemoteException
	{
		AttrFormulaInfo info = AttrFormulaCache.getInstance().getFormula(mbo.getName(), attributeName);
		// When the object's attribute has no formula, the attribute is left as it is.
		if (info == null)
			return;
		ExpressionContext ctx = new ExpressionContext(mbo);
		ctx.setAttrFormulaAttrName(attributeName.toUpperCase());
		// The result is stored as a double, so digits beyond a double's precision are rounded
		// away.
		BigDecimal value = new Expression(info.getExpression(), ctx).eval();
		if (value == null)
			mbo.setValueNull(attributeName, MboConstants.NOACCESSCHECK);
		else
			mbo.setValue(attributeName, value.doubleValue(), MboConstants.NOACCESSCHECK);
	}
}
