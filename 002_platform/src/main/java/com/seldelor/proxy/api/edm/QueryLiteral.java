package com.seldelor.proxy.api.edm;

/**
 * A literal of a query, as written: a quoted string or a number.
 */
public class QueryLiteral extends QueryFilter {

    private String value_;

    public QueryLiteral(String value) {
        value_ = value;
    }

    public String toString() {
        // The literal prints as written, quotes included.
        return value_;
    }
}
