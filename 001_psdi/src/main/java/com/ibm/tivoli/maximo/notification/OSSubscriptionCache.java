package com.ibm.tivoli.maximo.notification;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The subscriptions to the events of the records of the object structures (OSUSERSUBSCRIPTION).
 */
public class OSSubscriptionCache
{
	private static final OSSubscriptionCache instance = new OSSubscriptionCache();

	public static OSSubscriptionCache getInstance()
	{
		return instance;
	}

	/**
	 * The subscriptions to the record of the structure, by event name and then by the person told.
	 */
	public Map<String, Map<String, OSSubscriptionInfo>> getListenersForResource(String osName, Long objectId) throws MXException
	{
		// The outer map has no order. Each inner map keeps the persons in the order the query
		// returns them. With no subscriptions the result is an empty map.
		Map<String, Map<String, OSSubscriptionInfo>> byEvent = new HashMap<String, Map<String, OSSubscriptionInfo>>();
		try
		{
			for (Object[] r : DBManager.query("select eventname, eventforuser, snoozetime, usercondition, messagetemplate, silent, endpointname,"
					+ " usernotftype, maxpushprojectname from osusersubscription where intobjectname = ? and objectid = ?", osName.toUpperCase(), objectId))
			{
				// The same milliseconds are rewrapped as java.sql.Date, the type
				// OSSubscriptionInfo holds; a null column stays null.
				java.sql.Date snooze = r[2] == null ? null : new java.sql.Date(((java.util.Date) r[2]).getTime());
				OSSubscriptionInfo info = new OSSubscriptionInfo((String) r[1], snooze, (String) r[3], (String) r[4],
						r[5] != null && ((Number) r[5]).intValue() == 1, (String) r[6], (String) r[7], (String) r[8]);
				// A second row for the same event and person replaces the first in the inner map.
				byEvent.computeIfAbsent((String) r[0], e -> new LinkedHashMap<String, OSSubscriptionInfo>()).put((String) r[1], info);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return byEvent;
	}

	/**
	 * Whether the notification type sends to the person's devices (push), which go by user id.
	 */
	public boolean isPushNotification(String userNotfType)
	{
		// Case is ignored, and null gives false.
		return "PUSHNOTIFICATION".equalsIgnoreCase(userNotfType);
	}
}
