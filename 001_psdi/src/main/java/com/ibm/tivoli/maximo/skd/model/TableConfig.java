package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a schedule's table, in their order.
 */
public class TableConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Column> columns = new ArrayList<Column>();

    public Column addColumn(Column c) {
        columns.add(c);
        return c;
    }

    public Column addColumn(int index, Column c) {
        // An index past the end appends instead of throwing; a negative index still throws.
        columns.add(Math.min(index, columns.size()), c);
        return c;
    }

    public List<Column> getColumns() {
        // The list itself, so columns added or removed through it change this config.
        return columns;
    }

    /** The ids of all columns, internal ones too. */
    public List<String> getAllColumnsNames() {
        List<String> names = new ArrayList<String>();
        for (Column c : columns) {
            names.add(c.getId());
        }
        return names;
    }

    /** The columns whose data type is one of the given MaxTypes. */
    public List<Column> getColumnsForMaxType(int... maxTypes) {
        List<Column> found = new ArrayList<Column>();
        for (Column c : columns) {
            for (int t : maxTypes) {
                // A column is taken once even if its type is listed twice. With no types given,
                // the result is empty.
                if (c.getDataType() == t) {
                    found.add(c);
                    break;
                }
            }
        }
        return found;
    }
}
