package com.ibm.tivoli.maximo.export;

import java.util.Locale;
import java.util.TimeZone;

import psdi.security.UserInfo;

/**
 * The user an export is for: the locale and time zone of its dates.
 */
public class ExportContext
{
	private Locale locale;
	private TimeZone timeZone;

	public ExportContext(UserInfo userInfo)
	{
		// Without a user, the server's default locale and time zone are used.
		locale = userInfo == null ? Locale.getDefault() : userInfo.getLocale();
		timeZone = userInfo == null ? TimeZone.getDefault() : userInfo.getTimeZone();
	}

	public Locale getLocale()
	{
		return locale;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}
}
