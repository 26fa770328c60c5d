/*
 * Reads every row of the OSLCERROR table on each call and returns the rows keyed "group#key", for
 * example "oslc#invalidproperty", with their HTTP status.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The errors of the REST API and their HTTP status (OSLCERROR), by "group#key".
 */
public class OslcErrorCache
{
	private static final OslcErrorCache instance = new OslcErrorCache();

	public static OslcErrorCache getInstance()
	{
		return instance;
	}

	public Map<String, OslcErrorInfo> getErrors() throws MXException
	{
		Map<String, OslcErrorInfo> errors = new LinkedHashMap<String, OslcErrorInfo>();
		try
		{
			// The map keeps the query's order: by status, then group, then key. A repeated group
			// and key keeps only the later row.
			for (Object[] row : DBManager.query("select errorgrp, errorkey, httperrorcode from oslcerror order by httperrorcode, errorgrp, errorkey"))
				errors.put(row[0] + "#" + row[1], new OslcErrorInfo((String) row[0], (String) row[1], ((Number) row[2]).intValue()));
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return errors;
	}
}
