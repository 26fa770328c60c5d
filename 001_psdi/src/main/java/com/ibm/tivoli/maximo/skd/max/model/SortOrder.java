package com.ibm.tivoli.maximo.skd.max.model;

/**
 * The order of a sort, with its SQL keyword.
 */
public enum SortOrder {
    /**
     * Each value is the SQL keyword of its order: ASC or DESC.
     */
    ASCENDING("ASC"), DESCENDING("DESC");

    private final String value;

    SortOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
