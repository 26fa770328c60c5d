package com.seldelor.proxy.api.edm;

import java.io.Serializable;

/**
 * A query filter: a left filter, an operator and a right filter. Variables, literals
 * and unary operations are filters too.
 */
public class QueryFilter implements Serializable {

    private QueryFilter left_;

    private QueryOp op_;

    private QueryFilter right_;

    /**
     * Subclasses use this and leave left, op and right null.
     */
    protected QueryFilter() {
    }

    public QueryFilter(QueryFilter left, QueryOp op, QueryFilter right) {
        left_ = left;
        op_ = op;
        right_ = right;
    }

    public String toString() {
        // Null parts print as "null".
        return "(" + left_ + " " + op_ + " " + right_ + ")";
    }
}
