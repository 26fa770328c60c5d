/*
 * Looks up the ip package's message texts by key in one fixed bundle, handing the lookup and
 * formatting to PlatformUtilLocalizedMessages.
 */
package com.seldelor.platform.ip.messages;

import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;

/**
 * Message texts of the com.seldelor.platform.ip classes, from its PlatformIpMessages bundle.
 */
public class PlatformIpLocalizedMessages {

    /**
     * Base name of the resource bundle that both lookups use.
     */
    private static final String BUNDLE = "com.seldelor.platform.ip.messages.PlatformIpMessages";

    public static String getString(String key) {
        return PlatformUtilLocalizedMessages.getString(BUNDLE, key);
    }

    public static String getFormattedString(String key, Object[] params) {
        return PlatformUtilLocalizedMessages.getFormattedString(BUNDLE, key, params);
    }
}
