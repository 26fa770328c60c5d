package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.util.Collection;
import java.util.HashMap;

import psdi.util.DoubleUcaseKey;

/**
 * Contain metadata for a single entity, as well as metadata for each column within the table.
 *
 */
public class TableData
{
  /** Names of Maximo type data columns */
  private static String[] maxNames = { "entityname", "columnname", "maxtype", "length", "scale", "required", "attributeno" };

  /** Types for each column */
  private static AttributeClass[] maxStorage = { AttributeClass.String, AttributeClass.String, AttributeClass.String, AttributeClass.Integer,
      AttributeClass.Integer, AttributeClass.Boolean, AttributeClass.Integer };

  /** Definition for Maximo type data */
  public static final AttributeStorageDefinition MAXTYPEDEF = new AttributeStorageDefinition(maxNames, maxStorage);

  /** Uppercase table name */
  private String tableName;

  /** Column metadata, keyed by table and column name */
  private HashMap<DoubleUcaseKey, ColumnData> columnData;

  /**
   * Constructor.
   *
   * @param entityName
   *          name of object or table
   */
  public TableData(String entityName)
  {
    // The table name is uppercased once, so every key built from it matches whatever case the
    // caller used.
    this.tableName = entityName.toUpperCase();
    this.columnData = new HashMap<DoubleUcaseKey, ColumnData>();
  }

  /**
   * Add definition for a column from Maximo's view of the data.
   *
   * @param colName
   *          name of column in maximo case
   * @param maxType
   *          type of data recorded in Maximo
   * @param length
   *          length from Maximo
   * @param scale
   *          scale from Maximo
   * @param required
   *          whether the column requires data from Maximo
   * @param attrNum
   *          relative ordering of column from Maximo
   */
  public void addMaximoDefinition(String colName, String maxType, Integer length, Integer scale, Boolean required, Integer attrNum)
  {
    // A column entry is created by whichever definition arrives first. The Maximo and database
    // definitions then fill in separate fields of the same ColumnData.
    DoubleUcaseKey key = new DoubleUcaseKey(tableName, colName);
    // If the same column is added again, the earlier Maximo values are overwritten.
    ColumnData cd = this.columnData.get(key);
    if (cd == null)
    {
      cd = new ColumnData(tableName, colName);
      this.columnData.put(key, cd);
    }

    cd.setMaxType(maxType);
    cd.setMaxLength(length);
    cd.setMaxScale(scale);
    cd.setMaxRequired(required);
    cd.setMaxOrdering(attrNum);
  }

  /**
   * Add database data for a column in uppercase.
   *
   * @param colName
   *          name of column in uppercase
   * @param typeName
   *          data type of database column
   * @param length
   *          length of column
   * @param scale
   *          scale of column, if applicable
   * @param required
   *          whether column requires a value
   * @param attrNum
   *          relative ordering of column
   */
  public void addDatabaseDefinition(String colName, String typeName, Integer length, Integer scale, Boolean required, Integer attrNum)
  {
    DoubleUcaseKey key = new DoubleUcaseKey(tableName, colName);
    ColumnData cd = this.columnData.get(key);
    if (cd == null)
    {
      cd = new ColumnData(tableName, colName);
      this.columnData.put(key, cd);
    }

    // The required flag passed in is never stored here, so database nullability is not recorded on
    // the column.
    cd.setDbType(typeName);
    cd.setDbLength(length);
    cd.setDbScale(scale);
    cd.setDbOrdering(attrNum);
  }

  /**
   * Check whether all column data has both a Maximo and database column definition.
   *
   * @return true means all column have both
   */
  public boolean columnDataPaired()
  {
    // The result is true for a table with no columns.
    for (ColumnData cd : this.columnData.values())
    {
      if (!(cd.hasDatabaseDef() && cd.hasMaximoDef()))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Get the name of this table definition.
   *
   * @return uppercase table name
   */
  public String getTableName()
  {
    return tableName;
  }

  /**
   * Get collection of column data for this table.
   *
   * @return collection of data for all columns
   */
  public Collection<ColumnData> getColumnData()
  {
    // This returns the map's live values view, not a copy.
    return columnData.values();
  }

  /**
   * Get data on a single column.
   *
   * @param colName
   *          case insensitive column name
   * @return null, or data on the column
   */
  public ColumnData getColumnData(String colName)
  {
    // Lookup is case-insensitive through DoubleUcaseKey, and null is returned for an unknown
    // column.
    return columnData.get(new DoubleUcaseKey(tableName, colName));
  }

}
