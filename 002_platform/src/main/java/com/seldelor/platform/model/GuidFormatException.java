package com.seldelor.platform.model;

/**
 * Text that is not a guid of 32 hexadecimal digits.
 */
public class GuidFormatException extends Exception {

    /**
     * The message carries the rejected text, as Guid builds it.
     */
    public GuidFormatException(String message) {
        super(message);
    }
}
