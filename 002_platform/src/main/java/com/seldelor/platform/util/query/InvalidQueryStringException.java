/*
 * Carries a query failure as one of the fixed reasons, a free message, or a wrapped cause. For a
 * reason, the message is the reason's name followed by its localized text.
 */
package com.seldelor.platform.util.query;

import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;

/**
 * A query string that QueryParser cannot parse or that does not fit the model.
 */
public class InvalidQueryStringException extends Exception {

    public enum QUERY_EXCEPTION {NULL_QUERY,
                                 EMPTY_QUERY,
                                 PARANTHESIS_MISMATCH,
                                 BRACKETS_MISMATCH,
                                 INVALID_CLASS,
                                 MALFORMED_QUERY};

    public InvalidQueryStringException(QUERY_EXCEPTION reason) {
        // The bundle key is the prefix plus the constant's name. When the bundle lacks that key,
        // getString returns the key, giving e.g. "EMPTY_QUERY: PLATFORM.UTIL.QUERY.EMPTY_QUERY".
        super(reason + ": " + PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.QUERY." + reason));
    }

    public InvalidQueryStringException(String message) {
        super(message);
    }

    public InvalidQueryStringException(Throwable cause) {
        super(cause);
    }
}
