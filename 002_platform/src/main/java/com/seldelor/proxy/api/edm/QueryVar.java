package com.seldelor.proxy.api.edm;

/**
 * A variable of a query: a field path (e.g. <tt>a.b</tt>) of a class, optionally below
 * another variable.
 */
public class QueryVar extends QueryFilter {

    private QueryVar parent_;

    private String className_;

    private String var_;

    public QueryVar(QueryVar parent, String className, String var) {
        parent_ = parent;
        className_ = className;
        var_ = var;
    }

    public String getVar() {
        return var_;
    }

    public String toString() {
        // The parent chain is joined by dots, so a var b below parent a prints "a.b". className
        // does not appear.
        return parent_ == null ? var_ : parent_ + "." + var_;
    }
}
