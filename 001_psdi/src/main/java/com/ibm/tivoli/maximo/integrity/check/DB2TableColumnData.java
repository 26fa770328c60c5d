package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.StringHashSet;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Check the definitions of database table columns within DB2.
 * 
 */
public class DB2TableColumnData extends TableColumnData
{
  /** List of database types with scale and length, such as "DECIMAL" */
  private static final StringHashSet typesWithScale = new StringHashSet(new String[] {
    "DECIMAL", "DOUBLE" });

  /** List of database types with length, such as "VARCHAR" */
  private static final StringHashSet typesWithLength = new StringHashSet(new String[] {
    "VARCHAR FOR BIT DATA", "VARCHAR", "DECIMAL", "DOUBLE", "VARGRAPHIC" });

  /**
   * Constructor.
   * 
   * @param mdi database information
   * @param rc report data
   * @param vl validation logger
   */
  public DB2TableColumnData(DatabaseInformation mdi, ReportCollector rc, ValidateLogger vl)
  {
    super(mdi, rc, vl);
  }

  /**
   * Load the values of type, length, scale, and nullable for each column in the database.
   */
  @Override
  protected void loadDatabaseDefinitions() throws SQLException
  {
    Connection dbCon = di.getConnection();

    List<String> maximoTables = SQLUtility.listAllStrings(dbCon, "select tablename from maxtable");
    for (String tbname : maximoTables)
    {
      Statement s = dbCon.createStatement();
      // A select * is used only to read column metadata from the result set. The rows themselves
      // are never read.
      ResultSet rs = s.executeQuery("select * from " + tbname);
      ResultSetMetaData rsmd = rs.getMetaData();
      // This assumes tableColumnData already holds an entry for every maxtable name. A missing
      // entry would make td null and throw when the first column is added.
      TableData td = tableColumnData.get(tbname);
      int colCount = rsmd.getColumnCount();
      for (int i = 1; i <= colCount; i++)
      {
        // ROWSTAMP columns are skipped, so they never get a database definition.
        if (!rsmd.getColumnName(i).equalsIgnoreCase("ROWSTAMP"))
        {
          String columnName = rsmd.getColumnName(i);
          String nativeType = rsmd.getColumnTypeName(i);
          Integer length = rsmd.getPrecision(i);
          Integer scale = rsmd.getScale(i);
          // Only columnNoNulls (0) counts as required, so a nullability reported as unknown is
          // treated as optional.
          boolean required = rsmd.isNullable(i) == 0; /* DB2 */

          // All database columns that should have length ?
          if (!typesWithLength.contains(nativeType))
          {
            length = null;
          }

          // All database columns that should have scale ?
          if (!typesWithScale.contains(nativeType))
          {
            scale = null;
          }

          // DB2 metadata gives no attribute ordering here, so 0 is recorded for every column.
          td.addDatabaseDefinition(columnName, nativeType, length, scale, required, 0);
        }
      }

      // These closes are skipped if an exception is thrown earlier in the loop.
      rs.close();
      s.close();
    }

  }

}
