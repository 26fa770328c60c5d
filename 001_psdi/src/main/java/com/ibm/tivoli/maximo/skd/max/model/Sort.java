package com.ibm.tivoli.maximo.skd.max.model;

import java.io.Serializable;

/**
 * A sort of a schedule's activities on one column (a property name).
 */
public class Sort implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final. With no equals, Schedule compares sorts by column and order itself.
     */
    private final String column;
    private final SortOrder order;

    public Sort(String column, SortOrder order) {
        this.column = column;
        this.order = order;
    }

    public String getColumn() {
        return column;
    }

    public SortOrder getOrder() {
        return order;
    }
}
