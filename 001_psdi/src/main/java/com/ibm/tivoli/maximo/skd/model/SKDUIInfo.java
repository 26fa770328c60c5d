package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.Locale;

import psdi.server.MXServer;
import psdi.util.MXFormat;

/**
 * The user's view data of a scheduler application: the scheduler's messages (group "scheduler"
 * of MAXMESSAGES) and the date and time patterns of the user's locale.
 */
public class SKDUIInfo implements ISKDUIInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /** A message of the scheduler, by its key. */
    public static class SKDMessage implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String key;
        private final String value;

        public SKDMessage(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getMessageKey() {
            return key;
        }

        public String getMessageValue() {
            return value;
        }
    }

    /** The messages and patterns of one user's language and locale. */
    public static class SKDUserLocaleData implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Locale locale;
        private final String langCode;

        public SKDUserLocaleData(Locale locale, String langCode) {
            // A null locale falls back to the JVM default, so getLocale and the date pattern never
            // see null.
            this.locale = locale == null ? Locale.getDefault() : locale;
            this.langCode = langCode;
        }

        public SKDMessage getSKDMessage(String key) {
            // Fetched from the server on every call, in this user's language; nothing is kept
            // here.
            return new SKDMessage(key, MXServer.getMXServer().getMessage("scheduler", key, langCode));
        }

        public String getDisplayDateTimePattern() {
            // Follows the locale held here, which is the JVM default when none was given.
            return MXFormat.getDateTimePattern(locale);
        }

        public Locale getLocale() {
            return locale;
        }
    }

    private final String appName;
    private final SKDUserLocaleData localeData;

    public SKDUIInfo(String appName, Locale locale, String langCode) {
        this.appName = appName;
        // The locale and language go into one shared SKDUserLocaleData that the views read.
        this.localeData = new SKDUserLocaleData(locale, langCode);
    }

    public String getAppName() {
        return appName;
    }

    public SKDUserLocaleData getSKDUserLocaleData() {
        return localeData;
    }
}
