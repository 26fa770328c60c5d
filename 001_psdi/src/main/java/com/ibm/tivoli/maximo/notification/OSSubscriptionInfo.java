package com.ibm.tivoli.maximo.notification;

import java.sql.Date;

/**
 * A person's subscription to an event of a record of an object structure (OSUSERSUBSCRIPTION):
 * who is told ("attr:NAME" for the person an attribute of the record names), how, by which
 * endpoint and message template, and until when it is snoozed or under which condition.
 */
public class OSSubscriptionInfo
{
	private final String eventForUser;
	private final Date snoozeTill;
	private final String userCondition;
	private final String messageTemplate;
	private final boolean silent;
	private final String epName;
	private final String userNotificationType;
	private final String maxPushProjectName;

	/**
	 * Every value but silent may be null, as read from the row. eventForUser is also the key of
	 * this subscription in OSSubscriptionCache's per-event map.
	 */
	public OSSubscriptionInfo(String eventForUser, Date snoozeTill, String userCondition, String messageTemplate, boolean silent, String epName,
			String userNotificationType, String maxPushProjectName)
	{
		this.eventForUser = eventForUser;
		this.snoozeTill = snoozeTill;
		this.userCondition = userCondition;
		this.messageTemplate = messageTemplate;
		this.silent = silent;
		this.epName = epName;
		this.userNotificationType = userNotificationType;
		this.maxPushProjectName = maxPushProjectName;
	}

	public String getEventForUser()
	{
		return eventForUser;
	}

	/**
	 * The snooze column of the row, kept with its milliseconds, or null when the column is null.
	 */
	public Date getSnoozeTill()
	{
		return snoozeTill;
	}

	public String getUserCondition()
	{
		return userCondition;
	}

	public String getMessageTemplate()
	{
		return messageTemplate;
	}

	/**
	 * True only when the row's silent column was exactly 1.
	 */
	public boolean isSilent()
	{
		return silent;
	}

	public String getEpName()
	{
		return epName;
	}

	public String getUserNotificationType()
	{
		return userNotificationType;
	}

	public String getMaxPushProjectName()
	{
		return maxPushProjectName;
	}
}
