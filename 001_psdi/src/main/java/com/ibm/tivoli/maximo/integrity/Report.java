package com.ibm.tivoli.maximo.integrity;

import org.apache.log4j.Level;

/**
 * One problem an integrity check found: its message, the database it was found on, and the
 * repair offered for it (null when none).
 */
public class Report
{
	private ICMessage message;
	private DatabaseInformation di;
	private Repair repair;
	private ValidateLogger vl;

	public Report(ICMessage message, DatabaseInformation di, Repair repair, ValidateLogger vl)
	{
		this.message = message;
		this.di = di;
		this.repair = repair;
		this.vl = vl;
	}

	public Report(ICMessage message, DatabaseInformation di, Repair repair)
	{
		// The logger stays null until the collector sets one; logReport then prints to standard
		// output.
		this(message, di, repair, null);
	}

	public void setValidateLogger(ValidateLogger vl)
	{
		this.vl = vl;
	}

	/**
	 * Writes the message, with its level and whether a repair is offered, to the log and listing.
	 */
	public void logReport()
	{
		String text = message.getText();
		if (repair != null)
			text += "\n\t(A repair is available: run with -r to apply it.)";
		if (vl != null)
			vl.log(message.getLevel(), "report", text);
		else
			System.out.println(message.getLevel() + ": " + text);
	}

	public Level getLevel()
	{
		return message.getLevel();
	}

	public ICMessage getMessage()
	{
		return message;
	}

	public Repair getRepair()
	{
		return repair;
	}

	public DatabaseInformation getDatabaseInformation()
	{
		return di;
	}
}
