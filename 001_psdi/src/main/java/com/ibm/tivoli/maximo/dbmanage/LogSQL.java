/*
 * Turns SQL log messages, keyed by logger name, into a runnable script. Bind parameters are
 * buffered and printed after the next executed or queried statement. A context change is held
 * until the next statement. A result message adds a comment line describing the outcome of the
 * last executed statement. doAppend reads the name and message from a log4j event, while info
 * takes them directly; both follow the same steps over the shared pending fields, so parameters
 * must arrive before their statement and the result after it.
 */
package com.ibm.tivoli.maximo.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;

import java.io.PrintStream;
import java.util.Collection;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Listens to SQL statements and writes them to a stream, formatted so that they
 * can be pasted into a SQL editor and run as a batch.  Each statement is
 * terminated by a ';' line, followed by its parameters (if any) and a
 * comment line describing the result.
 */
public class LogSQL {
	private PrintStream outFile;
	private String lastSql;
	/**
	 * Context from the latest setContext message that no statement has consumed yet; it is cleared
	 * once a statement prints or discards it.
	 */
	private MTContext lastContextChangedTo;
	/**
	 * Last context actually printed before an executed statement, compared by identity so that
	 * setting the same context object again prints no second line.
	 */
	private MTContext lastPrintedContextChange = null;
	/**
	 * Either one Collection of bind values or an Object array of such collections for a batch; it
	 * is held until the next statement prints it.
	 */
	private Object lastParameters;
	private boolean includingQueries;
	
	public LogSQL(PrintStream outFile) {
		this.outFile = outFile;
		lastSql = null;
		lastContextChangedTo = null;
		includingQueries = false;
	}
	
	public LogSQL(PrintStream logStream, boolean includeQueries) {
		this(logStream);
		setIncludingQueries( includeQueries );
	}
	
	public boolean isIncludingQueries() { return includingQueries; }
	public void setIncludingQueries(boolean includingQueries) {
		this.includingQueries = includingQueries;
	}
	
	/**
	 * Returns true for parameters, statements and results, including a result that prints nothing;
	 * returns false for context changes and unknown logger names.
	 */
	public boolean doAppend(LoggingEvent event) {
		String loggerName = event.getLoggerName();
		event.getLevel();
		Object msg = event.getMessage();
		
		if( "SQLLog.parameters".equals(loggerName) ) {
			lastParameters = msg;
			
		} else if( "SQLlog.execute".equals(loggerName) ) {
			printContextChange();
			lastSql = (String) msg;
			outFile.println(lastSql);
			outFile.println(";");
			listParameters();	// prints a newline at end if needed
			outFile.println();	// extra newline is harmless
			
		} else if( "SQLlog.query".equals(loggerName) ) {
			if( includingQueries ) {
				if( lastContextChangedTo != null ) {
					// Queries print any pending context without the identity check and leave
					// lastPrintedContextChange unchanged, so the next execute may print the same
					// context again.
					outFile.append("// Context changed to ").println(lastContextChangedTo.toString());
					lastContextChangedTo = null;
				}
				outFile.println(msg);
				outFile.println(";");
				listParameters();	// prints a newline at end if needed
				outFile.println();	// extra newline is harmless
			}
			
		} else if( "SQLlog.result".equals(loggerName) ) {
			// Only execute sets lastSql, so a result after a query prints nothing; clearing
			// lastSql afterwards makes a second result for the same statement silent too.
			if( lastSql != null && ! lastSql.equalsIgnoreCase("commit") ) {	// a commit gets no result line
				outFile.append("// ");
				if( msg instanceof Boolean ) {
					if( msg == Boolean.TRUE ) {
						outFile.println( "Success." );
					} else {
						outFile.println( "Failed." );
					}
				} else {
					// For example, a count of 3 after "UPDATE t SET ..." prints "// Updated 3
					// records.", and a count of 1 after an insert prints "// Inserted 1 record.".
					int count = (Integer) msg;
					String countRows;
					if( count == 1 ) {
						countRows = "1 record.";
					} else {
						countRows = count + " records.";
					}
					if( lastSql.toLowerCase().startsWith("insert ") ) {
						outFile.append("Inserted ").append( countRows ).println();
					} else if( lastSql.toLowerCase().startsWith("update ") ) {
						outFile.append("Updated ").append( countRows ).println();
					} else if( lastSql.toLowerCase().startsWith("delete") ) {
						outFile.append("Deleted ").append( countRows ).println();
					} else {
						outFile.println( "Success." );
					}
				}
				lastSql = null;
				outFile.println();
			} else {
				lastSql = null;
			}
			
		} else if( "MTConnection.setContext".equals(loggerName) ) {
			lastContextChangedTo = (MTContext) msg;
			return false;
			
		} else {
			// unrecognized logger/log level
			return false;
		}
		return true;
	}

