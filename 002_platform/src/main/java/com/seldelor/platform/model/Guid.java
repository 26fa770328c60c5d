package com.seldelor.platform.model;

import java.io.Serializable;

/**
 * The identity of a model object: 128 bits written as 32 hexadecimal digits.
 */
public class Guid implements Serializable {

    private final String guid_;

    /**
     * @param guid 32 hexadecimal digits, in either case
     * @throws GuidFormatException if guid is not of that form
     */
    public Guid(String guid) throws GuidFormatException {
        // Exactly 32 hex digits, with no dashes or braces.
        if (guid == null || !guid.matches("[0-9a-fA-F]{32}")) {
            throw new GuidFormatException("bad guid: " + guid);
        }
        // Stored upper case, so guids differing only in case are equal and hash alike.
        guid_ = guid.toUpperCase();
    }

    public boolean equals(Object o) {
        return (o instanceof Guid) && guid_.equals(((Guid) o).guid_);
    }

    public int hashCode() {
        return guid_.hashCode();
    }

    public String toString() {
        return guid_;
    }
}
