package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridUtil;
import ilog.views.gantt.IlvDuration;

import java.util.Date;
import java.util.TimeZone;

import psdi.security.UserInfo;

/**
 * Serialization of scheduler rows for the TreeGrid client of one user: dates are shifted into the
 * user's time zone, and only the values the client can show (text, numbers, flags, dates and
 * durations) are written; other objects an activity carries stay on the server.
 */
public class MXSerializationHelper implements TreeGridUtil.ITGSerializationHelper {

	private final UserInfo userInfo;

	public MXSerializationHelper(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public TimeZone getUserTimeZone() {
		// Without a user or a user time zone, dates fall back to the server's default zone.
		TimeZone tz = userInfo == null ? null : userInfo.getTimeZone();
		return tz == null ? TimeZone.getDefault() : tz;
	}

	public boolean isSerializable(String name, Object value) {
		// Null counts as serializable, so a property with no value is still written.
		return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Date || value instanceof IlvDuration;
	}
}
