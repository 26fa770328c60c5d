package com.ibm.tivoli.maximo.notification;

/**
 * An event of an object structure that users can subscribe to (an OSEVENT row): its message
 * template or resource template, and the message hub topic it is published on.
 */
public class OSEventInfo {

	private String osName;
	private String eventName;
	private String messageTemplate;
	private String templateName;
	private String msgTopic;
	private String useWith;

	/**
	 * The names arrive upper-cased from OSEventCache. The other values are the row's columns as
	 * stored, and any of them may be null.
	 */
	OSEventInfo(String osName, String eventName, String messageTemplate, String templateName, String msgTopic, String useWith) {
		this.osName = osName;
		this.eventName = eventName;
		this.messageTemplate = messageTemplate;
		this.templateName = templateName;
		this.msgTopic = msgTopic;
		this.useWith = useWith;
	}

	public String getOSName() {
		return osName;
	}

	public String getEventName() {
		return eventName;
	}

	public String getMessageTemplate() {
		return messageTemplate;
	}

	/**
	 * The resource (query) template the notification serializes the record with, or null.
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * The message hub topic this event's notifications are published on.
	 */
	public String getMsgTopic() {
		return msgTopic;
	}

	public String getUseWith() {
		return useWith;
	}
}
