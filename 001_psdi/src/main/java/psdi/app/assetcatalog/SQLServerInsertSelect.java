/*
 * Runs one insert statement per id: execute runs the id query, then for each id fills the
 * "<uniqueid>" token in the insert template, passes the text through SQLServerTransform and
 * executes it on a fresh statement. The connection is stored in a field by execute, which
 * selectAssetSpecs then uses.
 */
package psdi.app.assetcatalog;

import com.ibm.tivoli.maximo.dbmanage.transform.SQLServerTransform;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

public class SQLServerInsertSelect
{
     private String uniqueIDSelect;
     private String insertSelectStatement;
     private Connection con;
   
     public SQLServerInsertSelect(String insert, String assetSpecQuery)
     {
          this.uniqueIDSelect = assetSpecQuery;
          this.insertSelectStatement = insert;
     }
   
     public void execute(Connection con) throws SQLException, RemoteException
     {
          this.con = con;
          // All ids are read into memory before any insert runs.
          List<Long> assetSpecIdsOfSources = selectAssetSpecs(this.uniqueIDSelect);
          SQLServerTransform sst = new SQLServerTransform(con);
          for(Long uniqueID : assetSpecIdsOfSources)
          {
            String thisInsert = replaceAll(insertSelectStatement, "<uniqueid>", uniqueID);
            thisInsert = sst.transform(thisInsert);
            Statement stmt = con.createStatement();
            stmt.execute(thisInsert);
            stmt.close();
          }
     }
   
     public static String replaceAll(String template, Object... tokenValuePairs)
     {
          // Arguments must come as token/value pairs, so an odd count such as three is rejected.
          if(tokenValuePairs.length % 2 != 0)
          {
            throw new RuntimeException("Method expects pairs of tokens and replacement values");
          }
          String ret = template;
          for(int x = 0;x < tokenValuePairs.length; x+=2)
          {
             // Each token is used as a regex pattern, while the value is quoted so characters such
             // as $ stay literal; for example "id=<uniqueid>" with 42 becomes "id=42".
             ret = ret.replaceAll(tokenValuePairs[x].toString(), Matcher.quoteReplacement(tokenValuePairs[x+1].toString()));
          }
          return ret;
     }
   
     private List<Long> selectAssetSpecs(String assetSpecQuery) throws RemoteException, SQLException
     {
        LinkedList<Long> ret = new LinkedList<Long>();
        Statement s = null;
        ResultSet rs = null;
        s = con.createStatement();
        rs = s.executeQuery(assetSpecQuery);
        while(rs.next())
        {
          // Only the first column is read, and a SQL NULL there comes back as 0.
          ret.add(rs.getLong(1));
        }
        s.close();
        return ret;
     }
}
