package com.ibm.tivoli.maximo.skd.max.model;

import java.io.Serializable;

/**
 * A filter of a schedule's activities on one column (a property name): the comparison and the
 * value the user typed. The text comparisons compare lower case (the data managers lower the
 * column), so their value is lowered and wrapped in the LIKE pattern.
 */
public class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Operation {
        Equals(" = "), NotEquals(" <> "), LessThan(" < "), LessThanOrEquals(" <= "), GreaterThan(" > "), GreaterThanOrEquals(" >= "),
        /**
         * Several operations share LIKE or NOT LIKE; the pattern from toSQLValue tells them apart.
         */
        BeginsWith(" LIKE "), DoesNotBeginWith(" NOT LIKE "), EndsWith(" LIKE "), DoesNotEndWith(" NOT LIKE "), Contains(" LIKE "),
        DoesNotContain(" NOT LIKE "), IsNull(" IS NULL ");

        private final String operand;

        Operation(String operand) {
            this.operand = operand;
        }
    }

    private final String column;
    private final Operation operation;
    private final String value;

    public Filter(String column, Operation operation, String value) {
        this.column = column;
        this.operation = operation;
        this.value = value;
    }

    public String getColumn() {
        return column;
    }

    public Operation getOperation() {
        return operation;
    }

    /** The SQL comparison, to follow the column (IS NULL takes no value). */
    public String toSQLOperand() {
        return operation.operand;
    }

    /** The value to bind for the comparison. */
    public String toSQLValue() {
        switch (operation) {
            case BeginsWith:
            case DoesNotBeginWith:
                // Example: BeginsWith "Pump" binds "pump%".
                return value.toLowerCase() + "%";
            case EndsWith:
            case DoesNotEndWith:
                return "%" + value.toLowerCase();
            case Contains:
            case DoesNotContain:
                return "%" + value.toLowerCase() + "%";
            default:
                // Plain comparisons bind the value as typed, without lowering. For IsNull the
                // value is not part of the SQL.
                return value;
        }
    }

    public String toString() {
        // Shows the value inline. The SQL binds toSQLValue instead.
        return column + operation.operand + (operation == Operation.IsNull ? "" : value);
    }
}
