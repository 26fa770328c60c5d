package com.ibm.tivoli.maximo.notification;

/**
 * A message template (a MSGTEMPLATE row): a text with ":attribute" places, or (not text) the
 * comma-separated attributes the message carries as JSON.
 */
public class MessageTemplateInfo {

	private boolean textMessage;
	private String template;

	/**
	 * textMessage decides how the template is read: as text with ":attribute" places, or as a
	 * comma-separated list of attributes.
	 */
	MessageTemplateInfo(boolean textMessage, String template) {
		this.textMessage = textMessage;
		this.template = template;
	}

	public boolean isTextMessage() {
		return textMessage;
	}

	String getTemplate() {
		return template;
	}
}
