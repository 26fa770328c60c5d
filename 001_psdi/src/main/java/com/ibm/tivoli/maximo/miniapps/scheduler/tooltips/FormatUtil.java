package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import ilog.views.gantt.IlvDuration;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import psdi.security.UserInfo;
import psdi.util.MXFormat;
import psdi.util.MaxType;

/**
 * Formats the values a tooltip shows in the user's locale and time zone (or in UTC, for dates that
 * the views keep as UTC wall-clock times).
 */
public class FormatUtil {

	/**
	 * Used for dates kept as UTC wall-clock times, so they show as stored whatever the user's
	 * zone.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	FormatUtil() {
	}

	/** A value by its own type: dates with their time, numbers in the user's locale. */
	public static String formatObject(Object value, UserInfo userInfo, boolean dateAsUTC) {
		if (value == null) {
			return "";
		}
		Locale locale = locale(userInfo);
		if (value instanceof Date) {
			return MXFormat.dateTimeToString((Date) value, locale, timeZone(userInfo, dateAsUTC));
		}
		if (value instanceof IlvDuration) {
			return MXFormat.doubleToDuration(GanttUtil.IlvDurationToDouble((IlvDuration) value, userInfo));
		}
		// Only Double and Float get locale formatting. Integers and other types fall through to
		// toString, without grouping separators.
		if (value instanceof Double || value instanceof Float) {
			return MXFormat.doubleToString(((Number) value).doubleValue(), locale);
		}
		return value.toString();
	}

	/** A value by the data type of its attribute (a MaxType). */
	public static String formatObject(Object value, int dataType, UserInfo userInfo, boolean dateAsUTC) {
		if (value == null) {
			return "";
		}
		Locale locale = locale(userInfo);
		switch (dataType) {
		case MaxType.DATE:
			// A value that is not of the expected type prints by toString rather than failing.
			return value instanceof Date ? MXFormat.dateToString((Date) value, locale, timeZone(userInfo, dateAsUTC)) : value.toString();
		case MaxType.TIME:
			return value instanceof Date ? MXFormat.timeToString((Date) value, locale, timeZone(userInfo, dateAsUTC)) : value.toString();
		case MaxType.DURATION:
			// A plain number is formatted as a duration. Anything else, IlvDuration included, goes
			// the generic way.
			return value instanceof Number ? MXFormat.doubleToDuration(((Number) value).doubleValue()) : formatObject(value, userInfo, dateAsUTC);
		default:
			return formatObject(value, userInfo, dateAsUTC);
		}
	}

	private static Locale locale(UserInfo userInfo) {
		Locale locale = userInfo == null ? null : userInfo.getLocale();
		// Without a user or a user locale, the JVM default is used.
		return locale == null ? Locale.getDefault() : locale;
	}

	private static TimeZone timeZone(UserInfo userInfo, boolean utc) {
		if (utc) {
			return UTC;
		}
		TimeZone tz = userInfo == null ? null : userInfo.getTimeZone();
		return tz == null ? TimeZone.getDefault() : tz;
	}
}
