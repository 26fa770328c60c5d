package com.ibm.tivoli.maximo.util;

/**
 * Helpers of strings.
 */
public class StringUtil {

    /** Whether the string is null or has no characters. */
    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }
}
