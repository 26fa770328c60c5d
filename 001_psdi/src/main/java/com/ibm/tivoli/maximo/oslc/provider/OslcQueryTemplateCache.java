package com.ibm.tivoli.maximo.oslc.provider;

import java.sql.SQLException;
import java.util.List;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The query templates of the object structures (OSLCQUERYTEMPLATE): a person's own template of a
 * name comes before the shared one (no person).
 */
public class OslcQueryTemplateCache
{
	/**
	 * Nothing is kept between calls: every lookup queries the table again.
	 */
	private static final OslcQueryTemplateCache instance = new OslcQueryTemplateCache();

	public static OslcQueryTemplateCache getInstance()
	{
		return instance;
	}

	/**
	 * The template of this name of the structure for the person, or null.
	 */
	public OslcQueryTemplateInfo getTemplateByOsAndTemplateName(String personId, String osName, String templateName) throws MXException
	{
		List<Object[]> rows;
		try
		{
			// Rows with a person sort before the shared row, so the person's own template wins.
			// The structure name is upper-cased to match INTOBJECTNAME; the template name is
			// matched as given.
			rows = DBManager.query("select selectclause, orderbyclause, pagesize from oslcquerytemplate where templatename = ?"
					+ " and intobjectname = ? and (personid = ? or personid is null) order by case when personid is null then 1 else 0 end", templateName, osName.toUpperCase(), personId);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		if (rows.isEmpty())
			return null;
		// Only the first row counts; any further matches are ignored.
		Object[] row = rows.get(0);
		return new OslcQueryTemplateInfo((String) row[0], (String) row[1], row[2]);
	}
}
