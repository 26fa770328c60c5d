package com.seldelor.platform.ip;

/**
 * A scope specification that cannot be parsed.
 */
public class ScopeSyntaxException extends ScopeException {

    /**
     * A ScopeException, so a catch of ScopeException covers it too.
     */
    public ScopeSyntaxException(String message) {
        super(message);
    }
}
