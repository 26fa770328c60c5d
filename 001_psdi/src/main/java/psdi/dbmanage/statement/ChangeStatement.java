package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.ServerType;

import org.jdom.Element;

import psdi.dbmanage.connection.DatabaseConnection;

/**
 * A statement of a database change script; it runs on the connection of the script's run.
 */
public abstract class ChangeStatement extends StatementElement
{
	/** The script the statement belongs to. */
	protected Script script;

	public ChangeStatement(String nodeName, Script script, Element fromElement)
	{
		super(nodeName, fromElement);
		this.script = script;
	}

	public abstract void run() throws Exception;

	public DatabaseConnection getConnection()
	{
		// script.scriptRun must be set before these are used. Every statement of a script shares
		// its run's connection.
		return script.scriptRun.getConnection();
	}

	public ServerType getServerType()
	{
		return script.scriptRun.getServerType();
	}

	public boolean isDevelopmentMode()
	{
		return script.scriptRun.isDevelopmentMode();
	}
}
