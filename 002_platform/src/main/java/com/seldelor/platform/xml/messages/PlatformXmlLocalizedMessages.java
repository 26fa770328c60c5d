/*
 * Looks up texts in the xml package's own bundle by handing its name to
 * PlatformUtilLocalizedMessages. A missing key therefore comes back as the key, and parameters are
 * filled in by MessageFormat.
 */
package com.seldelor.platform.xml.messages;

import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;

/**
 * Message texts of the com.seldelor.platform.xml classes, from its PlatformXmlMessages bundle.
 */
public class PlatformXmlLocalizedMessages {

    private static final String BUNDLE = "com.seldelor.platform.xml.messages.PlatformXmlMessages";

    public static String getString(String key) {
        return PlatformUtilLocalizedMessages.getString(BUNDLE, key);
    }

    public static String getFormattedString(String key, Object[] params) {
        return PlatformUtilLocalizedMessages.getFormattedString(BUNDLE, key, params);
    }
}
