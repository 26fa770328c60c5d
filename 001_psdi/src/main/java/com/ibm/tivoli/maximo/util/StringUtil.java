package com.ibm.tivoli.maximo.util;

/**
 * Small text helpers.
 */
public class StringUtil {

	/**
	 * Package-private; every helper is static.
	 */
	StringUtil() {
	}

	/** Whether the text is null or empty. */
	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/** The first value that is neither null nor empty; null if there is none. */
	public static String firstNonEmpty(String[] values) {
		if (values != null) {
			for (String v : values) {
				// Text of only spaces counts as non-empty and is returned.
				if (!isEmptyString(v)) {
					return v;
				}
			}
		}
		return null;
	}
}
