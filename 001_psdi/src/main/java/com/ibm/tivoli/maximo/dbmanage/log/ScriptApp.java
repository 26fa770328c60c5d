package com.ibm.tivoli.maximo.dbmanage.log;

/**
 * A command-line database tool; the names of the loggers its messages go to.
 */
public interface ScriptApp
{
	/** Messages of the tool itself. */
	public static final String SCRIPTAPP = "scriptapp";

	/** Ends the tool's logging; the appenders close their files. */
	public static final String SCRIPTAPP_CLOSE = "scriptapp.close";

	/** Comments written to the tool's log. */
	public static final String SCRIPTAPP_COMMENT = "scriptapp.comment";
}
