package com.ibm.tivoli.oslc;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP headers of a request, looked up by name in any case, with the cache and ETag tests.
 */
public class BaseHttpHeaders implements Serializable {

	protected Map<String, List<String>> headers = new HashMap<String, List<String>>();

	public BaseHttpHeaders(Map<String, List<String>> headers) {
		if (headers != null) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				// Names are stored in lower case and every lookup lowers the name it is given, so
				// "ETag" and "etag" find one entry. When two names differ only in case, the later
				// one in iteration replaces the earlier one.
				this.headers.put(e.getKey().toLowerCase(), e.getValue());
			}
		}
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name.toLowerCase());
	}

	/**
	 * The values of a header, or null.
	 */
	public List<String> getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	/**
	 * The first value of a header, or null.
	 */
	public String getSingleHeader(String name) {
		List<String> values = getHeader(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/**
	 * True when Cache-Control or Pragma say no-cache.
	 */
	public boolean isNoCache() {
		String cc = getSingleHeader("cache-control");
		String pragma = getSingleHeader("pragma");
		// The test uses contains, so no-cache anywhere in the value counts, as in "private,
		// no-cache".
		return (cc != null && cc.toLowerCase().contains("no-cache")) || (pragma != null && pragma.toLowerCase().contains("no-cache"));
	}

	public boolean matchesEtagToNoneMatchHeader(String etag) {
		return matches(getHeader("if-none-match"), etag);
	}

	public boolean matchesEtagToMatchHeader(String etag) {
		return matches(getHeader("if-match"), etag);
	}

	private static boolean matches(List<String> values, String etag) {
		if (values == null || etag == null) {
			return false;
		}
		for (String value : values) {
			// A value may hold a comma-separated list. The weak prefix W/ and all quotes are
			// dropped before comparing, so W/"abc" matches abc, and * matches any etag.
			for (String tag : value.split(",")) {
				tag = tag.trim();
				if (tag.startsWith("W/")) {
					tag = tag.substring(2);
				}
				if (tag.equals("*") || tag.replace("\"", "").equals(etag.replace("\"", ""))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The If-Modified-Since date, or null when it is missing or not an HTTP date.
	 */
	public Date getIfModifiedSince() {
		String value = getSingleHeader("if-modified-since");
		if (value == null) {
			return null;
		}
		try {
			// A new formatter is made on each call because SimpleDateFormat keeps state. Locale.US
			// is needed so that English day and month names parse under any default locale.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
