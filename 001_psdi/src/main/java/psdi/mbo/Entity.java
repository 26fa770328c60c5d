package psdi.mbo;

import java.io.Serializable;

/**
 * What an object's rows are stored in: a table, whose columns are the attributes' columns.
 */
public class Entity implements Serializable
{
    protected String entityName;

    public Entity(String entityName)
    {
        this.entityName = entityName;
    }

    public String getEntityName()
    {
        return entityName;
    }

    /**
     * The table holding the entity column.
     */
    public String getTableName(String entityColumnName)
    {
        // One table holds every column and each column maps to itself. A subclass spreading
        // columns over tables overrides these three together.
        return entityName;
    }

    /**
     * The column of the table that the entity column stands for.
     */
    public String getColumnName(String entityColumnName, String tableName)
    {
        return entityColumnName;
    }

    /**
     * The entity column that stands for the table's column.
     */
    public String getEntityColumnName(String columnName, String tableName)
    {
        return columnName;
    }
}
