package com.seldelor.platform.ip;

/**
 * A scope or scope element that lacks an attribute it needs.
 */
public class MalformedScopeException extends ScopeException {

    /**
     * A ScopeException, so a catch of ScopeException covers it too.
     */
    public MalformedScopeException(String message) {
        super(message);
    }
}
