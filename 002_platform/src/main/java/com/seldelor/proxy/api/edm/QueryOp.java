package com.seldelor.proxy.api.edm;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An operator of a query filter, by its code.
 */
public class QueryOp implements Serializable {

    /**
     * Only these codes are accepted. Gaps such as 6 or 9 are not codes, so new QueryOp(6) throws.
     */
    private static final HashMap names_ = new HashMap();

    static {
        names_.put(Integer.valueOf(1), "equals");
        names_.put(Integer.valueOf(2), "not-equals");
        names_.put(Integer.valueOf(3), "starts-with");
        names_.put(Integer.valueOf(4), "ends-with");
        names_.put(Integer.valueOf(5), "contains");
        names_.put(Integer.valueOf(7), "is-null");
        names_.put(Integer.valueOf(8), "is-not-null");
        names_.put(Integer.valueOf(10), "==");
        names_.put(Integer.valueOf(20), "!=");
        names_.put(Integer.valueOf(30), ">");
        names_.put(Integer.valueOf(40), ">=");
        names_.put(Integer.valueOf(50), "<");
        names_.put(Integer.valueOf(60), "<=");
        names_.put(Integer.valueOf(100), "not");
        names_.put(Integer.valueOf(1000), "or");
        names_.put(Integer.valueOf(2000), "and");
        // the left side is an array; the right side is a filter on its elements
        names_.put(Integer.valueOf(10000), "any");
        names_.put(Integer.valueOf(100000), "instanceof");
    }

    private int op_;

    /**
     * @throws EDMException if op is not an operator code
     */
    public QueryOp(int op) throws EDMException {
        // Rejecting here means toString never returns null.
        if (!names_.containsKey(Integer.valueOf(op))) {
            throw new EDMException("unknown query operator: " + op);
        }
        op_ = op;
    }

    public int getOp() {
        return op_;
    }

    public String toString() {
        return (String) names_.get(Integer.valueOf(op_));
    }
}
