/*
 * Runs SQL statements on one database connection obtained from the server's connection manager and
 * logs each statement with its elapsed time. The constructor reads the configured cursor type
 * once, and that choice decides how every statement is created. connect must be called before the
 * execute methods, which otherwise throw, and before executeQuery, which otherwise prints an error
 * and returns null. execute and executeUpdate close their statement at once, while executeQuery
 * keeps its statement open in a field so the returned ResultSet stays readable until the next
 * query or close. close frees the connection through its key.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.security.ConnectionKey;
import psdi.server.ConRef;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.FixedLoggers;
import psdi.util.logging.MXLogger;

public class DBShortcut implements FixedLoggers  
{
    /**
     * Null until connect succeeds and set back to null by close; every execute method checks it
     * first.
     */
    Connection connection;
    /**
     * Instance constants set in the constructor (UPDATE 1, QUERY 2, ANY 0) and compared against
     * the type argument of execute and executeUpdate; any other value behaves like ANY.
     */
    public int UPDATE, QUERY, ANY; 
    
    /**
     * Kept from connect so that commit can check preview mode and close can free the same
     * connection.
     */
    ConnectionKey conKey;

    // cursor type selected from mxe.db.resultsettype:
    // 4 = forward only, 5 = scroll insensitive, 6 = scroll sensitive,
    // 7 = scroll sensitive one, 8 = fast forward
    int resultSetType = -1;
    
    /**
     * constructor for db shortcut class
     */
    public DBShortcut()
    {
        // Defaults to fast forward (8), which stays in effect when the property lookup throws or
        // names no known cursor type.
        connection=null; UPDATE=1; QUERY=2;ANY=0;
        queryStatement = null; userName = "";
        resultSetType  = 8;
        
    	try{
    			// Matching is case-insensitive, so "type_scroll_insensitive" gives 5. A missing
    			// property falls back to "TYPE_FORWARD_ONLY" and gives 4, whereas an unrecognised
    			// value leaves the default of 8.
    			String resultType = MXServer.getMXServer().getConfig().getProperty("mxe.db.resultsettype", "TYPE_FORWARD_ONLY");

                if(resultType != null && resultType.equalsIgnoreCase("TYPE_FORWARD_ONLY"))
                	resultSetType = 4;
                else if(resultType != null && resultType.equalsIgnoreCase("TYPE_SCROLL_INSENSITIVE"))
                	resultSetType = 5;
                else if(resultType != null && resultType.equalsIgnoreCase("TYPE_SCROLL_SENSITIVE"))
                	resultSetType = 6;
                else if(resultType != null && resultType.equalsIgnoreCase("TYPE_SCROLL_SENSITIVEONE"))
                	resultSetType = 7;
                else if(resultType != null && resultType.equalsIgnoreCase("TYPE_FAST_FORWARD"))
                	resultSetType = 8;
                
    		}catch(Exception e){ }
        
    }
    public void connect(ConnectionKey conKey) throws RemoteException, MXApplicationException
    {
      // The key is stored before the connection is requested, so close can still free it when the
      // returned connection is null.
      this.conKey = conKey;
        connection=MXServer.getMXServer().getDBManager().getConnection(conKey);
        // The login name is kept only to label the statements written by logSQLStatementTime.
        userName = conKey.getLoginUserName();
      if(connection==null)
         throw new MXApplicationException("system", "dbconnectionnull"); //SQS NO NLS    
    }


    /**
     * Executes one statement and discards any result or row count; use executeUpdate when the
     * count is needed.
     */
    public void execute(int type, SqlFormat sqlStat) throws MXException{
        if(connection != null) {
            Statement statement = null;
            try {
            	
            	// The cursor type comes from resultSetType; every cursor is read-only, so
            	// ResultSets from this class cannot be used to update rows.
            	if( resultSetType == 4)
                	statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	            else if( resultSetType == 5)
	            	statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	            else if( resultSetType == 6)
	            	statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
	            else if( resultSetType == 7)
	            	statement = connection.createStatement(1006, ResultSet.CONCUR_READ_ONLY);
	            else if( resultSetType == 8)
	            {
	            	// fast forward uses a driver-specific cursor type
	            	if (DBManager.getDbSqlServerDriver() == 2)
	            	{
	                    statement = connection.createStatement(1002, ResultSet.CONCUR_READ_ONLY);
	            	}
	            	else if (DBManager.getDbSqlServerDriver() == 1)
	            	{
	                    statement = connection.createStatement(2003, ResultSet.CONCUR_READ_ONLY);
	            	}
	            	// other drivers use a forward only cursor
	            	else
	                	statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);                	            	
	            }

                // Timing covers only the execution call, not the statement creation above.
                long startTime = System.currentTimeMillis();
               
                    if(type == UPDATE)
                       statement.executeUpdate(sqlStat.format()); 
                    else if(type == QUERY)
                       statement.executeQuery(sqlStat.format()); 
                    else
                      	statement.execute(sqlStat.format()); 
                    
                    long execTime = System.currentTimeMillis() - startTime;
                    logSQLStatementTime(SQLLOGGER, sqlStat.format(), execTime, connection);   
            } catch(SQLException SQLe) {
                // Passes 0 as the elapsed time because the failed statement has no measured
                // execution time; the statement is still logged before the error is raised.
                logSQLStatementTime(SQLLOGGER, sqlStat.format(), 0, connection);   

                // Only the vendor error code travels in the thrown exception; the full
                // SQLException goes to the error log on the next line.
                Object[] params = { Integer.valueOf(SQLe.getErrorCode()).toString() };
                MAXIMOLOGGER.error(SQLe);
                throw new MXSystemException("system", "sql", params); //SQS NO NLS                
            } finally {                
                try {
                    // Closing here also releases any ResultSet returned by executeQuery on this
                    // statement, which is why the query result is dropped.
                    if(statement != null) statement.close();
                } catch (SQLException e) {                    
                    // if can't close the cursor then don't care
                }
            } 
        } else {
            throw new MXApplicationException("system", "dbconnectionnull");  //SQS NO NLS 
        }
    }
    
    // runs SQL passed and returns number of rows update/inserted
    public int executeUpdate(int type, SqlFormat sqlStat) throws MXException {
	  // Stays -1 unless type is UPDATE. For example, an UPDATE that changes 3 rows returns 3,
	  // while a QUERY or ANY statement returns -1.
	  int updateCount = -1; // return value
      if(connection != null) {
          Statement statement = null;
          try {
        	  	if( resultSetType == 4)
              	statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            	else if( resultSetType == 5)
            		statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
              	else if( resultSetType == 6)
              		statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
              	else if( resultSetType == 7)
              		statement = connection.createStatement(1006, ResultSet.CONCUR_READ_ONLY);
                else if( resultSetType == 8)
                {
                	// fast forward uses a driver-specific cursor type
                	if (DBManager.getDbSqlServerDriver() == 2)
                	{
                        statement = connection.createStatement(1002, ResultSet.CONCUR_READ_ONLY);
                	}
                	else if (DBManager.getDbSqlServerDriver() == 1)
                	{
                        statement = connection.createStatement(2003, ResultSet.CONCUR_READ_ONLY);
                	}
                	// other drivers use a forward only cursor
                	else
                    	statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                }
        	  
              long startTime = System.currentTimeMillis();

              // Only executeUpdate reports a row count, so the QUERY and ANY branches leave
              // updateCount unchanged.
              if(type == UPDATE)
                  updateCount = statement.executeUpdate(sqlStat.format()); 
              else if( type == QUERY)
            	  statement.executeQuery(sqlStat.format()); 
              else
                  statement.execute(sqlStat.format()); 
              
              long execTime = System.currentTimeMillis() - startTime;

              logSQLStatementTime(SQLLOGGER, sqlStat.format(), execTime, connection);   

          } catch(SQLException SQLe) {
              logSQLStatementTime(SQLLOGGER, sqlStat.format(), 0, connection);   

              Object[] params = { Integer.valueOf(SQLe.getErrorCode()).toString() };
              MAXIMOLOGGER.error(SQLe);
              throw new MXSystemException("system", "sql", params); //SQS NO NLS                
          } finally {                
                  try {
                      if(statement != null) statement.close();
                  } catch (SQLException e) {                    
                      // if can't close the cursor then don't care
                  }
          } 
      } else {
          throw new MXApplicationException("system", "dbconnectionnull");  //SQS NO NLS 
      }
      
      return updateCount;  // returns number of changed rows 
  }


   public void execute(SqlFormat sqlStat) throws MXException {
       // Runs the statement with ANY, so it goes through Statement.execute.
       execute(ANY, sqlStat);
   }
   

   public void commit() throws SQLException
   { 
     // Does nothing when there is no connection; otherwise it relies on connect having set conKey.
     if(connection!=null) 
     {
         // In preview mode, work done on the connection is always rolled back, even though the
         // caller asked to commit.
         if (conKey.isPreview())
         {
             // no changes allowed in preview mode
             connection.rollback();
         }
         else
             connection.commit(); 
     }
   }

   public void close()
   { 
     try 
     {
       // Closing the kept query statement also closes the last ResultSet handed out by
       // executeQuery.
       if(queryStatement != null) queryStatement.close();
       // Any failure while closing or freeing is ignored, and connection is nulled regardless, so
       // later execute calls report a null connection.
       MXServer.getMXServer().getDBManager().freeConnection(conKey);
     } catch(Exception SQLe) { 
     }
     connection = null;
   }

   public void rollBack() throws SQLException
   {
     // A rollback without a connection is a silent no-op, unlike the execute methods, which throw.
     if(connection==null) return;
       connection.rollback();
   }
   
   //-------- this is the statement used by executequery -----//
   Statement queryStatement = null;
   /**
    * Empty until connect supplies the login name.
    */
   String userName = "";
   
   // Gets the result of a query statement
   public ResultSet executeQuery(String sqlStat)
   {
        if(connection != null)
        {
           ResultSet rs = null;
           try {
               // Only one query ResultSet is live per instance: starting a new query closes the
               // previous statement and so invalidates its ResultSet.
               if(queryStatement !=null ) queryStatement.close();
   
                if( resultSetType == 4)
                	queryStatement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            	else if( resultSetType == 5)
            		queryStatement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
              	else if( resultSetType == 6)
              		queryStatement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
              	else if( resultSetType == 7)
              		queryStatement = connection.createStatement(1006, ResultSet.CONCUR_READ_ONLY);
                else if( resultSetType == 8)
                {
                	// fast forward uses a driver-specific cursor type
                	if (DBManager.getDbSqlServerDriver() == 2)
                	{
                        queryStatement = connection.createStatement(1002, ResultSet.CONCUR_READ_ONLY);
                	}
                	else if (DBManager.getDbSqlServerDriver() == 1)
                	{
                        queryStatement = connection.createStatement(2003, ResultSet.CONCUR_READ_ONLY);
                	}
                	// other drivers use a forward only cursor
                	else
                    	queryStatement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                }
                
               // all cursors are read only
   
                   long startTime = System.currentTimeMillis();
	
                   // The statement is left open so the caller can read rs; it is closed by the
                   // next executeQuery or by close.
                   rs = queryStatement.executeQuery(sqlStat);
                   
                   long execTime = System.currentTimeMillis() - startTime;
                   logSQLStatementTime(SQLLOGGER, sqlStat, execTime, connection);  
    
           } catch(SQLException SQLe){
               // Errors are not rethrown: they are printed and logged, and the method returns
               // null, so callers must check the result.
               SQLe.printStackTrace();               
               if (MAXIMOLOGGER.isErrorEnabled())   {
            	   MAXIMOLOGGER.error(SQLe);
               } 
           } catch(Exception e){
               e.printStackTrace();
             
               if (MAXIMOLOGGER.isErrorEnabled()) {
            	   MAXIMOLOGGER.error(e);
               }
           }
           
           return rs;
        }
        else {
        	// Without a connection, the message is printed to standard output and null is returned
        	// instead of an exception being thrown.
        	System.out.println(new MXSystemException("system", "dbshortcut01").getMessage());
            return null;
	}
    }

    // log statement and time if desired
    private void logSQLStatementTime(MXLogger logger, String sqlStatement, long time, Connection conn) {
        // Used only by the plan logging at the end, when the statement text has to be written
        // alongside the plan.
        StringBuffer lQuery = new  StringBuffer("");
        // A statement slower than the configured limit is logged as a warning whatever the level
        // of the given logger; otherwise it is logged at info only if that logger has info
        // enabled.
        if ( DBManager.needToLogSQLOnTimeLimit() && time > DBManager.getSQLTimeLimit() ) {
            String par0 = "", par1 = "";            		
            // The SPID is added only when the connection is a ConRef; for other connections par0
            // stays empty.
            if(conn instanceof ConRef)
            	par0 = " SPID = ("+((ConRef) conn).getSPID()+") ";
            
            // only log the plan if the explain plan flag is on
            // and the table scan exclusion list is empty
                if(DBManager.needToLogSQLPlan() && DBManager.sqlTableScanExclude().isEmpty()) {
                    // A null plan leaves par1 empty, and the warning is still written without it.
                    StringBuffer strBuf = DBManager.logSQLPlan(conn, sqlStatement);
                    if(strBuf != null) {
                        par1 = strBuf.toString(); 
                    }  
                }    


            // The parameter order (user, SPID text, SQL, milliseconds, plan) must match the
            // message that dbshortcut02 formats.
            Object [] params =  { userName, par0, sqlStatement, time+"", par1 };     
            MAXIMOLOGGER.warn(new MXSystemException("system", "dbshortcut02", params).getMessage()); //SQS NO NLS                            
        } else if(logger.isInfoEnabled()) { 
            String par0 = "";
            if(conn instanceof ConRef)
                par0 = " SPID = ("+((ConRef) conn).getSPID()+") ";
            Object [] params =  { userName, par0, sqlStatement};  
            logger.info( new MXSystemException("system", "dbshortcut03", params).getMessage()); //SQS NO NLS                            
        }
        // Runs independently of the branch above, so when plan logging is on the plan is fetched
        // again here, even after a slow-statement warning.
        if (DBManager.needToLogSQLPlan()) {
            StringBuffer strBuf = DBManager.logSQLPlan(conn, sqlStatement);            
            if(strBuf != null) { 
                // When the given logger did not already write the statement at info level, the SQL
                // text is prepended to the plan so the plan is not logged without its statement.
                if(!logger.isInfoEnabled()) {
                   lQuery.append(sqlStatement);
                   lQuery.append(strBuf);
                   MAXIMOLOGGER.info(lQuery);
                } else { 
                     MAXIMOLOGGER.info(strBuf); 
                }
            }
        }
    }

}
