package com.seldelor.proxy.api.edm;

/**
 * A query that cannot be built.
 */
public class EDMException extends Exception {

    /**
     * QueryOp throws this for a code it does not know.
     */
    public EDMException(String message) {
        super(message);
    }
}
