package com.seldelor.platform.ip;

/**
 * An IP set that cannot be turned into a scope element.
 */
public class MalformedIpSetException extends ScopeException {

    /**
     * A ScopeException, so a catch of ScopeException covers it too.
     */
    public MalformedIpSetException(String message) {
        super(message);
    }
}
