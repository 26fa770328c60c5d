package com.ibm.tivoli.maximo.notification;

import java.rmi.RemoteException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.json.java.JSONObject;

import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * The message templates of notifications (MSGTEMPLATE), and their resolution for a record.
 */
public class MessageTemplateCache {

	private static final MessageTemplateCache instance = new MessageTemplateCache();

	/**
	 * A colon followed by a name that starts with a letter or underscore and may go on with
	 * letters, digits, underscores and dots. ":wonum" gives "wonum" and ":asset.description" gives
	 * "asset.description"; a colon before a digit, as in "10:30", stays as written.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile(":([A-Za-z_][A-Za-z0-9_.]*)");

	public static MessageTemplateCache getInstance() {
		return instance;
	}

	/**
	 * The template of the name, or null.
	 */
	public MessageTemplateInfo getMessageTemplate(String templateName) throws MXException {
		// Names are matched upper-cased. If several rows match, only the first is used. A non-zero
		// istext marks a text template.
		List<Object[]> rows = OSEventCache.query("select istext, template from msgtemplate where templatename = ?", templateName.toUpperCase());
		if (rows.isEmpty()) {
			return null;
		}
		Object[] r = rows.get(0);
		return new MessageTemplateInfo(r[0] != null && ((Number) r[0]).intValue() != 0, (String) r[1]);
	}

	/**
	 * The text of a text template with each ":attribute" replaced by the record's value.
	 */
	public String resolveMessageTextTemplate(String templateName, MboRemote mbo, String osName) throws MXException, RemoteException {
		// The template must exist. An unknown name makes getMessageTemplate return null, and this
		// line then throws.
		Matcher m = ATTRIBUTE.matcher(getMessageTemplate(templateName).getTemplate());
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			// quoteReplacement makes any "$" or "\" in a record's value appear literally rather
			// than act as a group reference.
			m.appendReplacement(text, Matcher.quoteReplacement(mbo.getString(m.group(1))));
		}
		m.appendTail(text);
		return text.toString();
	}

	/**
	 * The attributes the template lists, with the record's values, by lower-case name.
	 */
	public JSONObject resolveMessagePropTemplate(String templateName, MboRemote mbo, String osName) throws MXException, RemoteException {
		JSONObject jo = new JSONObject();
		// Blank entries are skipped: "wonum, ,status" yields the keys "wonum" and "status".
		for (String attr : getMessageTemplate(templateName).getTemplate().split(",")) {
			attr = attr.trim();
			if (attr.length() > 0) {
				jo.put(attr.toLowerCase(), mbo.getString(attr));
			}
		}
		return jo;
	}

	/**
	 * With no template: the structure, its object and the record's key attributes and id.
	 */
	public JSONObject resolveMessagePerDefaultTemplate(MboRemote mbo, String osName) throws MXException, RemoteException {
		JSONObject jo = new JSONObject();
		jo.put("osname", osName);
		jo.put("objectname", ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo().getObjectName());
		for (String key : mbo.getThisMboSet().getMboSetInfo().getKeyAttributes()) {
			jo.put(key.toLowerCase(), mbo.getString(key));
		}
		// The record's unique id, under "_id" beside the key attributes.
		jo.put("_id", mbo.getUniqueIDValue());
		return jo;
	}
}
