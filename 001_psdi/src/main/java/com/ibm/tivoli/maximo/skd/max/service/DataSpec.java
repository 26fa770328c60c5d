package com.ibm.tivoli.maximo.skd.max.service;

import com.ibm.tivoli.maximo.skd.max.model.Filter;
import com.ibm.tivoli.maximo.skd.max.model.Sort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a data manager reads for a page of a large schedule: the object the activities come
 * from, the columns (property names), the filters and sorts the user set, and the page size.
 */
public class DataSpec implements Serializable {

    /**
     * The version is fixed, so a serialized spec keeps reading back while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String objectName;
    private final List<String> columns;
    private final List<Filter> filters;
    private final List<Sort> sorts;
    private final int pageSize;

    /**
     * Null filters or sorts are none.
     */
    public DataSpec(String objectName, List<String> columns, List<Filter> filters, List<Sort> sorts, int pageSize) {
        this.objectName = objectName;
        // The lists are kept as passed, not copied, so a caller who changes them changes this
        // spec; columns may stay null.
        this.columns = columns;
        // A fresh empty list stands in for null, so hasSort and callers never check for null.
        this.filters = filters == null ? new ArrayList<Filter>() : filters;
        this.sorts = sorts == null ? new ArrayList<Sort>() : sorts;
        this.pageSize = pageSize;
    }

    public String getObjectName() {
        return objectName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    public boolean hasSort() {
        return !sorts.isEmpty();
    }

    public int getPageSize() {
        return pageSize;
    }
}
