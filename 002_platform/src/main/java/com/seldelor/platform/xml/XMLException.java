package com.seldelor.platform.xml;

/**
 * A failure to convert between model objects and XML.
 */
public class XMLException extends Exception {

    public XMLException(String message) {
        super(message);
    }

    public XMLException(String message, Throwable cause) {
        // The cause is kept so the underlying failure shows in the trace.
        super(message, cause);
    }
}
