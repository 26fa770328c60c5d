package com.seldelor.platform.ip;

/**
 * A scope that cannot be read, written or converted.
 */
public class ScopeException extends Exception {

    /**
     * Checked root of MalformedIpSet, MalformedScope and ScopeSyntax exceptions.
     */
    public ScopeException(String message) {
        super(message);
    }
}