	private void printContextChange() {
		if( lastContextChangedTo != null ) {
			if( lastContextChangedTo != lastPrintedContextChange ) {
				outFile.append("// Context changed to ").println(lastContextChangedTo.toString());
				lastPrintedContextChange = lastContextChangedTo;
			}
			lastContextChangedTo = null;
		}
	}

	private void listParameters() {
		if( lastParameters != null ) {
			if( lastParameters instanceof Collection<?> ) {
				_listParameters( (Collection<Object>) lastParameters );
			} else {
				// Each element of a batch array is a collection printed on its own line, so two
				// bound rows give two lines such as "1, a" and "2, b".
				for( Object bp : (Object[]) lastParameters ) {
					_listParameters( (Collection<Object>) bp );
					outFile.println();
				}
			}
			// Parameters are cleared here so they apply only to the statement just printed.
			lastParameters = null;
		}
	}
	/**
	 * Writes the values comma-separated with "null" for null entries and no line end; callers add
	 * the newline.
	 */
	private void _listParameters(Collection<Object> params) {
		boolean needComma = false;
		for( Object p : params ) {
			if( needComma ) outFile.append(", ");
			needComma = true;
			if( p == null ) {
				outFile.append("null");
			} else {
				outFile.append(p.toString());
			}
		}
	}
	
	/**
	 * Handles a logger name and message passed directly, with the same routing, output and return
	 * values as doAppend.
	 */
	public boolean info(String loggerName, Object msg) {
		if( "SQLLog.parameters".equals(loggerName) ) {
			lastParameters = msg;
			
		} else if( "SQLlog.execute".equals(loggerName) ) {
			printContextChange();
			lastSql = (String) msg;
			outFile.println(lastSql);
			outFile.println(";");
			listParameters();	// prints a newline at end if needed
			outFile.println();	// extra newline is harmless
			
		} else if( "SQLlog.query".equals(loggerName) ) {
			if( includingQueries ) {
				if( lastContextChangedTo != null ) {
					outFile.append("// Context changed to ").println(lastContextChangedTo.toString());
					lastContextChangedTo = null;
				}
				outFile.println(msg);
				outFile.println(";");
				listParameters();	// prints a newline at end if needed
				outFile.println();	// extra newline is harmless
			}
			
		} else if( "SQLlog.result".equals(loggerName) ) {
			if( lastSql != null && ! lastSql.equalsIgnoreCase("commit") ) {	// a commit gets no result line
				outFile.append("// ");
				if( msg instanceof Boolean ) {
					if( msg == Boolean.TRUE ) {
						outFile.println( "Success." );
					} else {
						outFile.println( "Failed." );
					}
				} else {
					int count = (Integer) msg;
					String countRows;
					if( count == 1 ) {
						countRows = "1 record.";
					} else {
						countRows = count + " records.";
					}
					if( lastSql.toLowerCase().startsWith("insert ") ) {
						outFile.append("Inserted ").append( countRows ).println();
					} else if( lastSql.toLowerCase().startsWith("update ") ) {
						outFile.append("Updated ").append( countRows ).println();
					} else if( lastSql.toLowerCase().startsWith("delete") ) {
						outFile.append("Deleted ").append( countRows ).println();
					} else {
						outFile.println( "Success." );
					}
				}
				lastSql = null;
				outFile.println();
			} else {
				lastSql = null;
			}
			
		} else if( "MTConnection.setContext".equals(loggerName) ) {
			lastContextChangedTo = (MTContext) msg;
			return false;
			
		} else {
			// unrecognized logger/log level
			return false;
		}
		return true;
	}
}
