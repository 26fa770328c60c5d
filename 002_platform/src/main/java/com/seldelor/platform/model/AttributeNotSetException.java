package com.seldelor.platform.model;

/**
 * Thrown by a model object getter whose attribute has never been set.
 */
public class AttributeNotSetException extends Exception {

    public AttributeNotSetException() {
        super();
    }

    /**
     * attribute names the unset attribute and becomes the message.
     */
    public AttributeNotSetException(String attribute) {
        super(attribute);
    }
}
