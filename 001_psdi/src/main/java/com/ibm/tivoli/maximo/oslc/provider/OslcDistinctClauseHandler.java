/*
 * Returns the distinct non-null values of one attribute over the records the set's current where
 * selects, sorted by that column. It does this by building one SQL select on the set's entity
 * table.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.sql.SQLException;

import com.ibm.json.java.JSONArray;

import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The distinct values of an attribute (the request's distinct parameter) over the records the
 * set's query selects, in order.
 */
public class OslcDistinctClauseHandler
{
	private MboSetRemote mboSet;
	private OslcRequest request;

	public OslcDistinctClauseHandler(MboSetRemote mboSet, OslcRequest request)
	{
		this.mboSet = mboSet;
		this.request = request;
	}

	public JSONArray toJSON() throws MXException, RemoteException
	{
		String attr = request.getDistinctClause().trim();
		// The name is matched in upper case; an attribute the set does not have fails with
		// invalidproperty.
		MboValueInfo mvi = mboSet.getMboSetInfo().getMboValueInfo(attr.toUpperCase());
		if (mvi == null)
			throw new MXApplicationException("oslc", "invalidproperty", new String[] { attr });
		String column = mvi.getAttributeName().toLowerCase();
		// An empty or blank where adds no where clause, so every row of the table is counted.
		String where = mboSet.getCompleteWhere();
		String sql = "select distinct " + column + " from " + mboSet.getMboSetInfo().getEntityName().toLowerCase()
				+ (where == null || where.trim().isEmpty() ? "" : " where " + where) + " order by " + column;
		JSONArray values = new JSONArray();
		try
		{
			for (Object[] row : DBManager.query(sql))
			{
				// Null values are dropped; numbers and booleans keep their JSON type, and anything
				// else, such as a date, is sent as its string form.
				if (row[0] != null)
					values.add(row[0] instanceof Number || row[0] instanceof Boolean ? row[0] : row[0].toString());
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return values;
	}
}
