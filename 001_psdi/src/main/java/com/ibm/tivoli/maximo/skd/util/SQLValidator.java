/*
 * Rejects scheduler input holding any character outside a per-method allow list by throwing
 * MXApplicationException with group "scheduler" and key "invaliddata". Each regex matches a whole
 * string containing at least one disallowed character, and (?s) lets the dot span line breaks so
 * characters after a newline are still checked.
 */
package com.ibm.tivoli.maximo.skd.util;

import com.ibm.security.annotation.ValidatorMethod;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SQLValidator {

	@ValidatorMethod()
	public static void validateParam(Object param)
	throws MXException
	{

		// Non-String values, including null, pass without any check.
		if (param instanceof String)

		{

			// For example, "a;b" matches because ';' is outside the set, so it is rejected.
			String paramRegex = "(?s).*[^-+&_a-zA-Z 0-9.,'{}%|].*";

			String stringParam = (String) param;

			Log.debug("Regex: {}", new Object[]{paramRegex});

			Log.debug("Param Value: {}", new Object[]{stringParam});

                        if (stringParam.matches(paramRegex))

				throw new MXApplicationException("scheduler", "invaliddata");
		}
	}



	@ValidatorMethod()
	public static void validateFilters(String filters)
	throws MXException
	{

		String filterRegex = "(?s).*[^*+&\\-_/a-zA-Z 0-9=<>:.,?()'{}%|\\t\\n\\r\\f\\v].*";

		Log.debug("Regex: {}", new Object[]{filterRegex});

		Log.debug("Filter Value: {}", new Object[]{filters});

                if (filters.matches(filterRegex))

			throw new MXApplicationException("scheduler", "invaliddata");
	}



	@ValidatorMethod()
	public static void validateColumns(String columns) throws MXException
	{

		// Columns allow comparison signs, '?' and parentheses, but not quotes, braces, '%' or '&'.
		String columnRegex = "(?s).*[^-_a-zA-Z 0-9=<>.?(),|].*";

		Log.debug("Regex: {}", new Object[]{columnRegex});

		Log.debug("Column Value: {}", new Object[]{columns});

                if (columns.matches(columnRegex))

			throw new MXApplicationException("scheduler", "invaliddata");
	}
}
