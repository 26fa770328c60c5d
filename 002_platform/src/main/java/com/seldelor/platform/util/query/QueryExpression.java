package com.seldelor.platform.util.query;

import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;
import com.seldelor.proxy.api.edm.EDMException;

/**
 * A variable, an operand and a value, e.g. <tt>name equals "x"</tt>; the value is null
 * for is-null and is-not-null.
 */
public class QueryExpression {

    private QueryToken left_;

    private QueryToken operand_;

    private QueryToken right_;

    /**
     * @throws InvalidQueryStringException if the operand is not an operator of the query language
     */
    public QueryExpression(QueryToken left, QueryToken operand, QueryToken right) throws InvalidQueryStringException {
        try {
            // A token that is not an operator has no QueryOp. The EDMException is wrapped so that
            // callers handle a single exception type.
            if (operand.getQueryOp() == null) {
                Object[] params = {operand.getToken()};
                throw new InvalidQueryStringException(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.50", params));
            }
        } catch (EDMException e) {
            throw new InvalidQueryStringException(e);
        }
        // The fields are set only after the check, so every expression has an operator. right may
        // be null.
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
