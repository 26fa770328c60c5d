/*
 * Maps each view column, stored upper-cased in insertion order, to its source table and column.
 * Lookups translate in both directions. A view column with no mapping falls back to the view's own
 * entity name and to the column name as given.
 */
package psdi.mbo;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A view entity: each view column stands for a column of one of the view's tables
 * (MAXVIEWCOLUMN).
 */
public class ViewInfo extends Entity
{
    /**
     * The value array is {table, column}, both upper-cased.
     */
    private LinkedHashMap<String, String[]> columns = new LinkedHashMap<String, String[]>();

    public ViewInfo(String viewName)
    {
        super(viewName);
    }

    void addColumn(String viewColumn, String tableName, String columnName)
    {
        columns.put(viewColumn.toUpperCase(), new String[] { tableName.toUpperCase(), columnName.toUpperCase() });
    }

    public Iterator getEntityColumns()
    {
        return columns.keySet().iterator();
    }

    public String getTableName(String viewColumn)
    {
        String[] c = columns.get(viewColumn.toUpperCase());
        // An unmapped column resolves to the view itself (entityName).
        return c == null ? entityName : c[0];
    }

    public String getColumnName(String viewColumn)
    {
        String[] c = columns.get(viewColumn.toUpperCase());
        return c == null ? viewColumn : c[1];
    }

    public String getColumnName(String viewColumn, String tableName)
    {
        // tableName is ignored, because each view column maps to exactly one table.
        return getColumnName(viewColumn);
    }

    public String getEntityColumnName(String columnName, String tableName)
    {
        return getViewFetchAttributeName(tableName, columnName);
    }

    /**
     * The view column that fetches the table's column, or null.
     */
    public String getViewFetchAttributeName(String tableName, String columnName)
    {
        // A linear, case-insensitive scan; when several view columns map to the same table column,
        // the first one added wins.
        for (java.util.Map.Entry<String, String[]> e : columns.entrySet())
            if (e.getValue()[0].equalsIgnoreCase(tableName) && e.getValue()[1].equalsIgnoreCase(columnName))
                return e.getKey();
        return null;
    }
}
