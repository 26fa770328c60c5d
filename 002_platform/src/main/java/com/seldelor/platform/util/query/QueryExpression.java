package com.seldelor.platform.util.query;

/**
 * A variable, an operand and a value, e.g. <tt>name equals "x"</tt>; the value is null
 * for is-null and is-not-null.
 */
public class QueryExpression {

    private QueryToken left_;

    private QueryToken operand_;

    private QueryToken right_;

    public QueryExpression(QueryToken left, QueryToken operand, QueryToken right) {
        left_ = left;
        operand_ = operand;
        right_ = right;
    }

    public QueryToken getLeft() {
        return left_;
    }

    public QueryToken getOperand() {
        return operand_;
    }

    public QueryToken getRight() {
        return right_;
    }
}
