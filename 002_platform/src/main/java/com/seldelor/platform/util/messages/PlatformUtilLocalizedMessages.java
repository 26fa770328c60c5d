package com.seldelor.platform.util.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the com.seldelor.platform.util classes, from its PlatformUtilMessages bundle.
 */
public class PlatformUtilLocalizedMessages {

    private static final String BUNDLE = "com.seldelor.platform.util.messages.PlatformUtilMessages";

    public static String getString(String key) {
        return getString(BUNDLE, key);
    }

    public static String getFormattedString(String key, Object[] params) {
        return getFormattedString(BUNDLE, key, params);
    }

    /**
     * @return the text of key in the named bundle, or the key itself when it has none
     */
    public static String getString(String bundle, String key) {
        try {
            return ResourceBundle.getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle and a missing key both give the key itself, so an absent text shows
            // its key instead of failing.
            return key;
        }
    }

    /**
     * @return the text of key in the named bundle with its {0}, {1}... replaced by params
     */
    public static String getFormattedString(String bundle, String key, Object[] params) {
        // The fallback key also goes through MessageFormat. In a text, a single quote starts
        // quoting, so one quote is written as ''.
        return MessageFormat.format(getString(bundle, key), params);
    }
}
