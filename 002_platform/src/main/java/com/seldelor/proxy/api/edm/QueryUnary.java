package com.seldelor.proxy.api.edm;

/**
 * An operator on one filter: before it (e.g. not) or after it (e.g. is-null).
 */
public class QueryUnary extends QueryFilter {

    private QueryFilter operand_;

    private QueryOp op_;

    private boolean prefix_;

    public QueryUnary(QueryOp op, QueryFilter operand) {
        op_ = op;
        operand_ = operand;
        prefix_ = true;
    }

    public QueryUnary(QueryFilter operand, QueryOp op) {
        op_ = op;
        operand_ = operand;
        prefix_ = false;
    }

    public String toString() {
        // A prefix operator prints as "(not x)", a postfix one as "(x is-null)".
        return prefix_ ? "(" + op_ + " " + operand_ + ")" : "(" + operand_ + " " + op_ + ")";
    }
}
