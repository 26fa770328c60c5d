package com.ibm.tivoli.maximo.map.helper;

/**
 * Prepares JSON text that map services send for the JSON4J parser.
 */
public class JSONStream {

	/**
	 * The JSON text without the byte order mark and surrounding white space, and unwrapped from
	 * a JSONP callback ("name(...)") when a service sent one.
	 */
	public static String clean4Json4J(String json) {
		if (json == null) {
			return null;
		}
		String s = json.trim();
		// trim() keeps U+FEFF because it is above the space character, so the mark is removed on
		// its own.
		if (s.startsWith("\uFEFF")) {
			s = s.substring(1).trim();
		}
		int open = s.indexOf('(');
		// Only text that is not already an object or array and ends in ')' is unwrapped. For
		// example, cb({"a":1}) becomes {"a":1}.
		if (!s.startsWith("{") && !s.startsWith("[") && open > 0 && s.endsWith(")")) {
			s = s.substring(open + 1, s.length() - 1).trim();
		}
		return s;
	}
}
